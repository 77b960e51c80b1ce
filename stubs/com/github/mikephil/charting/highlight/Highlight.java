package com.github.mikephil.charting.highlight;

/** Stand-in for MPAndroidChart's highlight of one value (the library is not served). */
public class Highlight {
}
