package com.renvator.vapeassistant.Recipes.Categories.DragAndDrop;

/**
 * An adapter whose items can be moved by a drag gesture.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);
}
