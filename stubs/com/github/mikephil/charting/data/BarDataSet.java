/*
 * Stand-in for the chart library com.github.PhilJay:MPAndroidChart (no registry here serves it):
 * only the members DailyUsageActivity calls, under their real names.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** A list of bars with the formatter, colour and size of their value labels. */
public class BarDataSet {
    private final List<BarEntry> entries;
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };
    private int valueTextColor = 0xFF000000;
    private float valueTextSize = 10f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.entries = yVals == null ? new ArrayList<BarEntry>() : yVals;
    }

    public List<BarEntry> getValues() {
        return entries;
    }

    /** The first entry at x, or null. */
    public BarEntry getEntryForXValue(float x) {
        for (BarEntry e : entries) {
            if (e.getX() == x)
                return e;
        }
        return null;
    }

    public void setValueFormatter(ValueFormatter f) {
        if (f != null)
            valueFormatter = f;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
