/*
 * Paints a linked view in place of its own children while still scrolling vertically. draw() first
 * has scrollingView draw onto this canvas, then runs ScrollView's own drawing only while
 * drawScrollbar is true, and drawChild() draws nothing. Being a ScrollView, it can be handed to
 * CASGraphicsHorizonPanel.setScrollingPanel() to form a chain of linked panels.
 */
package com.ixravel.humminggo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class CASGraphicsPanel extends ScrollView {
    private View scrollingView = null;
    boolean drawScrollbar = true;

    public CASGraphicsPanel(Context context) {
        super(context);
        init();
    }

    public CASGraphicsPanel(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public CASGraphicsPanel(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        init();
    }

    private void init() {
    }

    @Override
    public void draw (Canvas canvas){
        if(scrollingView != null) {
            scrollingView.draw(canvas);
        }
        // With drawScrollbar false only the linked view is painted, with no background or
        // scrollbars from this panel.
        if(drawScrollbar) {
            super.draw(canvas);
        }
    }

    @Override protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        return true;
    }

    public void setIsDrawScrollbar(boolean b){
        drawScrollbar = b;
    }

    public void setScrollingView(View scrollingView){
        this.scrollingView = scrollingView;
    }
}
