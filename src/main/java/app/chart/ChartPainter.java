/*
 * Draws chart and notation elements on an Android Canvas, mapping logical coordinates to device
 * pixels through a shared offset, origin and zoom factor. attach must run first for each page: it
 * sets the canvas, the clip bounds and a zoom of exactly 1.0, and it resets the offset and origin.
 * Each draw method converts its logical points with toDevice or toScreen, scales its sizes with
 * scaleLength, and then draws through the shared Paint. Several methods leave the text size,
 * color, typeface or anti-alias setting changed on that shared Paint, so later calls must set what
 * they need. Glyphs are single characters from a base code point in the font stored by
 * setTypefaces.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

public class ChartPainter {

	/**
	 * These three fields form the zoom factor numerator * denominator / (100 * base), which is
	 * used by scaleFactor, scaleLength, unscaleLength and toScreen. Each value is 0 until attach
	 * runs.
	 */
	private int             zoomBase;
	private int             zoomNumerator; 
	private int             zoomDenominator;
	
	/**
	 * offset is added to logical points before scaling. origin is added in device pixels after
	 * scaling. toDevice applies both and toLogical undoes both.
	 */
	private Point           offset = new Point(0, 0);
	private Point           origin = new Point(0, 0);
	/**
	 * Holds the logical end point of the last line or segment drawn, and attach resets it to (0,
	 * 0).
	 */
	private Point           lastPoint = new Point(0, 0);
	private Canvas          canvas = new Canvas();
	private Rect            clipBounds = new Rect();

	private Paint           paint = new Paint();
	
	/**
	 * Shared by every instance. Only slot 0 is read, as the glyph font of the draw methods.
	 */
	private static Typeface typefaces[] = new Typeface[3];

	/**
	 * Only the first argument is stored. tFace2 and tFace3 are not kept.
	 */
	public static void setTypefaces(Typeface musicFont, Typeface tFace2, Typeface tFace3)
	{
		typefaces[0] = musicFont;
	}

	private static final int quadruple(int value) {
		return (value * 4);
	};
	
	/**
	 * Swaps the edges in place so that left <= right and top <= bottom. For example, (10, 5, 2, 1)
	 * becomes (2, 1, 10, 5).
	 */
	public static final void normalizeRect(Rect rect) {
		int left = rect.left, right, top = rect.top, bottom;

		right = rect.right;
		bottom = rect.bottom;

		if (right < left) {
			rect.left = right;
			rect.right = left;
		}

		if (bottom < top) {
			rect.top = bottom;
			rect.bottom = top;
		}
	}

	// Scales a value by the current zoom factor.

	public double scaleFactor(double value) {
		double z;

		// The product is computed in double so it cannot overflow int. With the values set by
		// attach, 72 * 400 / (100 * 288) = 1.0.
		z = (double) zoomNumerator * zoomDenominator;
		z /= 100 * zoomBase;

		return value * z;
	}

	// This is similar for an arbitrary length, rounded to the nearest integer:

	public int scaleLength(int length) {
		double z;

		z = (double) zoomNumerator * zoomDenominator;
		z /= 100 * zoomBase;
		z *= length;

		// Rounds half away from zero. At zoom 0.5, length 7 gives 3.5, which becomes 4, and -7
		// gives -3.5, which becomes -4.
		if (length < 0)
			return ((int) (z - 0.5));
		else
			return ((int) (z + 0.5));
	}
	


	public Point getOffset() {
		return (offset);
	}

	public Point addOffset(Point point) {
		return new Point(point.x + offset.x, point.y + offset.y);
	}

	// OffsetXY --
	//
	// This functions is used to set the origin for subsequent
	// drawing operations.  It updates the offset point in place
	// and returns that same point.

	public Point setOffset(int x, int y) {
		Point previous = getOffset();

		offset.x = x;
		offset.y = y;

		return (previous);
	}

	public int replaceDenominator(int newDenominator) {
		int previous = zoomDenominator;
		zoomDenominator = newDenominator;

		return (previous);
	}

	/**
	 * Inverts toDevice: it subtracts the origin in pixels, unscales the result, and then subtracts
	 * the logical offset.
	 */
	public Point toLogical(Point point) {
		Point real;

		real = new Point(point);
		real.offset(-origin.x, -origin.y);

		Point logical = new Point();
		logical.x = unscaleLength(real.x) - offset.x;
		logical.y = unscaleLength(real.y) - offset.y;

		return logical;
	}

	public void fromScreenRect(Rect rect) {
		Point p1, p2;

		p1 = toLogical(new Point(rect.left, rect.top));
		p2 = toLogical(new Point(rect.right, rect.bottom));

		rect.set(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * Example at zoom 1.0 with offset (10, 0) and origin (5, 5): the point (2, 3) becomes (12, 3),
	 * and then (17, 8) in device pixels.
	 */
	public Point toDevice(Point point) {
		Point real = new Point(point);

		real.offset(offset.x, offset.y);

		Point dev = new Point(real);
		dev.x = origin.x + scaleLength(real.x);
		dev.y = origin.y + scaleLength(real.y);

		return dev;
	}

	public void toScreenRect(Rect rect) {
		Point p1, p2;

		p1 = toDevice(new Point(rect.left, rect.top));
		p2 = toDevice(new Point(rect.right, rect.bottom));

		rect.set(p1.x, p1.y, p2.x, p2.y);
	}

	public void fillRect(Rect rect, int color) {
		Rect real = new Rect(rect);
		// Normalizes before the conversion so that the rect passed to drawRect has ordered edges.
		normalizeRect(real);
		toScreenRect(real);

		Paint fillPaint = new Paint(paint);
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);

		canvas.drawRect(real, fillPaint);
	}

	/**
	 * Same mapping as toDevice but in float, without rounding, for paths and positioned glyphs
	 * that need sub-pixel placement.
	 */
	public PointF toScreen(PointF point) {
		PointF real = new PointF(point.x, point.y);

		real.offset(offset.x, offset.y);

		float z = (float) zoomNumerator * zoomDenominator;
		z /= 100 * zoomBase;
		PointF dev = new PointF();
		dev.x = origin.x + (real.x * z);
		dev.y = origin.y + (real.y * z);

		return dev;
	}

	// Measures text at the given size, in unscaled units.

	public Rect measureText(String text, int size) {
		int fontSize = scaleLength(size);

		// This changes the text size and anti-alias setting on the shared Paint, and they stay in
		// effect after the call.
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// The bounds come back in pixels relative to the text start. Converting them also
		// subtracts the origin and the offset, as for any device rect.
		fromScreenRect(bounds);

		return bounds;
	}

	public Point getOrigin() {
		return origin;
	}

	public boolean swapAntiAlias(boolean useAntiAlias) {
		boolean wasAntiAlias = paint.isAntiAlias();
		paint.setAntiAlias(useAntiAlias);

		return wasAntiAlias;
	}

	// Returns the drawable area in unscaled units.

	public Rect getScaledBounds() {
		// Only the right and bottom edges of the clip bounds are unscaled, and the result always
		// starts at (0, 0).
		return (new Rect(0, 0, unscaleLength(clipBounds.right), unscaleLength(clipBounds.bottom)));
	}

	public void shiftOffset(int x, int y) {
		offset.offset(x, y);
	}

	public void clipTo(Rect rect) {
		Rect real = new Rect(rect);
		toScreenRect(real);

		canvas.clipRect(real);
	}

	public void shiftOrigin(int x, int y) {
		origin.offset(x, y);
	}

	// UnScaleLength --
	//
	// This function returns X, the value which, when scaled,
	// returns the given length.
	// 
	// Ignoring the rounding part, we have:
	// 
	// scaled = scale * zoom_factor
	// zoom_factor = numer * denom / 100 * base
	// 
	// So:
	// 
	// scale = (scaled * 100) * base / (numer * denom)

	public int unscaleLength(int length) {
		double p, q, z;

		p = 100.0 * zoomBase;
		q = zoomNumerator * zoomDenominator;
		// Requires a nonzero numerator and denominator, which attach sets. At zoom 0.5, a length
		// of 4 gives 4 * 2 = 8, so it undoes scaleLength up to rounding.
		z = length * (p / q);

		if (length < 0)
			return ((int) (z - 0.5));
		else
			return ((int) (z + 0.5));
	}

	// Attach --
	//
	// Start definitions for a new page...

	public void attach(Canvas attachMe, Rect clippingBounds) {
		// Resets all mapping state for a new page. It must be called before any drawing or
		// conversion, because the zoom fields start at 0.
		clipBounds = new Rect(clippingBounds);
		canvas = attachMe;
		paint.reset();

		// Reset to Device Units (Pixels)

		offset.set(0, 0);
		origin.set(0, 0);
		lastPoint.set(0, 0);

		// Reset to 100% zoom...

		zoomBase = quadruple(72);     // Arbitrary base value
		zoomNumerator = 72;
		zoomDenominator = 400;

		// Always draw with anti-aliasing.

		swapAntiAlias(true);
	}

	// Draws a vertical line from y1 to y2 at x.

	public void drawLine(int x, int y1, int y2, float width, int color) {
		Point top = toDevice(new Point(x, y1));
		Point bottom = toDevice(new Point(x, y2));

		// The stroke is clamped to at least one pixel, so thin lines stay visible when zoomed out.
		float lineWidth = Math.max(1.0f, (float) scaleFactor(width));

		// Anti-aliasing is switched off before the Paint is copied, so the copy draws without it.
		// The shared Paint is restored afterwards.
		boolean wasAntiAlias = swapAntiAlias(false);

		Paint linePaint = new Paint(paint);

		linePaint.setStrokeWidth(lineWidth);
		linePaint.setColor(color);
		canvas.drawLine(top.x, top.y, bottom.x, bottom.y, linePaint);

		swapAntiAlias(wasAntiAlias);

		// Records the logical end point, not the device end point.
		lastPoint.set(x, y2);
	}

	public void drawClippedLabel(int x, int y, int index, int color)
	{
		char targ[] = {'\uf03e' };

		// The glyph is the base code point plus the index. Index 7 is also moved 14 logical units
		// to the left.
		targ[0] += index;

		boolean wasAntiAlias = swapAntiAlias(false);

		if (index == 7)
			x -= 14;

		String glyph = new String(targ);
		Point position = toDevice(new Point(x, y));

		// The clip box is built in logical units around the glyph (10 units left, 40 units right
		// and 32 units above the baseline) and then converted to pixels.
		Rect clip = new Rect(x - 10, y - 32, x + 40, y);
		toScreenRect(clip);

		int fontSize = scaleLength(32);

		paint.setTextSize(fontSize + 1);
		paint.setTypeface(typefaces[0]);
		paint.setColor(color);

		// Widens the converted clip by one device pixel downward, so the pixel row at the baseline
		// is also drawn.
		clip.bottom++;

		// Saving and restoring the canvas keeps the clip from affecting later drawing.
		canvas.save();
		canvas.clipRect(clip);
		canvas.drawText(glyph, position.x, position.y, paint);
		canvas.restore();

		swapAntiAlias(wasAntiAlias);
	}

	// Fills the band between (x1, y1)-(x2, y2) and the same line
	// shifted down by the given thickness.

	public void fillBand(int x1, int y1, int x2, int y2, int thickness, int color)
	{
		// The four corners run along the top edge and back along the bottom edge, which is shifted
		// down by the thickness, giving a closed quadrilateral.
		PointF corners[] = new PointF[4];

		corners[0] = toScreen(new PointF(x1, y1));
		corners[1] = toScreen(new PointF(x2, y2));
		corners[2] = toScreen(new PointF(x2, y2 + thickness));
		corners[3] = toScreen(new PointF(x1, y1 + thickness));

		Path path = new Path();
		path.moveTo(corners[0].x, corners[0].y);
		for (int n = 1; n < 4; n++)
			path.lineTo(corners[n].x, corners[n].y);
		path.lineTo(corners[0].x, corners[0].y);
		path.close();

		boolean wasAntiAlias = swapAntiAlias(true);

		Paint fillPaint = new Paint(paint);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(color);

		canvas.drawPath(path, fillPaint);

		swapAntiAlias(wasAntiAlias);
	}

	// DrawSegment --
	//
	// This function draws the indicated line segment.  We make
	// a few adjustments to avoid drawing segments all of the
	// same thickness regardless of zoom factor.

	public void drawSegment(int x1, int x2, int y, int width, int color) {
		PointF left = toScreen(new PointF(x1, y));
		PointF right = toScreen(new PointF(x2, y));

		// Unlike drawLine, the width is not clamped. At zoom 0.4, a width of 1 rounds to 0, which
		// Android draws as a hairline.
		float lineWidth = scaleLength(width);

		// Always draw segments with anti-aliasing off.

		boolean wasAntiAlias = swapAntiAlias(false);

		Paint linePaint = new Paint(paint);

		linePaint.setStrokeWidth(lineWidth);
		linePaint.setColor(color);
		canvas.drawLine(left.x, left.y, right.x, right.y, linePaint);

		swapAntiAlias(wasAntiAlias);

		lastPoint.set(x2, y);
	}

	public void drawArrow(int x, int y, int direction, int color, boolean useXcoord)
	{
		char glyphArrow[] = {'\uf024'};

		// Direction 0 uses base + 2. Directions 2 to 6 use base + 1 and shift y by (4 - direction)
		// * 8, so direction 2 moves down 16 units, 4 stays put and 6 moves up 16. Any other
		// direction uses the base glyph.
		switch (direction) {
		case 0:
			glyphArrow[0] += 2;
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			glyphArrow[0] += 1;
			y += (4 - direction) * 8;
			break;

		default:
			break;
		}

		String targ = new String(glyphArrow);
		Point from = toDevice(new Point(x, y));
		// When useXcoord is set, x is used as a device pixel value without conversion, while y is
		// still converted.
		if (useXcoord)
			from.x = x;

		// Draw the actual glyph.

		int fontSize = scaleLength(32);

		paint.setTextSize(fontSize);
		paint.setTypeface(typefaces[0]);
		paint.setColor(color);

		canvas.drawText(targ, from.x, from.y, paint);
	}

	public void drawCurve(Point start, Point startCtrl,
			Point end, Point endCtrl, int width, int color) {

		// startCtrl and endCtrl are offsets relative to their endpoints, not absolute points.
		Point  p[] = { toDevice(new Point(start.x, start.y)),
				toDevice(new Point(start.x + startCtrl.x, start.y + startCtrl.y)),
				toDevice(new Point(end.x + endCtrl.x, end.y + endCtrl.y)),
				toDevice(new Point(end.x, end.y)) };

		int m, n, scale;
		// The seven points trace start to end and back again. Each pass becomes one cubic, and
		// together they outline a closed, filled shape.
		float pCoord[][] = { { p[0].x, p[0].y },
				{ p[1].x, p[1].y },
				{ p[2].x, p[2].y },
				{ p[3].x, p[3].y },
				{ p[2].x, p[2].y },
				{ p[1].x, p[1].y },
				{ p[0].x, p[0].y } };


		// (m, n) is the chord from start to end, and (mHat, nHat) is its unit direction. When |n /
		// m| > 0.5 the width is multiplied by 0.7 + |n / m|, so m = 10 and n = 10 give 1.7 times
		// the width.
		m = end.x - start.x;
		n = end.y - start.y;
		double norm = Math.sqrt(m * m + n * n);
		double mHat = m / norm;
		double nHat = n / norm;

		// Thicken steep curves.
		if (Math.abs(n / (double)m) > 0.5)
			width = (int)(width * (0.7 + Math.abs(n / (double)m)));

		// Integer half of the scaled width. The next two lines give m unchanged and scale = m - 1,
		// with a floor of 0. A width of 4 at zoom 1.0 gives m = 2 and scale = 1.
		m = scaleLength(width) / 2;
		
		scale = (int)(m - 0.5);
		m = (int)(m + 0.5);

		// Create a polygon...

		pCoord[1][0] -= m * nHat;
		// The controls of the outgoing curve move by m and those of the return curve by scale. For
		// a horizontal chord, the outgoing controls move 2 pixels down and the return controls 1
		// pixel up, which leaves a filled sliver between them.
		pCoord[1][1] += m * mHat;
		pCoord[2][0] += m * nHat;
		pCoord[2][1] += m * mHat;

		pCoord[4][0] += scale * nHat;
		pCoord[4][1] -= scale * mHat;
		pCoord[5][0] -= scale * nHat;
		pCoord[5][1] -= scale * mHat;

		boolean wasAntiAlias = swapAntiAlias(true);

		Path path = new Path();
		path.moveTo(pCoord[0][0], pCoord[0][1]);
		path.cubicTo(pCoord[1][0], pCoord[1][1], pCoord[2][0], pCoord[2][1], pCoord[3][0], pCoord[3][1]);
		path.cubicTo(pCoord[4][0], pCoord[4][1], pCoord[5][0], pCoord[5][1], pCoord[6][0], pCoord[6][1]);

		Paint fillPaint = new Paint(paint);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(color);

		canvas.drawPath(path, fillPaint);

		swapAntiAlias(wasAntiAlias);
	}

	public void drawTitle(int x, int y, String title, int color)
	{
		int fontSize = scaleLength(22);
		// The title starts 6 logical units left of x, in the typeface the shared Paint currently
		// holds.
		Point start = toDevice(new Point(x-6, y));

		paint.setTextSize(fontSize);
		paint.setColor(color);

		canvas.drawText(title, start.x, start.y, paint);
	}

	// Draws text with the given justification: 0 left, 1 center, 2 right.

	public void drawAlignedText(int x, int y, String text, int justify, int size, int color)
	{
		Point start = toDevice(new Point(x, y));
		int fontSize = scaleLength(size);

		paint.setTextSize(fontSize);
		paint.setColor(color);
		paint.setAntiAlias(true);

		// Any justify value other than 0, 1 or 2 keeps the current alignment. The previous
		// alignment is restored after drawing.
		Paint.Align previous = paint.getTextAlign();

		switch (justify) {
		case 0:
			paint.setTextAlign(Paint.Align.LEFT);
			break;

		case 1:
			paint.setTextAlign(Paint.Align.CENTER);
			break;

		case 2:
			paint.setTextAlign(Paint.Align.RIGHT);
			break;

		default:
			break;
		}

		canvas.drawText(text, start.x, start.y, paint);
		paint.setTextAlign(previous);
	}

	public void drawNumber(int x, int y, int value, int color, boolean useXcoord)
	{
		String s = ChartText.formatNumber(value);
		Point start = toDevice(new Point(x, y));
		// Replaces the converted x with the raw pixel value, as in drawArrow.
		if (useXcoord)
			start.x = x;

		int size = scaleLength(15);
		paint.setTextSize(size);
		paint.setColor(color);
		canvas.drawText(s, start.x, start.y, paint);
	}

	// Draws a tuplet's number between x1 and x2, and its bracket unless it spans a single note or is
	// hidden. The hooks point from the bracket line toward the middle of the staff.

	public void drawBracket(int x1, int y1, int x2, int y2, int number, boolean visible, boolean single, int color)
	{
		// The number is centered at the midpoint of the bracket line, drawn 3 units left and 5
		// units down from it.
		int y = (y1 + y2) / 2;
		int mid = (x1 + x2) / 2;
		drawNumber(mid - 3, y + 5, number, color, false);
		if (single || !visible)
			return;
		// y is compared with -24 in logical units. Above that line the hooks go 6 units down, and
		// otherwise 6 units up.
		int hook = y < -24 ? 6 : -6;
		// The two half-lines leave a gap from mid - 6 to mid + 8 where the number sits.
		drawSegment(x1, mid - 6, y, 1, color);
		drawSegment(mid + 8, x2, y, 1, color);
		drawLine(x1, y, y + hook, 1.0f, color);
		drawLine(x2, y, y + hook, 1.0f, color);
	}

	public void drawTicks(int x, int y, int style, int tickCount, int color, boolean useXcoord)
	{
		int s = 0;
		int symbolSize = 8;
		int skip = scaleLength(symbolSize);
		int lowIndex = 0, j;

		// A negative count selects the second glyph and offset table.

		if (tickCount < 0)
			s = 1;
		// After the sign has chosen the glyph and the table, only the magnitude counts as the
		// number of ticks.
		tickCount = Math.abs(tickCount);

		char targ[] = {'\uf0a9' };

		targ[0] += s;
		String glyph = new String(targ);

		Point position = toDevice(new Point(x, y));
		if (useXcoord)
			position.x = x;

		int size = scaleLength(32);

		paint.setTextSize(size);
		paint.setTypeface(typefaces[0]);
		paint.setColor(color);

		if (s == 0)
			for (j = lowIndex; j < tickCount; ++j) {
				// Each style has a row of seven entries, and j indexes within that row.
				int dy = TickOffsets.positive[(7 * style) + j];

				// With symbolSize 8 this adds 4, and the next two steps multiply by 4. A table
				// value of 0 gives 16 units and -2 gives 8 units below the anchor.
				dy += ((symbolSize - 1) / 2 + 1);

				// --> Coord to delta y.

				dy *= symbolSize;

				dy /= 2;

				int yv = scaleLength(dy);

				canvas.drawText(glyph, position.x, position.y + yv, paint);

				// Each tick sits one scaled symbol width (8 units) to the right of the previous
				// one.
				position.x += skip;
			}
		else
			for (j = lowIndex; j < tickCount; ++j) {
				int dy = TickOffsets.negative[(7 * style)  + j];

				dy += ((symbolSize - 1) / 2 + 1);

				// --> Coord to delta y.

				dy *= symbolSize;

				dy /= 2;

				int yv = scaleLength(dy);

				canvas.drawText(glyph, position.x, position.y + yv, paint);

				position.x += skip;
			}
	}

	public void drawCharAt(int x, int y, int letter, int color)
	{
		// Only letters 1 to 4 are drawn. They map to the base code point plus 0 to 3.
		if (letter <= 0||letter > 4) return;

		char targ[] = {'\uf066' };
		String glyph;
		Point  position;
		int    fontSize;

		letter--;
		targ[0] += letter;
		glyph = new String(targ);

		position = toDevice(new Point(x, y));

		fontSize = scaleLength(32);
		paint.setTextSize(fontSize);
		paint.setTypeface(typefaces[0]);
		paint.setColor(color);
		canvas.drawText(glyph, position.x, position.y, paint);
	}

	public void drawSymbols(float x, float y, int accidental, int accSwell, Point pivot, int delta, int trillAcc, boolean unCancel, int swellWidth, int color)
	{
		char targ[] = { '\uf0d6' };
		char swellOne[] = { '\uf0a7' };
		char swellTwo[] = { '\uf0a8' };
		char cancelSharp[] = { '\uf0a9' };
		char cancelFlat[] = { '\uf0aa' };
		char cancelNatural[] = { '\uf0ab' };
		String glyph;
		int fontSize;

		// The swell count is clamped to 2. pivot packs two x positions: x is the left anchor and y
		// is the right anchor.
		int  swell = Math.min(2, accSwell);
		int  leftX = pivot.x;
		int  rightX = pivot.y;
		int cancelX;
		PointF pNew;

		// Indices above 2 share the fourth glyph.

		if (accidental <= 2)
			targ[0] += accidental;
		else
			targ[0] += 3;

		glyph = new String(targ);

		pNew = toScreen(new PointF(x, y));
		fontSize = scaleLength(32);
		paint.setTextSize(fontSize);
		paint.setTypeface(typefaces[0]);
		paint.setColor(color);
		canvas.drawText(glyph, pNew.x, pNew.y, paint);

		// A left anchor of 0 means none was given, so the note's own x is used. The cancel glyph
		// then sits swellWidth * 10 units further left.
		cancelX = (leftX == 0) ? (int) x : leftX;
		pNew = toScreen(new PointF(cancelX - swellWidth * 10, y));

		if (unCancel) {
			switch (trillAcc) {
			case -1:
				glyph = new String(cancelFlat);
				break;

			case 0:
				glyph = new String(cancelNatural);
				break;

			case 1:
				glyph = new String(cancelSharp);
				break;

			default:
				glyph = null;
				break;
			}

			if (glyph != null)
				canvas.drawText(glyph, pNew.x, pNew.y, paint);
		}

		// When y is a multiple of 8, the swell glyph is raised 4 units. The accidental has already
		// been drawn at the original y.
		if ((y % 8) == 0)
			y -= 4;

		glyph = null;

		if (swell == 1) {
			glyph = new String(swellOne);
		} else if (swell == 2) {
			glyph = new String(swellTwo);
		}

		// A right anchor of 0 falls back to x, and the swell glyph goes 14 units to the right.
		float swellX = (rightX != 0) ? rightX : x;

		pNew = toScreen(new PointF(swellX + 14, y));

		if (glyph != null)
			canvas.drawText(glyph, pNew.x, pNew.y, paint);
	}

	public void drawGlyph(int x, int y, int style, int above, int color)
	{
		// Styles up to 4 draw nothing. above selects one of the two glyph bases and must be 0 or
		// 1.
		if (style <= 4)
			return;

		char[][] targ = {
				{ '\uf0bf' }, { '\uf0c5' }
		};

		// The style is widened to float and its binary exponent is taken, minus 3. Styles 5 to 7
		// give -1, 8 to 15 give 0, and 16 to 31 give 1.
		int glyphOffset = Math.getExponent(style) - 3;

		// Draw actual glyph.

		targ[above][0] += glyphOffset;
		String glyph = new String(targ[above]);

		Point	position = toDevice(new Point(x, y));
		int 	fontSize = scaleLength(32);

		paint.setTextSize(fontSize);
		paint.setTypeface(typefaces[0]);
		paint.setColor(color);

		// Minor adjustment...

		if (above == 0)
			--position.x;
		// A scaled size below 32 means zoom is below 1.0. In that case x moves right by one pixel,
		// which cancels the left shift applied when above is 0.
		if (fontSize < 32)
			++position.x;

		canvas.drawText(glyph, position.x, position.y, paint);
	}

	public void drawPowerLabel(int x, int y, int code, int count, int color, boolean useXcoord)
	{
		if (count <= 0)
			return;

		Point position = toDevice(new Point(x, y));
		if (useXcoord)
			position.x = x;

		// Anchors more than 1000 pixels off the left edge are skipped.
		if (position.x < -1000)
			return;

		// The low three digits select the glyph, the thousands the swell mark.

		int glyph, swell;
		// Example: code 1008 gives glyph getExponent(8) = 3 and swell 1. A code of 0 or less uses
		// the base glyph with no swell.
		if (code > 0) {
			glyph = Math.getExponent(code % 1000);
			swell = code / 1000;
		} else {
			swell = 0;
			glyph = 0;
		}

		char targ[] = { '\uf0d7' };
		targ[0] += glyph;
		String glyphText = new String(targ);

		int fontSize = scaleLength(16);

		paint.setTextSize(fontSize);
		paint.setTypeface(typefaces[0]);
		paint.setColor(color);
		canvas.drawText(glyphText, position.x, position.y, paint);

		char swellOne[] = { '\uf0a7' };
		char swellTwo[] = { '\uf0a8' };
		String swellGlyph = null;

		if (swell == 1)
			swellGlyph = new String(swellOne);
		else if (swell == 2)
			swellGlyph = new String(swellTwo);

		Point swellPosition = toDevice(new Point(x + 5 + 2, y));
		if (swellGlyph != null)
			canvas.drawText(swellGlyph, swellPosition.x, swellPosition.y, paint);

		Rect bounds = new Rect();
		int countX = x + 8;
		// Wider glyphs, from index 3 up, push the count 3 more units to the right.
		if (glyph >= 3)
			countX += 3;
		paint.getTextBounds(glyphText, 0, glyphText.length(), bounds);

		// The count is written as "=" followed by the decimal value, one unit lower than the
		// glyph.
		String countText = "=" + count;
		Point countPosition = toDevice(new Point(countX, y + 1));

		// The reduced text size stays on the shared Paint after this call.
		paint.setTextSize((int) (fontSize * 0.8));
		canvas.drawText(countText, countPosition.x, countPosition.y, paint);
	}

	// DrawDigits --
	//
	// Typeset a time signature.

	public void drawDigits(int x, int y, int numerator, int denominator, int color, boolean useXcoord)
	{
		char digits[] = { '\uf030' };
		String numeratorText = "";
		String denominatorText = "";
		Point top, bottom;
		int fontSize;

		// Digits are prepended from least significant to most, each as the base code point plus
		// the digit, so 12 builds the glyphs for 1 then 2. A value of 0 or less leaves the string
		// empty.
		while (numerator > 0) {
			digits[0] = (char) (0xf030 + (numerator % 10));
			numeratorText = new String(digits) + numeratorText;
			numerator /= 10;
		}
		while (denominator > 0) {
			digits[0] = (char) (0xf030 + (denominator % 10));
			denominatorText = new String(digits) + denominatorText;
			denominator /= 10;
		}

		top = toDevice(new Point(x, y));
		// The denominator baseline is 16 logical units below the numerator. Both lines share
		// top.x, so useXcoord affects both.
		bottom = toDevice(new Point(x, y+16));

		if (useXcoord)
			top.x = x;

		fontSize = scaleLength(32);

		paint.setTextSize(fontSize);
		paint.setColor(color);
		paint.setAntiAlias(true);

		Rect numeratorBounds = new Rect();
		paint.getTextBounds(numeratorText, 0, numeratorText.length(), numeratorBounds);
		Rect denominatorBounds = new Rect();
		paint.getTextBounds(denominatorText, 0, denominatorText.length(), denominatorBounds);
		int width = numeratorBounds.width();

		if (denominatorBounds.width() > width)
			width = denominatorBounds.width();

		// Centering on x plus half the wider width keeps the left edge at x, and the narrower
		// number is centered over the wider one.
		top.x += (width / 2);
		Paint.Align previousAlign = paint.getTextAlign();
		paint.setTextAlign(Paint.Align.CENTER);

		canvas.drawText(numeratorText, top.x, top.y, paint);
		canvas.drawText(denominatorText, top.x, bottom.y, paint);
		paint.setTextAlign(previousAlign);
	}

	public void drawExponent(int x, int y, int glyphCode, int swellCount, int color)
	{
		char targ[] = {'\uf0b3' };
		char swellOne[] = {'\uf0a7' };
		char swellTwo[] = {'\uf0a8' };
		String glyph;
		Point position, swellPosition;
		int size = 0, fontSize;

		int pedalSwell = Math.min(2, swellCount);

		// Classify region of application...

		int pedal = Math.getExponent(glyphCode);
		// For glyphCode 1, getExponent gives 0 and pedal becomes 1. Codes 2 and 3 give pedal 2.
		// Zero or negative codes give a negative exponent, so pedal becomes 0.
		if (pedal < 0)
			pedal = 0;
		else
			pedal += 1;

		// Pedal 2 uses base + 1, the same glyph as pedal 1.
		if (pedal == 2) {
			targ[0] += 1;
			glyph = new String(targ);
		} else {
			// Start up from the lowest possible symbol:

			targ[0] += pedal;
			glyph = new String(targ);
		}

		// Codes 16 to 63 (pedal 5 or 6) move the glyph 8 units down, and codes 64 to 255 (pedal 7
		// or 8) move it 16 units down.
		if (pedal == 5 || pedal == 6)
			size = 8;
		else if (pedal == 7 || pedal == 8)
			size = 16;

		y += size;

		position = toDevice(new Point(x, y));

		fontSize = scaleLength(32);

		paint.setTextSize(fontSize);
		paint.setTypeface(typefaces[0]);
		paint.setColor(color);

		canvas.drawText(glyph, position.x, position.y, paint);

		// The swell uses the original y, then moves 15 scaled units right and 4 up.
		swellPosition = toDevice(new Point(x, y - size));

		swellPosition.x += scaleLength(15);
		swellPosition.y -= scaleLength(4);

		glyph = null;

		if (pedalSwell == 1) {
			glyph = new String(swellOne);
		} else if (pedalSwell == 2) {
			glyph = new String(swellTwo);
		}

		// Draw the swell mark, if any.

		if (glyph != null)
			canvas.drawText(glyph, swellPosition.x, swellPosition.y, paint);
	}

	/**
	 * Must be paired with an earlier saveCanvas on the same canvas.
	 */
	public void restoreCanvas() {
		canvas.restore();
	}

	/**
	 * Pushes the canvas state, so clips set afterwards can be undone by restoreCanvas.
	 */
	public void saveCanvas() {
		canvas.save();
	}
}

// class ChartPainter
