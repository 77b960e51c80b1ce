package com.renvator.vapeassistant.Recipes.Categories;

/**
 * One category of recipes, from the JSON array [name, button colour, text colour, key] stored
 * under that key in prefs spCategories. The colours are decimal colour ints as text.
 */
public class CategoryModel {
    private final String name;
    private final String backgroundColor;
    private final String textColor;
    private final String key;

    public CategoryModel(String name, String backgroundColor, String textColor, String key) {
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getKey() {
        return key;
    }
}
