/*
 * A circular dial whose ball travels a ring inset 35 px from the edge. setValue() places the ball
 * from a number, with 30 at the top centre. A drag that starts on the band between the outer oval
 * and an oval inset 70 px goes through moveBall(), which projects the finger onto the ring and
 * reports an angle to the OnMetroListener. onDraw() paints a centre disc, white or pink depending
 * on playing, the ring and the ball.
 */
package com.ixravel.humminggo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixravel.humminggo.R;

public class MetronomeView extends ImageView implements View.OnTouchListener {
    private float percent = 0;
    private int value = 80;
    /**
     * reset() and the first draw set it; setValue() reads it.
     */
    private int viewWidth;
    /**
     * Set on each ACTION_DOWN by isOnRing(); while false, moveBall() leaves the ball alone for the
     * rest of that gesture.
     */
    private boolean inside = false;

    OnMetroListener metroListener;

    public interface OnMetroListener {

        /**
         * The angle uses the same scale as setValue()'s value minus 30, 171 steps to a full turn,
         * and is negative when the ball is right of centre.
         */
        public void onAngleChanged(int angle);
    }

    private boolean initialized = false;

    public float ballX = 35;
    public float ballY = getHeight() / 2;
    public float ballRadius = 20;

    public boolean playing = false;

    public MetronomeView(Context context) {
        super(context);
        setOnTouchListener(this);
        initialized = false;
        reset();
    }

