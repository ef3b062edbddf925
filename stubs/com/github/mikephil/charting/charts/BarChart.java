/*
 * Stand-in for the chart library com.github.PhilJay:MPAndroidChart (no registry here serves it):
 * only the members DailyUsageActivity calls, under their real names.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * A bar chart view: one bar per entry of the first data set, each with its value label (from the
 * data set's formatter) and its x label (from the x axis formatter); the left axis labels its top
 * and bottom. A tap on a bar, or highlightValue, selects that bar and tells the listener.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis, description and legend are held only for callers to configure; onDraw never
     * draws them, unlike the library's BarChart, which draws each of them when enabled.
     */
    private final YAxis axisRight = new YAxis();
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private Highlight highlight;
    private OnChartValueSelectedListener listener;
    private boolean drawValueAboveBar = true;
    private boolean drawBorders = false;
    private int borderColor = Color.BLACK;
    private float borderWidth = 1f;
    private float phaseY = 1f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /** Grows the bars from the bottom over the given milliseconds. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        phaseY = 0f;
        animator.start();
    }

    /**
     * Selects the entry at x in the data set at dataSetIndex; with no such entry the selection is
     * cleared. callListener decides whether the listener hears of it.
     */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        BarDataSet set = data == null ? null : data.getDataSetByIndex(dataSetIndex);
        BarEntry entry = set == null ? null : set.getEntryForXValue(x);
        highlight = entry == null ? null : new Highlight(x);
        invalidate();
        if (callListener && listener != null) {
            if (entry == null)
                listener.onNothingSelected();
            else
                listener.onValueSelected(entry, highlight);
        }
    }

    private List<BarEntry> entries() {
        BarDataSet set = data == null ? null : data.getDataSetByIndex(0);
        return set == null ? null : set.getValues();
    }

    private float textSize(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<BarEntry> entries = entries();
        if (entries == null || entries.isEmpty() || getWidth() == 0)
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap picks the bar whose equal-width slot holds the touch x; the library instead
            // resolves taps through its highlighter and also handles drag and zoom gestures.
            int index = (int) (event.getX() / ((float) getWidth() / entries.size()));
            index = Math.max(0, Math.min(entries.size() - 1, index));
            highlightValue(entries.get(index).getX(), 0, true);
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<BarEntry> entries = entries();
        if (entries == null || entries.isEmpty())
            return;
        BarDataSet set = data.getDataSetByIndex(0);
        float labelSize = textSize(10);
        float bottom = getHeight() - (xAxis.isEnabled() ? labelSize * 6 : 0);
        float top = textSize(set.getValueTextSize()) * 2;
        float max = 0f;
        float min = Float.isNaN(axisLeft.getAxisMinimum()) ? 0f : axisLeft.getAxisMinimum();
        for (BarEntry e : entries)
            max = Math.max(max, e.getY());
        float range = max - min <= 0 ? 1f : max - min;
        float slot = (float) getWidth() / entries.size();

        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            paint.setTextSize(labelSize);
            // Only the left axis's top and bottom labels are drawn, with no grid lines, while the
            // library draws several evenly spaced labels and grid lines by default.
            canvas.drawText(axisLeft.getValueFormatter().getAxisLabel(max, axisLeft), 0, top, paint);
            canvas.drawText(axisLeft.getValueFormatter().getAxisLabel(min, axisLeft), 0, bottom, paint);
        }
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float left = i * slot + slot * 0.15f;
            float right = (i + 1) * slot - slot * 0.15f;
            float barTop = bottom - (bottom - top) * (e.getY() - min) / range * phaseY;
            boolean selected = highlight != null && highlight.getX() == e.getX();
            paint.setStyle(Paint.Style.FILL);
            // Bars take these two fixed colors, ignoring the data set's colors and the highlight
            // settings that the library uses.
            paint.setColor(selected ? Color.rgb(255, 187, 115) : Color.rgb(140, 234, 255));
            canvas.drawRect(left, barTop, right, bottom, paint);

            paint.setColor(set.getValueTextColor());
            paint.setTextSize(textSize(set.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            float valueY = drawValueAboveBar ? barTop - 4 : barTop + paint.getTextSize();
            canvas.drawText(set.getValueFormatter().getBarLabel(e), (left + right) / 2, valueY, paint);

            if (xAxis.isEnabled()) {
                paint.setColor(xAxis.getTextColor());
                paint.setTextSize(labelSize);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.save();
                float labelY = bottom + labelSize;
                canvas.rotate(xAxis.getLabelRotationAngle(), (left + right) / 2, labelY);
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(e.getX(), xAxis), (left + right) / 2, labelY, paint);
                canvas.restore();
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
        paint.setStyle(Paint.Style.STROKE);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getTextColor());
            canvas.drawLine(0, bottom, getWidth(), bottom, paint);
        }
        if (drawBorders) {
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth);
            canvas.drawRect(0, 0, getWidth(), bottom, paint);
            paint.setStrokeWidth(0);
        }
    }
}
