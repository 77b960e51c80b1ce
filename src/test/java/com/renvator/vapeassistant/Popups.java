package com.renvator.vapeassistant;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Finds what the screens show in popup windows, for the tests. */
public final class Popups {
    private Popups() {
    }

    /** The list of the popup window shown last: a popup menu or the name suggestions. */
    public static ListView lastList(Activity activity) {
        List<View> windows = Shadow.<ShadowWindowManagerImpl>extract(activity.getWindowManager()).getViews();
        return findList(windows.get(windows.size() - 1));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
