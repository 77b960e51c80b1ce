package com.renvator.vapeassistant.Recipes.Categories;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the buttons of the horizontal category bar: space right of each button and, when
 * spaceBeforeFirst is set, left of the first one.
 */
public class CustomItemDecorationCategories extends RecyclerView.ItemDecoration {
    private final int space;
    private final boolean spaceBeforeFirst;

    public CustomItemDecorationCategories(int space, boolean spaceBeforeFirst) {
        this.space = space;
        this.spaceBeforeFirst = spaceBeforeFirst;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = space;
        if (spaceBeforeFirst && parent.getChildAdapterPosition(view) == 0) {
            outRect.left = space;
        }
    }
}
