/*
 * Puts a ScoreEditor and a ChartPainter behind an Android bitmap surface. Each draw call binds the
 * painter to a new Canvas, whites it out, sets the painter's scale from the bitmap size against
 * the editor's bounds and lets the editor draw. drawSelection records the scroll it drew with, and
 * onTouch reuses that value to set the painter offset before it forwards the touch. Taps therefore
 * map against the last drawn selection. Most other methods pass straight through to the editor.
 */
package app.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

/**
 * ChordView draws a chord chart held by a ScoreEditor
 * and forwards touch input to it.
 */
public class ChordView {
	ScoreEditor controller;
	ChartPainter painter;
    public int lastScrollY;

    public ChordView() {
    	this.controller = new ScoreEditor(null);
    	this.painter = new ChartPainter();
    	this.lastScrollY = 0;
        new Handler();
    }

    public int getColumnX(int column) {
        return this.controller.scaleToRect(column) + 10;
    }

    public void setPendingNote(int pitch, int duration) {
    	this.controller.setPendingNote(pitch, duration);
    }

    /**
     * Draw the score into the bitmap, scaled to the bitmap's width,
     * and mark the playhead.
     */
    public void drawSelection(int centerX, int scrollY, Bitmap to) {
    	Canvas canvas = new Canvas(to);

    	int viewWidth = to.getWidth();
        int viewHeight = to.getHeight();
    	Rect viewRect = new Rect(0, 0, viewWidth, viewHeight);
    	this.painter.attach(canvas, viewRect);

    	// White out
    	this.painter.fillRect(viewRect, Color.WHITE);

        // Scale to the view's width
    	Rect contentRect = this.controller.getViewBounds();
    	int contentWidth = contentRect.width();
    	// The ratio of bitmap width to content width scales the 400-unit line. An 800-pixel bitmap
    	// over 400 units of content gives 2.0 and a denominator of 800. A zero content width makes
    	// the ratio infinite, and the int cast turns that into Integer.MAX_VALUE.
    	float scaleRatio = (float)viewWidth / (float)contentWidth;
    	int displayLineWidth = (int)(EMULATED_DISPLAY_LINE_WIDTH * scaleRatio);
    	this.painter.replaceDenominator(displayLineWidth);

        this.painter.shiftOrigin(centerX, scrollY);
        this.controller.drawScore(this.painter);
        // Saved so that onTouch can rebuild the same offset; after the constructor, it is written
        // only here.
        this.lastScrollY = scrollY;
    	Rect head = this.controller.getPlayheadRect();
        ChartPainter.normalizeRect(head);

        // The playhead is normalized and converted to screen coordinates after the score is drawn,
        // and is then filled with opaque green on top of it.
        this.painter.toScreenRect(head);
		Paint headPaint = new Paint(0);
        headPaint.setColor(0xFF00BF00);
        headPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(head, headPaint);
    }

    public void drawOverview(int centerX, Bitmap to) {
    	Canvas canvas = new Canvas(to);

    	int viewWidth = to.getWidth();
        int viewHeight = to.getHeight();
    	Rect viewRect = new Rect(0, 0, viewWidth, viewHeight);
    	this.painter.attach(canvas, viewRect);

    	// White out
    	this.painter.fillRect(viewRect, Color.WHITE);

        // Scale to the view's height
    	Rect contentRect = this.controller.getCanvasBounds();
    	int contentHeight = contentRect.height();
    	// Scales by height instead. A 39-pixel bitmap over content 78 units tall gives a ratio of
    	// 0.5 and a denominator of 39. Unlike drawSelection, this leaves lastScrollY unchanged.
    	float scaleRatio = (float)viewHeight / (float)contentHeight;
    	int displayLineHeight = (int)(EMULATED_DISPLAY_LINE_HEIGHT * scaleRatio);
    	this.painter.replaceDenominator(displayLineHeight);

        this.painter.shiftOrigin(centerX, 0);
        this.controller.draw(this.painter);
    }

    public boolean isRedrawNeeded() {
        return this.controller.isRedrawNeeded();
    }

	public boolean onTouch(MotionEvent event) {
		int action_flag = event.getAction();
		final int action_code = action_flag & MotionEvent.ACTION_MASK;
        int x0 = (int)event.getX();
        int y0 = (int)event.getY();
        Point dragPos = new Point(x0, y0);
        int scrollY = this.lastScrollY;
        // The offset has to be set before handleClick, so that the editor maps the touch point
        // with the same scroll as the last drawSelection. Every touch is reported as handled.
        int offsetY = 210 - this.painter.unscaleLength(scrollY);
        this.painter.setOffset(20, offsetY);
        int logicalScrollY = this.painter.unscaleLength(scrollY);

		this.controller.handleClick(action_code, dragPos, this.painter, logicalScrollY);
		return true;
	}

	/**
	 * Parse whole chord sheet at once.
	 * @param sheet -- chord sheet text.
	 */
	public boolean loadChordSheet(String sheet) {
        // A fresh tokenizer on each call means no tokens from an earlier sheet carry over. The
        // editor then loads the score, lays out the measures, relayouts, sets the cursor tick to
        // -1 and inits the sub track, in that order.
        ChordTokenizer parser = new ChordTokenizer();
        if (parser.parse(sheet) == false)
            return false;
        this.controller.loadScore(parser);
        this.controller.layoutMeasures(0, true, true);
        this.controller.relayout(false);
        this.controller.setCursorTick(-1);
        this.controller.initSubTrack();
        return true;
	}

    public int getRowY(int y) {
        int note = this.controller.toCanvasX(y);
		return ChordView.NOTE_INIT_YSTART + note;
    }

    public void markDirty() {
    	this.controller.markDirty();
    }

    public void onClear() {
    	this.controller.onClear();
    }

    public int getPlayState() {
    	return this.controller.getPlayState();
    }

    /**
     * Instance accessor for the editor.
     */
    public ScoreEditor getEditor() {
    	return this.controller;
    }

    public void redo() {
    	this.controller.redo();
    }

    public void clearRedrawNeeded() {
    	this.controller.clearRedrawNeeded();
    }

    public void resetPlayState() {
    	this.controller.setPlayState(0);
    }

    public void undo() {
    	this.controller.undo();
    }

    public ChartPainter getPainter() {
    	return this.painter;
    }

    public int getCurrentNoteAccidental() {
    	return this.controller.getCurrentNoteAccidental();
    }

    public boolean canUndo() {
    	return this.controller.canUndo();
    }

    public boolean isStopped() {
    	return this.controller.isStopped();
    }

    public boolean isRedrawPending() {
    	return this.controller.isRedrawPending();
    }

	/**
	 * layout constants
	 */
	final static float EMULATED_DISPLAY_LINE_WIDTH = 400;
	final static float EMULATED_DISPLAY_LINE_HEIGHT = 78;
	final static int NOTE_INIT_YSTART = 200;
}
