/*
 * Callback through which a view holder asks for a drag to begin.
 */
package com.renvator.vapeassistant.Recipes.Categories.DragAndDrop;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    public void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
