package com.renvator.vapeassistant.SmokelessCounter;

import android.support.v4.app.Fragment;

/** Scaffold: a skeleton until this fragment compiles in its own area. */
public class ExpensesCigsFragment extends Fragment {
}
