/*
 * Interface with no members that a view holder class can implement.
 */
package com.renvator.vapeassistant.Recipes.Categories.DragAndDrop;

public interface ItemTouchHelperViewHolder {

}
