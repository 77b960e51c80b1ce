/*
 * Carries one saved recipe between the code that reads its prefs file and the screens that list or
 * open it. The shorter constructor passes null for flavors, so only models built with the longer
 * one carry flavour entries. The three category fields are the only mutable state; everything else
 * is fixed at construction.
 */
package com.renvator.vapeassistant.Recipes;

import java.util.HashMap;
import java.util.Map;

/**
 * One saved recipe, read from its prefs file userpreset_&lt;name&gt;. flavors holds the prefs
 * entries of the flavours by name, or null when the recipe was read without them.
 */
public class RecipeModel {
    /**
     * These three have setters, so a recipe can be moved to another category without building a
     * new model.
     */
    private String categoryName;
    private int categoryBtnColor, categoryTextColor;
    private final String presetFileName;
    private final int amount;
    private final float nicotine;
    private final int nicotineStrength, vg, pg, ad, vgNicotine, pgNicotine, adNicotine;
    /**
     * Keyed by flavour name; each value is a prefs entry whose value type is left open.
     */
    private final HashMap<String, Map.Entry<String, ?>> flavors;
    private final boolean percentMode;

    public RecipeModel(String categoryName, int categoryBtnColor, int categoryTextColor,
                       String presetFileName, int amount, float nicotine, int nicotineStrength,
                       int vg, int pg, int ad, int vgNicotine, int pgNicotine, int adNicotine,
                       boolean percentMode) {
        // Passes null for flavors, so getFlavors returns null on models built this way and callers
        // must check for it.
        this(categoryName, categoryBtnColor, categoryTextColor, presetFileName, amount, nicotine,
                nicotineStrength, vg, pg, ad, vgNicotine, pgNicotine, adNicotine, null, percentMode);
    }

    /**
     * Takes every field as given and checks none of the ranges or the map.
     */
    public RecipeModel(String categoryName, int categoryBtnColor, int categoryTextColor,
                       String presetFileName, int amount, float nicotine, int nicotineStrength,
                       int vg, int pg, int ad, int vgNicotine, int pgNicotine, int adNicotine,
                       HashMap<String, Map.Entry<String, ?>> flavors, boolean percentMode) {
        this.categoryName = categoryName;
        this.categoryBtnColor = categoryBtnColor;
        this.categoryTextColor = categoryTextColor;
        this.presetFileName = presetFileName;
        this.amount = amount;
        this.nicotine = nicotine;
        this.nicotineStrength = nicotineStrength;
        this.vg = vg;
        this.pg = pg;
        this.ad = ad;
        this.vgNicotine = vgNicotine;
        this.pgNicotine = pgNicotine;
        this.adNicotine = adNicotine;
        this.flavors = flavors;
        this.percentMode = percentMode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getCategoryBtnColor() {
        return categoryBtnColor;
    }

    public void setCategoryBtnColor(int categoryBtnColor) {
        this.categoryBtnColor = categoryBtnColor;
    }

    public int getCategoryTextColor() {
        return categoryTextColor;
    }

    public void setCategoryTextColor(int categoryTextColor) {
        this.categoryTextColor = categoryTextColor;
    }

    public String getPresetFileName() {
        return presetFileName;
    }

    public int getAmount() {
        return amount;
    }

    public float getNicotine() {
        return nicotine;
    }

    public int getNicotineStrength() {
        return nicotineStrength;
    }

    public int getVg() {
        return vg;
    }

    public int getPg() {
        return pg;
    }

    public int getAd() {
        return ad;
    }

    public int getVgNicotine() {
        return vgNicotine;
    }

    public int getPgNicotine() {
        return pgNicotine;
    }

    public int getAdNicotine() {
        return adNicotine;
    }

    /**
     * Returns the map held by the model, not a copy, so changes made through it change the model.
     */
    public HashMap<String, Map.Entry<String, ?>> getFlavors() {
        return flavors;
    }

    /**
     * True when the recipe's amounts are stored as percentages.
     */
    public boolean isPercentMode() {
        return percentMode;
    }
}
