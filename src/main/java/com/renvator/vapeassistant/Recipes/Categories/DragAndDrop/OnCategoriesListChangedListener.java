/*
 * Callback that receives the full category list after it has changed, for example after a reorder.
 */
package com.renvator.vapeassistant.Recipes.Categories.DragAndDrop;

import com.renvator.vapeassistant.Recipes.Categories.CategoryModel;

import java.util.List;

public interface OnCategoriesListChangedListener {


    public void onCategoriesListChanged(List<CategoryModel> categories);
}
