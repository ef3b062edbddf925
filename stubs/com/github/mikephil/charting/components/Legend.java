/*
 * Stand-in for the chart library com.github.PhilJay:MPAndroidChart (no registry here serves it):
 * only the members DailyUsageActivity calls, under their real names.
 */
package com.github.mikephil.charting.components;

/** The chart's legend (only switched on or off here). */
public class Legend extends ComponentBase {
}
