package com.brironia.mobile.android.radiationdetection.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar of the home screen: filled from the left to the reading's position
 * on the scale, coloured by the alarm threshold the reading has reached.
 */
public class GraphView extends View {

    private static final int COLOR_NORMAL = Color.rgb(0x4C, 0xAF, 0x50);
    private static final int COLOR_THRESHOLD1 = Color.rgb(0xFF, 0xA0, 0x00);
    private static final int COLOR_THRESHOLD2 = Color.rgb(0xE5, 0x39, 0x35);

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private float percent = 0;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(COLOR_NORMAL);
        backgroundPaint.setColor(Color.LTGRAY);
    }

    /**
     * @param percent position of the reading on the scale, 0 to 100
     */
    public void set(float percent) {
        // Clamped so a reading past the scale fills the bar and a negative one leaves it empty.
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setThreshold(float threshold1, float threshold2, float value) {
        // A zero threshold counts as unset. The higher one is tested first, so a value past both
        // gets its colour.
        if (threshold2 != 0 && value >= threshold2) {
            barPaint.setColor(COLOR_THRESHOLD2);
        } else if (threshold1 != 0 && value >= threshold1) {
            barPaint.setColor(COLOR_THRESHOLD1);
        } else {
            barPaint.setColor(COLOR_NORMAL);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        // A 400 px wide view at 25 percent fills the leftmost 100 px.
        canvas.drawRect(0, 0, getWidth() * percent / 100, getHeight(), barPaint);
    }
}
