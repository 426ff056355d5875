package com.ixravel.humminggo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixravel.humminggo.R;

/**
 * A row of beat circles, one per beat of the bar. The current beat (1-based) is filled with
 * colorMetroBall; the others are drawn as colorFont rings. Beat 0 highlights none.
 */
public class TimingCircleView extends View {

    private volatile int cntCircle = 4;
    private volatile int currentBeat = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimingCircleView(Context context) {
        super(context);
    }

    public TimingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the number of circles (the time signature's numerator); values below 1 draw none.
     */
    public void setCntCircle(int count) {
        cntCircle = count;
        postInvalidate();
    }

    /**
     * Highlights the given beat, 1..count. Called from the metronome's Timer thread, hence
     * postInvalidate.
     */
    public void setClickTimingCircle(int beat) {
        currentBeat = beat;
        postInvalidate();
    }

    /**
     * Clears the highlight.
     */
    public void reset() {
        currentBeat = 0;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = cntCircle;
        int beat = currentBeat;
        if (count < 1) return;

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each circle gets an equal slot of the width, centred in it, and fills at most 70% of the
        // slot or the height, whichever is smaller.
        float slot = width / count;
        float radius = Math.min(slot, height) * 0.35f;
        float strokeWidth = Math.max(2f, radius / 6f);
        float cy = getPaddingTop() + height / 2f;

        for (int i = 0; i < count; i++) {
            float cx = getPaddingLeft() + slot * i + slot / 2f;
            if (i + 1 == beat) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(R.color.colorMetroBall));
                canvas.drawCircle(cx, cy, radius, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(getResources().getColor(R.color.colorFont));
                canvas.drawCircle(cx, cy, radius - strokeWidth / 2f, paint);
            }
        }
    }
}
