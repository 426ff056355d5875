/*
 * A horizontal level meter set by touch or by setPercent(). onTouch() turns the finger's x
 * position into a fraction of the width. onDraw() stretches the whole base image over the view,
 * then crops the level image to that fraction of its width and stretches it over the same fraction
 * of the view.
 */
package com.ixravel.humminggo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixravel.humminggo.R;

public class IntensityGraphView extends ImageView implements View.OnTouchListener {

    private Bitmap baseBitmap;
    private Bitmap levelBitmap;
    private float percent = 0;

    public IntensityGraphView(Context context) {
        super(context);
        setOnTouchListener(this);
        loadImages();
    }

    public IntensityGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntensityGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        loadImages();
    }

    // The empty meter and its filled level.
    private void loadImages() {
        baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intensity_base);
        levelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intensity_level);
    }

    public float getPercent() {
        return percent;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        int width = getWidth();
        int height = getHeight();

        if(baseBitmap != null) {
            Rect base = new Rect(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
            // Example: percent 0.25 with a 200 px level image on a 400 px view copies source
            // columns 0–50 onto view columns 0–100, so the fill is cropped, not squeezed.
            Rect level = new Rect(0,0, (int)(levelBitmap.getWidth() * percent), levelBitmap.getHeight());

            Rect dstBase = new Rect(0, 0, width, height);
            Rect dstLevel = new Rect(0,0, (int)(width * percent), height);

            canvas.drawBitmap(baseBitmap, base, dstBase, paint);
            canvas.drawBitmap(levelBitmap, level, dstLevel, paint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Clamping x into 0..width pins the level at 0 or 1 when the finger slides past
                // either edge.
                int x = (int) Math.min(getWidth(), event.getX());
                x = (int) Math.max(0, x);

                percent = x / (float) getWidth();
                invalidate();
                break;
        }

        // Returning true for every event keeps the gesture, so the MOVE and UP events after a DOWN
        // keep arriving here.
        return true;
    }

    public void setPercent(float value) {
        // Stored as given, without the 0..1 clamp that the touch path applies.
        this.percent = value;
        invalidate();
    }
}
