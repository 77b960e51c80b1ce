package com.renvator.vapeassistant;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public class UserFlavourModel implements Parcelable {
    private String manufacturer;
    private String name;
    private String density;
    private String dropsPerMl;
    private String notes;
    private String category;

    /**
     * Raw Creator type. Parcel reads rely on the CREATOR field name.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserFlavourModel createFromParcel(Parcel parcel) {
            return new UserFlavourModel(parcel);
        }

        @Override
        public UserFlavourModel[] newArray(int size) {
            return new UserFlavourModel[size];
        }
    };

    public UserFlavourModel(Parcel in) {
        // The array must have exactly as many slots as writeToParcel writes (six). readStringArray
        // requires the lengths to match.
        String[] data = new String[6];

        in.readStringArray(data);
        // Order of elements read out (in) must be the SAME as when written (out) from writeToParcel
        this.manufacturer = data[0];
        this.name = data[1];
        this.density = data[2];
        this.dropsPerMl = data[3];
        // Category is stored before notes here and in writeToParcel, which differs from the field
        // declaration order.
        this.category = data[4];
        this.notes = data[5];
    }

    public UserFlavourModel(String manufacturer, String name, String density,
                            String dropsPerMl,
                            String category,
                            String notes) {
        this.manufacturer = manufacturer;
        this.name = name;
        this.density = density;
        this.dropsPerMl = dropsPerMl;
        this.category = category;
        this.notes = notes;
    }

    public String getCategory() {
        return category;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public String getDensity() {
        return density;
    }

    public String getNotes() {
        return notes;
    }

    public String getDropsPerMl() {
        return dropsPerMl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringArray(new String[]{this.manufacturer, this.name, this.density,
                this.dropsPerMl,
                this.category,
                this.notes});
    }
}
