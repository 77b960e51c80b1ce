/*
 * Holds a flavour name and its manufacturer, set once in the constructor with no setters;
 * FlavoursArrayAdapter filters on the name.
 */
package com.renvator.vapeassistant.Flavours;

public class FlavourModelAdapter {

    private String name;
    private String manufacturer;

    public FlavourModelAdapter(String name, String manufacturer) {
        this.name = name;
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }
}
