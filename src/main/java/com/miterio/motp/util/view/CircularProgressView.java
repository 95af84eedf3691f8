package com.miterio.motp.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc, drawn clockwise from the top, shows progress out of a maximum.
 */
public class CircularProgressView extends View {
    private int maxProgress = 100;
    private int progress;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    /**
     * Neither setter checks its value. Range handling happens only in onDraw.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        // Inset by half the stroke because the stroke is centred on the oval. A 120x120 view gets
        // stroke 10 and bounds 5..115.
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(bounds, trackPaint);
        // With a maximum of zero or less there is no ratio to take, so only the track is drawn.
        if (maxProgress > 0) {
            // Clamped to 0..1: progress 150 of 100 draws a full ring, and a negative value draws
            // no arc.
            float ratio = Math.max(0f, Math.min(1f, (float) progress / maxProgress));
            // -90 degrees is twelve o'clock, and a positive sweep runs clockwise.
            canvas.drawArc(bounds, -90f, 360f * ratio, false, arcPaint);
        }
    }
}
