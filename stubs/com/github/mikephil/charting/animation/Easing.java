package com.github.mikephil.charting.animation;

/** Stand-in for MPAndroidChart's easing functions (the library is not served): the names only. */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
