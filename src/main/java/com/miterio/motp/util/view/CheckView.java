package com.miterio.motp.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a ring with a check mark (showConfirm) or a cross (showCancel) in the set colour; blank
 * until one of them is called.
 */
public class CheckView extends View {
    private static final int NONE = 0;
    private static final int CONFIRM = 1;
    private static final int CANCEL = 2;

    private int mark = NONE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.BLACK);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void showConfirm() {
        mark = CONFIRM;
        invalidate();
    }

    public void showCancel() {
        mark = CANCEL;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Nothing is drawn before showConfirm or showCancel is called, or while the view has no
        // size (before layout gives it one).
        if (mark == NONE || size <= 0) {
            return;
        }
        // Lines scale with the shorter side, so a 140 px view draws 10 px strokes.
        float stroke = size / 14f;
        paint.setStrokeWidth(stroke);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A stroke is centred on its path, so the ring's outer edge sits at r + stroke/2. For size
        // 140: stroke 10, r 60, and the outer edge is 65 px from the centre, inside the 70 px
        // half-size.
        float r = size / 2f - stroke;
        canvas.drawCircle(cx, cy, r, paint);
        if (mark == CONFIRM) {
            // The check's points are fractions of r so the mark scales with the ring. Both lines
            // meet at (cx - 0.1r, cy + 0.35r), and the round caps close the joint.
            canvas.drawLine(cx - r * 0.45f, cy, cx - r * 0.1f, cy + r * 0.35f, paint);
            canvas.drawLine(cx - r * 0.1f, cy + r * 0.35f, cx + r * 0.5f, cy - r * 0.3f, paint);
        } else {
            // Each arm spans 0.4r on both axes, about 0.57r from the centre, so the cross stays
            // inside the ring.
            float d = r * 0.4f;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
        }
    }
}
