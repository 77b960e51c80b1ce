package com.renvator.vapeassistant.Databases;

/** A flavour of a vendor, or a user's favourite when the manufacturer is the favourites label. */
public class FlavourModel {
    private Long id;
    private String flavourManufacturer;
    private String flavourName;
    private String flavourDensity;
    private String flavourDropsPerMl;

    public FlavourModel() {
    }

    public FlavourModel(String flavourManufacturer, String flavourName, String flavourDensity,
                        String flavourDropsPerMl) {
        this(null, flavourManufacturer, flavourName, flavourDensity, flavourDropsPerMl);
    }

    public FlavourModel(Long id, String flavourManufacturer, String flavourName,
                        String flavourDensity, String flavourDropsPerMl) {
        this.id = id;
        this.flavourManufacturer = flavourManufacturer;
        this.flavourName = flavourName;
        this.flavourDensity = flavourDensity;
        this.flavourDropsPerMl = flavourDropsPerMl;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFlavourManufacturer() {
        return flavourManufacturer;
    }

    public void setFlavourManufacturer(String flavourManufacturer) {
        this.flavourManufacturer = flavourManufacturer;
    }

    public String getFlavourName() {
        return flavourName;
    }

    public void setFlavourName(String flavourName) {
        this.flavourName = flavourName;
    }

    public String getFlavourDensity() {
        return flavourDensity;
    }

    public void setFlavourDensity(String flavourDensity) {
        this.flavourDensity = flavourDensity;
    }

    public String getFlavourDropsPerMl() {
        return flavourDropsPerMl;
    }

    public void setFlavourDropsPerMl(String flavourDropsPerMl) {
        this.flavourDropsPerMl = flavourDropsPerMl;
    }

    /**
     * The same flavour of the same maker, whatever its id, density or drops, so a list of
     * favourites can tell whether it holds one even after its density was edited.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FlavourModel)) return false;
        FlavourModel that = (FlavourModel) o;
        return java.util.Arrays.equals(key(), that.key());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(key());
    }

    private String[] key() {
        return new String[]{flavourManufacturer, flavourName};
    }
}
