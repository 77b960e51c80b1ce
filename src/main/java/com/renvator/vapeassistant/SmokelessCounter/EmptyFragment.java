/*
 * Placeholder page whose view is only the empty_fragment layout. It passes false for attachToRoot,
 * so the fragment host attaches the view to the container itself.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvator.vapeassistant.R;

public class EmptyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_fragment, container, false);
    }
}
