package com.brironia.mobile.android.radiationdetection.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Marker of an alarm threshold, drawn over the home screen's bar at the
 * threshold's position on the scale.
 */
public class ThresholdView extends View {

    private Drawable marker;
    /**
     * Negative until set is called, so no marker is drawn before its position is known.
     */
    private float percent = -1;

    public ThresholdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void imageResource(int drawableId) {
        marker = getResources().getDrawable(drawableId, getContext().getTheme());
        invalidate();
    }

    /**
     * @param percent position of the threshold on the scale, 0 to 100
     */
    public void set(float percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (marker == null || percent < 0) {
            return;
        }
        // A drawable with no intrinsic width reports -1 and is drawn half the view's height wide.
        int markerWidth = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : getHeight() / 2;
        // At 100 percent, a 20 px marker on a 200 px view starts at 180 and stays inside.
        int left = (int) ((getWidth() - markerWidth) * percent / 100);
        marker.setBounds(left, 0, left + markerWidth, getHeight());
        marker.draw(canvas);
    }
}
