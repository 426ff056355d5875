/*
 * Draws a live waveform: updateWaveform() fills a fixed 256-sample buffer, and while recording is
 * on, onDraw() turns it into bars mirrored about the middle plus a white centre line.
 * setRecording(true) starts a Timer whose task, after one second and then every 50 ms, posts a
 * message to the Handler. The Handler bumps frameCount and invalidates the view.
 * setRecording(false) cancels the timer.
 */
package com.ixravel.humminggo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class EffectGraphView extends View {

    private boolean recording = false;
    private float viewWidth = 960;
    private float viewHeight = 320;

    private short[] waveform = new short[256];
    private int frameCount = 0;

    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Built with the view, so messages sent from the Timer's thread are handled on the thread that
     * created the view rather than the Timer's own thread.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            frameCount++;
            invalidate();
        };
    };

    public EffectGraphView(Context context) {
        super(context);
        updateSize();
    }

    public EffectGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSize();
    }

    public EffectGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateSize();
    }

    protected void updateSize()
    {
        viewWidth =  getWidth();
        viewHeight = getHeight();
    }

    public void drawCenterLine(Canvas canvas)
    {
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawLine(0,
                canvas.getHeight() * 0.5f,
                canvas.getWidth(),
                canvas.getHeight() * 0.5f, paint);
    }

    public void drawWaveform(Canvas canvas, int left, int top, int width, int height) {

        float scaleX = width / (float)viewWidth;
        float scaleY = width / (float)viewHeight;

        int yStart = height / 20;

        int scaleSignX = scaleX > 0 ? 1 : (scaleX == 0 ? 0 : -1);
        int scaleSignY = scaleY > 0 ? 1 : (scaleY == 0 ? 0 : -1);

        int heightTemp = height - 2 * yStart + 0 * scaleSignY;

        int zeroLevel = top + yStart + heightTemp / 2;

        Paint paint = new Paint();
        paint.setColor(Color.rgb(0xff, 0x40, 0x60));
        paint.setStrokeWidth(3f);

        // The clip stays on the canvas for the rest of onDraw, so the centre line drawn afterwards
        // is trimmed to the same inset.
        canvas.clipRect(1, 1, width - 2, height - 2);

        float waveStep = 1; // 显示密度
        float x = 0;
        for(x = 0; x < width; x += waveStep)
        {
            int i = (int)x;
            int index = 0;
            // Spreads the 256 samples over the width: at width 512 each sample fills two columns,
            // at width 128 only every second sample is used.
            index = (i * 256 / width) % 256;
            // Integer arithmetic; on a 320 px canvas yStart is 16, heightTemp 288, zeroLevel 160,
            // and a sample of ±11025 gives data 16, so its bar runs from 16 to 304.
            float data = zeroLevel - Math.abs(waveform[index]) * heightTemp / 11025 / 2;

            // Only every fourth column gets a bar; its lower end is data mirrored across
            // zeroLevel, so bars are symmetric.
            if (i % 4 == 0)
                canvas.drawLine(x, data, x, zeroLevel * 2 - data, paint); // 画波形
        }
    }

    public void updateWaveform(short[] buffer, int sh)
    {
        // Short input wraps: with sh = 100, slot 150 takes buffer[50]; a null buffer or sh of 0
        // sets every slot to 0.
        for(int i = 0; i <256; i ++)
        {
            if(buffer == null || sh == 0)
            {
                waveform[i] = 0;
            }
            else
            {
                waveform[i] = buffer[i % sh];
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(recording) {
            drawWaveform(canvas, 0, 0, canvas.getWidth(), canvas.getHeight());
            drawCenterLine(canvas);
        }
    }

    public void setVolume(int value) {

    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        if (this.recording) {
            frameCount = 0;
            //设置定时器
            if (timer != null) timer.cancel();
            timer = new Timer();

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = Message.obtain(handler, 1);
                    handler.sendMessage(message);
                }
            };
            //设置定时器，刷新频率
            timer.schedule(timerTask, 1000, 50);
        } else {
            // Stopping does not invalidate, so the last frame stays on screen until something else
            // redraws the view.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

    }
}
