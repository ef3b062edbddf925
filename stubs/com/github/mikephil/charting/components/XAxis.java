/*
 * Stand-in for the chart library com.github.PhilJay:MPAndroidChart (no registry here serves it):
 * only the members DailyUsageActivity calls, under their real names.
 */
package com.github.mikephil.charting.components;

/** The horizontal axis: where it sits and how far its labels are turned. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private float mLabelRotationAngle = 0f;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public void setLabelRotationAngle(float angle) {
        mLabelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return mLabelRotationAngle;
    }
}
