/*
 * Paints a linked vertical ScrollView in place of its own children while still scrolling
 * horizontally. draw() first has the linked panel draw onto this view's canvas. It then runs
 * HorizontalScrollView's own drawing (background, scrollbars) only while drawScrollbar is true,
 * and drawChild() skips every child.
 */
package com.ixravel.humminggo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class CASGraphicsHorizonPanel extends HorizontalScrollView
{
    private ScrollView scrollingPanel = null;
    boolean drawScrollbar = true;

    public CASGraphicsHorizonPanel(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public CASGraphicsHorizonPanel(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        init();
    }

    private void init() {
    }

    @Override
    public void draw (Canvas canvas){
        if(scrollingPanel != null) {
            scrollingPanel.draw(canvas);
        }
        // With drawScrollbar false only the linked panel is painted, with no background or
        // scrollbars from this view.
        if(drawScrollbar) {
            super.draw(canvas);
        }
    }

    /**
     * Returning true without drawing keeps children out of the normal pass, so only the linked
     * panel's drawing shows.
     */
    @Override protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        return true;
    }

    public void setIsDrawScrollbar(boolean b){
        drawScrollbar = b;
    }

    public void setScrollingPanel(ScrollView scrollingPanel){
        this.scrollingPanel = scrollingPanel;
    }
}