    public MetronomeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initialized = false;
        reset();
    }

    public MetronomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnTouchListener(this);

        initialized = false;
        reset();
    }

    /**
     * Moves the ball and returns true only when the point is outside the inner oval and the
     * gesture began on the ring; otherwise nothing changes and it returns false.
     */
    public boolean moveBall(float x, float y) {

        Path path = new Path();

        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        path.addOval(rectF, Path.Direction.CCW);
        Region regionr = new Region();
        Region mRegionr = new Region();
        mRegionr.set(0, 0, getWidth(), getHeight());
        regionr.setPath(path, mRegionr);

        Path pathin = new Path();

        RectF rectFin = new RectF(35 * 2, 35 * 2, getWidth() -  35 * 2, getHeight() - 35 * 2);
        pathin.addOval(rectFin, Path.Direction.CCW);
        Region regionin = new Region();
        Region mRegionin = new Region();
        mRegionin.set(35 * 2, 35 * 2, (int)(getWidth() - 35 * 2), (int)(getHeight() - 35 * 2));
        regionin.setPath(pathin, mRegionin);

        if(!regionin.contains((int)x, (int)y) && isInside()) {
            // project the touch point onto the circle the ball runs on
            double maxDistanceFromCenter = ( getWidth() - 35 * 2) / (double)2;
            double distanceFromCenter = Math.sqrt(Math.pow(x - getWidth()/2, 2)
                    + Math.pow(y - getHeight()/2, 2));

            // Scales the offset from the centre to length (width − 70)/2; on a 500×500 view a
            // touch at (480, 250) is 230 away, coeff ≈ 0.935, giving (465, 250).
            double coeff = maxDistanceFromCenter / distanceFromCenter;
            x = (float)(coeff * (x - getWidth()/2) + getWidth() / 2);
            y = (float)(coeff * (y - getHeight()/2) + getHeight() / 2);
            // keep one coordinate and take the other from the circle point closer to the projected point
            if (!(x <= getWidth()/4) && !(x >= getWidth()*3/4)) {
                // In the middle half of the width the ring runs closer to horizontal, so x fixes
                // the point well; both branches use width/2 as the centre on each axis, which
                // assumes a square view.
                ballX = x;
                float sqrtValue = (float)(Math.pow((getWidth() - 35 * 2) / (double)2, 2)
                        - Math.pow(ballX - getWidth()/2, 2));
                float y1_positive = sqrtValue >= 0 ? (float)Math.sqrt(sqrtValue) + getWidth() / 2 : getWidth() / 2;
                float y1_negative = sqrtValue >= 0 ? -(float)Math.sqrt(sqrtValue) + getWidth() / 2 : getWidth() / 2;

                if (Math.abs(y - y1_positive) <= Math.abs(y - y1_negative)) {
                    ballY = y1_positive;
                } else {
                    ballY = y1_negative;
                }
            } else {
                // Near the sides the ring runs closer to vertical, so y is kept and x solved; in
                // the example y = 250 gives candidates 465 and 35, and 465 is nearer.
                ballY = y;
                float sqrtValue = (float)(Math.pow((getWidth() - 35 * 2) / (double)2, 2)
                        - Math.pow(ballY - getWidth()/2, 2));
                float x1_positive = sqrtValue >= 0 ? (float)Math.sqrt(sqrtValue) + getWidth() / 2 : getWidth() / 2;
                float x1_negative = sqrtValue >= 0 ? -(float)Math.sqrt(sqrtValue) + getWidth() / 2 : getWidth() / 2;

                if (Math.abs(x - x1_positive) <= Math.abs(x - x1_negative)) {
                    ballX = x1_positive;
                } else {
                    ballX = x1_negative;
                }
            }
            // Chord from the ring's top at (width/2, 35) to the ball; with diameter d = width − 70
            // the central angle is 2·asin(chord/d), and min(1, …) keeps asin from returning NaN
            // when rounding pushes the ratio past 1. In the example the chord is about 304 and d
            // is 430, giving π/2.
            double chordlen = Math.sqrt(Math.pow(getWidth() / 2 - ballX, 2) + Math.pow(35 - ballY, 2));
            chordlen = Math.asin(Math.min(1, chordlen / ( getWidth() - 35 * 2))) * 2;

            chordlen = !(getWidth() / 2 - ballX >= 0) ? -chordlen : chordlen;

            // The example gives −π/2 here and reports (int)(−42.75) = −42.
            int angle = (int)(chordlen * 171.0 / 2.0 / Math.PI);
            // setOnMetroListener() must have been called before the first drag reaches this line.
            metroListener.onAngleChanged(angle);
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for points inside the full-size oval but outside the oval inset 70 px, the band that
     * holds the ball's ring.
     */
    public boolean isOnRing(float x, float y){
        Path outCircle = new Path();
        RectF rectout = new RectF(0, 0, getWidth(), getHeight());
        outCircle.addOval(rectout, Path.Direction.CCW);
        Region regionout = new Region();
        Region mRegionOut = new Region();
        mRegionOut.set(0, 0, getWidth(), getHeight());
        regionout.setPath(outCircle, mRegionOut);

        Path inner = new Path();
        RectF rectinner = new RectF( 35*2, 35*2, getWidth() -  35 * 2, getHeight() - 35 * 2);
        inner.addOval(rectinner, Path.Direction.CCW);
        Region regionin = new Region();
        Region mRegionIn = new Region();
        mRegionIn.set(35*2, 35*2, (int)(getWidth() - 35 * 2), (int)(getHeight() - 35 * 2));
        regionin.setPath(inner, mRegionIn);

        return regionout.contains((int)x, (int)y) && !regionin.contains((int)x, (int)y);
    }

    public float getPercent() {
        return percent;
    }

    /**
     * Puts the ball back at value 80. Before layout the width is 0, so the first draw places the
     * ball again for the last value set.
     */
    public void reset() {

        ballX = getWidth() / 2;
        ballY = 35;
        ballRadius = 33;

        viewWidth = getWidth();
        getHeight();
        setValue(80);
    }

    public boolean isInside(){
        return inside;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // Runs once per view; after this only reset() updates viewWidth, so later size changes
        // keep the old width.
        if (!initialized) {
            initialized = true;
            viewWidth = getWidth();
            setValue(value);
        }

        int width = getWidth();
        int height = getHeight();

        RectF metro;
        // The disc inset 94 px is filled and outlined in white when idle and in pink while
        // playing.
        if (!playing) {
            metro = new RectF(94, 94, width - 94, height - 94);

            paint.setColor(getResources().getColor(android.R.color.white));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(3);
            canvas.drawOval(metro, paint);
            metro = new RectF(94, 94, width - 94, height - 94);
            paint.setColor(getResources().getColor(android.R.color.white));
        } else {
            metro = new RectF(94, 94, width - 94, height - 94);

            paint.setColor(getResources().getColor(R.color.colorPink));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(3);
            canvas.drawOval(metro, paint);
            metro = new RectF(94, 94, width - 94, height - 94);
            paint.setColor(getResources().getColor(R.color.colorPink));
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawOval(metro, paint);

        // This outline at inset 35 is the track of the ball's centre: value 30 puts the ball at y
        // = 35.
        RectF innercircle = new RectF(35, 35, getWidth() - 35 , getHeight() - 35);
        paint.setColor(getResources().getColor(android.R.color.white));
        paint.setStrokeWidth(5);
        canvas.drawOval(innercircle, paint);

        // Every frame draws the ball at radius 20, whatever reset() stored.
        ballRadius = 20;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(getResources().getColor(R.color.colorMetroBall));
        canvas.drawCircle(ballX, ballY, ballRadius, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (isOnRing(event.getX(), event.getY())) {
                    inside = true;
                } else {
                    inside = false;
                }
            // ACTION_DOWN has no break and falls through, so the press itself also moves the ball.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if(moveBall(event.getX(), event.getY())){
                    invalidate();
                }
                break;
        }

        return true;
    }

    public void setOnMetroListener(OnMetroListener metroListener) {
        this.metroListener = metroListener;
    }

    public void setPercent(float value) {
        this.percent = value;
        invalidate();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    /**
     * Angle from the top is (value − 30)·2π/171; the ball sits on a ring of radius (viewWidth −
     * 70)/2 and moves left for positive angles. With viewWidth 500, value 30 gives (250, 35) and
     * value 73 gives about 90.5°, near (35, 252).
     */
    public void setValue(int value) {
        this.value = value;
        double angle = value - 30;
        angle = angle * 2 * Math.PI / 171;
        float y = (float)(((viewWidth - 35 * 2) / (double)2) * (1- Math.cos(angle))) + 35;
        double x = ((viewWidth - 35 * 2) / 2.0) * Math.sin(angle);
        ballX = (float)(viewWidth / 2) - (float)x;
        ballY = y;
        invalidate();
    }
}
