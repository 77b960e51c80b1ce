package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvator.vapeassistant.R;

/**
 * Stand-in for the NavigationTabStrip library (not served): a row of tab titles, from the
 * nts_titles array attribute or setTitles. No tab is chosen (index -1) until the user taps one or
 * the code sets one; the chosen tab shows in the active colour on the strip colour.
 */
public class NavigationTabStrip extends LinearLayout {

    public interface OnTabStripSelectedIndexListener {
        void onStartTabSelected(String title, int index);

        void onEndTabSelected(String title, int index);
    }

    private String[] titles = new String[0];
    private int tabIndex = -1;
    private int activeColor = Color.BLACK;
    private int stripColor = Color.LTGRAY;
    private OnTabStripSelectedIndexListener listener;

    public NavigationTabStrip(Context context) {
        this(context, null);
    }

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NavigationTabStrip);
        int titlesId = array.getResourceId(R.styleable.NavigationTabStrip_nts_titles, 0);
        array.recycle();
        if (titlesId != 0) {
            setTitles(getResources().getStringArray(titlesId));
        }
    }

    public void setTitles(String... titles) {
        this.titles = titles;
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 16, 8, 16);
            tab.setOnClickListener(v -> setTabIndex(index));
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showTabs();
    }

    public void setActiveColor(int activeColor) {
        this.activeColor = activeColor;
        showTabs();
    }

    public void setStripColor(int stripColor) {
        this.stripColor = stripColor;
        showTabs();
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /** Chooses a tab as a tap does, telling the listener. */
    public void setTabIndex(int index) {
        setTabIndex(index, false);
    }

    /** Chooses a tab; a forced choice does not tell the listener. */
    public void setTabIndex(int index, boolean force) {
        tabIndex = index;
        showTabs();
        if (!force && listener != null) {
            listener.onStartTabSelected(titles[index], index);
            listener.onEndTabSelected(titles[index], index);
        }
    }

    public void setOnTabStripSelectedIndexListener(OnTabStripSelectedIndexListener listener) {
        this.listener = listener;
    }

    private void showTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setTextColor(i == tabIndex ? activeColor : Color.GRAY);
            tab.setBackgroundColor(i == tabIndex ? stripColor : Color.TRANSPARENT);
        }
    }
}
