package com.renvator.vapeassistant;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the cards of a vertical list: sideSpace left and right, verticalSpace below each card
 * and, when spaceAboveFirst is set, above the first one.
 */
public class CustomItemDecoration extends RecyclerView.ItemDecoration {
    private final int sideSpace;
    private final int verticalSpace;
    private final boolean spaceAboveFirst;

    public CustomItemDecoration(int sideSpace, int verticalSpace, boolean spaceAboveFirst) {
        this.sideSpace = sideSpace;
        this.verticalSpace = verticalSpace;
        this.spaceAboveFirst = spaceAboveFirst;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = sideSpace;
        outRect.right = sideSpace;
        outRect.bottom = verticalSpace;
        if (spaceAboveFirst && parent.getChildAdapterPosition(view) == 0) {
            outRect.top = verticalSpace;
        }
    }
}
