package com.renvator.vapeassistant;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;

/** The side drawer of the screens, inflated from their layouts with the shared drawer menu. */
public class CustomNavigationView extends NavigationView {

    public CustomNavigationView(Context context) {
        super(context);
    }

    public CustomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
