/*
 * Links an ItemTouchHelper to a CategoriesAdapter so that category rows are reordered by dragging.
 * Dragging starts on long press, and each step of a drag hands the from and to adapter positions
 * to the adapter.
 */
package com.renvator.vapeassistant.Recipes.Categories.DragAndDrop;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.renvator.vapeassistant.Recipes.Categories.CategoriesAdapter;

public class EditItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final CategoriesAdapter categoriesAdapter;

    public EditItemTouchHelperCallback(CategoriesAdapter categoriesAdapter) {
        this.categoriesAdapter = categoriesAdapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The first argument allows dragging left or right and the second allows swiping left or
        // right, which suggests a horizontally laid out list.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        categoriesAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the move was accepted, so it keeps tracking
        // the dragged row at its new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        categoriesAdapter.removeItem(viewHolder.getAdapterPosition());
    }
}
