package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Stand-in for MPAndroidChart's PieChart (the library is not served): a view that draws the slices
 * of its data as a ring around a hole with the centre text, and the slice labels when asked. It
 * keeps the data and the centre text. It neither animates, rotates nor answers touches.
 */
public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private PieData data;
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK;
    private int holeColor = Color.WHITE;
    private boolean drawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        setDrawEntryLabels(enabled);
    }

    /** No animation here: the chart is drawn at once. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /**
     * Ignored in this stub, unlike MPAndroidChart, where this turns on or off the user's ability
     * to spin the chart by dragging.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    /**
     * Ignored in this stub, unlike MPAndroidChart, where this turns all touch handling on the
     * chart on or off.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    /** Nothing is ever highlighted here, so there is nothing to clear or set. */
    public void highlightValues(Highlight[] highlights) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setTextSize(size / 12);
        paint.setTextAlign(Paint.Align.CENTER);
        if (data != null) {
            PieDataSet set = data.getDataSet();
            float total = 0;
            for (int i = 0; i < set.getValues().size(); i++) {
                total += Math.max(0, set.getValues().get(i).getValue());
            }
            float angle = -90;
            for (int i = 0; i < set.getValues().size() && total > 0; i++) {
                float sweep = 360 * Math.max(0, set.getValues().get(i).getValue()) / total;
                paint.setColor(set.getColor(i));
                canvas.drawArc(bounds, angle + set.getSliceSpace() / 2, Math.max(0, sweep - set.getSliceSpace()), true, paint);
                if (drawEntryLabels && sweep > 0) {
                    double middle = Math.toRadians(angle + sweep / 2);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(set.getValues().get(i).getLabel(), bounds.centerX() + (float) Math.cos(middle) * size * 0.38f,
                            bounds.centerY() + (float) Math.sin(middle) * size * 0.38f, paint);
                }
                angle += sweep;
            }
        }
        paint.setColor(holeColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), size * 0.3f, paint);
        paint.setColor(centerTextColor);
        String[] lines = centerText.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], bounds.centerX(), bounds.centerY() + (i - (lines.length - 1) / 2f) * paint.getTextSize() * 1.2f, paint);
        }
    }
}
