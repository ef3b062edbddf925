/*
 * Stand-in for the chart library com.github.PhilJay:MPAndroidChart (no registry here serves it):
 * only the members DailyUsageActivity calls, under their real names.
 */
package com.github.mikephil.charting.components;

/** A vertical axis (the chart has one on each side). */
public class YAxis extends AxisBase {
}
