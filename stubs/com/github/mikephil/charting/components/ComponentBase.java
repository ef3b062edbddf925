/*
 * Stand-in for the chart library com.github.PhilJay:MPAndroidChart (no registry here serves it):
 * only the members DailyUsageActivity calls, under their real names.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What every chart part shares: whether it is drawn, and its text colour. The description and the
 * legend are plain parts (only switched on or off here).
 */
public class ComponentBase {
    protected boolean mEnabled = true;
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
