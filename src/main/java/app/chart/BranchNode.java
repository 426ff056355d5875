/*
 * Groups Note items held as child nodes of this container, plus an optional list of BranchNode
 * leaves that layoutChildren builds when the span has to be split into several durations. Notes
 * are reached with findChildById, findNextById and findPrevById using id 1, so item order is the
 * container's child order. The values list is a separate integer list, edited by index or by
 * value. The two draw methods first align the x positions of neighbouring notes, then draw
 * segments and symbols for each note, and finally a marks character, a line and a glyph placed
 * according to topDown, inverted, tight and rowSpacing. hitTest, findNode and collectLeaves act on
 * the leaves when any exist, and on this node otherwise.
 */
package app.chart;

import android.graphics.Point;

import java.util.ArrayList;

public class BranchNode extends ContainerNode
{
	/**
	 * Step used to shift neighbouring notes in draw, and the x offset of the line in top-down
	 * layout; with integer arithmetic xSNAP * 2/5 is 4, the vertical gap that triggers the shift.
	 */
	private static final int xSNAP = 10;
	
	public int depth = 0;

	public int start = 0;
	public int selected = -1;
	public boolean expanded = false;
	public boolean pinned = false;
	
	/**
	 * Starts empty, so isPlaceholderLabel is true until setLabel changes it; copyFrom shares the
	 * source's String reference.
	 */
	private String label = new String ();

	public int marks = 0;
	
	/**
	 * Kept apart from the notes; copyFrom copies it only when detail is true, and clearAll empties
	 * it.
	 */
	protected ArrayList<Integer> values = new ArrayList<Integer>();

	/**
	 * Filled by layoutChildren; when it is non-empty, hitTest, findNode, collectLeaves and
	 * getLastLeaf work on these leaves instead of this node.
	 */
	protected ArrayList<BranchNode> children = new ArrayList<BranchNode>();

	protected boolean inverted = false;
	
	public boolean tight = false;
	private boolean topDown = true;
	private int rowSpacing = 28;
	
	/**
	 * Tick length set by setSpan; with start it bounds the half-open range that containsIndex
	 * tests.
	 */
	private int span = 0;
	public int offset = 0;
	
	public int anchor = -1;
	// Set on the first and last note of a beam by layoutPositions.
	public boolean beamEdge = false;

	private int kind = 0;
	private int mode = -1;
	/**
	 * Index among the sounding notes (exponents are skipped) that the highlighted draw colours
	 * differently.
	 */
	private int cursor = 0;

	public int focus = -1;
	
	public int style = 0;
	public int scale = 1;

	/**
	 * Notes inside this node are looked up with id 1, while the node itself gets id 10.
	 */
	public BranchNode(Node parent)
	{
		super(parent);
		setId (10);
		topDown = true;
		rowSpacing = 28;
	}

	public void clearChildren()
	{
		children.clear();
	}
	
	/**
	 * Walks nextItem from the first note; returns 0 when there are no notes.
	 */
	public int countItems()
	{
		Note item = getFirstItem();
		int count = 0;
		while (item != null)
		{
			item = nextItem(item);
			count++;
		}
		return count;
	}
	
	public int getCursor()
	{
		return cursor;
	}
	
	public boolean isFixed()
	{
		return (kind > 0 && mode == 0);
	}
	
	public boolean isPlaceholderLabel()
	{
		return label.compareTo ("") == 0 || label.compareTo("-") == 0;
	}
	
	public boolean hasKind()
	{
		return (kind > 0);
	}

	/**
	 * False when there are no notes.
	 */
	public boolean startsUnset()
	{
		Note first = getFirstItem();
		return (first != null && first.getPitch() < 0);
	}

	/**
	 * Returns how many nodes were appended, so a caller can total the count across several nodes.
	 */
	public int collectLeaves(ArrayList<BranchNode> leaves)
	{
		if (children.size() > 0)
		{
			for (int i = 0; i < children.size(); i++)
				leaves.add(children.get(i));
			return children.size();
		}
		leaves.add(this);
		return 1;
	}

	public Note nextItem(Note item)
	{
		return (Note) findNextById(item, 1);
	}

	public void draw(ChartPainter cp, ScoreEditor editor)
	{
		int m = -3;
		int n = 0;
		int m2;
		int m4;
		int p3;
		Note item = getFirstItem();
		Note lastItem = getLastItem();
		Note last2 = new Note(this);
		Point pf = new Point(0, 0);
		Point pl = new Point(0, 0);
		Point pivot = new Point(0, 0);
		int m1 = 0;
		
		// align the x positions of neighbouring items
		if (item != null && item != lastItem)
		{
			// Needs at least two notes. In top-down layout the walk goes backward from the note
			// before the last, otherwise forward from the second note. A note at the same y as its
			// neighbour takes that neighbour's x. A note exactly 4 away in y that shares its
			// neighbour's x is moved by xSNAP: left when walking forward, right when walking
			// backward. Example: notes at y 8 and 12, both at x 30, walked forward, leave the
			// later note at x 20.
			pivot.x = lastItem.getX();
			if (!topDown)
			{
				pivot.x = item.getX();
				last2 = item;
				
				item = nextItem(item);
				while (item != null)
				{
					pf = item.getPoint();
					// Cannot be null, because the walk starts at the second note.
					pl = previousItem(item).getPoint();
					m1 = Math.abs(pf.y - pl.y);
					if (m1 == 0)
						pf.x = pl.x;
					else if (m1 == xSNAP * 2/5)
					{
						if (pf.x == pl.x)
							pf.x -= xSNAP;
					}
					item.setX(pf.x);
					// pivot is used as a pair: x keeps the smallest note x and y keeps the largest
					// note x (starting from 0); both go to drawSymbols.
					pivot.x = Math.min(pivot.x, pf.x);
					pivot.y = Math.max(pivot.y, pf.x);
					last2 = item;
					item = nextItem(item);
				}
			}
			else
			{
				// Starting at the note before the last means nextItem(last2) always exists; the
				// walk ends when previousItem passes the first note.
				last2 = previousItem(lastItem);
				while (last2 != null)
				{
					pf = last2.getPoint();
					pl = nextItem(last2).getPoint();
					m1 = Math.abs(pf.y - pl.y);
					if (m1 == 0)
						pf.x = pl.x;
					else if (m1 == xSNAP * 2/5)
					{
						if (pf.x == pl.x)
							pf.x += xSNAP;
					}
					last2.setX(pf.x);
					pivot.x = Math.min(pivot.x, pf.x);
					pivot.y = Math.max(pivot.y, pf.x);
					last2 = previousItem(last2); 
				}
			}
		}
		
		// draw the beam(s) and the bracket
		item = getFirstItem();
		Note first = item;
		Node last = getLastItem();
		
		if (item != null)
		{
			// The first note's fraction and whole are used for every note and for the closing
			// marks.
			p3 = item.getFraction();
			m4 = item.getWhole();

			// Segment width; it becomes 19 once a fraction below 2 is seen and stays 19 for the
			// rest of the loop.
			m2 = 16;
			while (item != null)
			{
				pf = item.getPoint();
				if (item.getSoundingPitch() < 0)  // shade the exponent  ----------------------------------------------------
				{
					n = pf.x;
					if (p3 == 1)
						m = pf.y - 4;
					else
						m = pf.y;
					cp.drawExponent(n, m, p3, m4, 0xffbf0000);
				}
				else  // shade the tone ---------------------------------------------------------------
				{
					if (topDown && p3 > 2)
						pf.x++;
					if (p3 < 2)
						m2 = 19;
					// Sounding pitch is non-negative in this branch, so m1 is in 0..11.
					m1 = item.getSoundingPitch() % 12;
					// Offsets the segment start from the note x: width 16 gives x - 3, width 19
					// gives x - 4 after integer division.
					n = pf.x - (m2-xSNAP) / 2;
					// Draws a segment every 8 units from -48 up to y when y is -48 or less, and
					// from 0 down to y when y is 0 or more; y strictly between -48 and 0 gets
					// none. Example: y 16 draws at 0, 8 and 16.
					for (m = -48; m >= pf.y; m -= 8)
						cp.drawSegment(n, n + m2, m, 1, 0xff000000);
					for (m = 0; m <= pf.y; m += 8)
						cp.drawSegment(n, n + m2, m, 1, 0xff000000);
					
					cp.drawSymbols(pf.x, pf.y, p3, m4, pivot, m1, item.getAccidental(), item.isShown(), item.getDots(), 0xffbf0000);
				}
				item = nextItem(item);
			}
		
			// A group whose first note has negative sounding pitch gets no marks, line or glyph.
			if (first.getSoundingPitch() < 0)
				return;
		
			n = getX();
			// Fractions below 2 get only the marks character, drawn 4 or 2 to the right for
			// fraction 0 or 1, and no line or glyph.
			if (p3 < 2)
			{
				m = first.getY();
				if (p3 == 0)
					cp.drawCharAt(n + 4, m-8, marks, 0xffbf0000);
				else if (p3 == 1)
					cp.drawCharAt(n + 2, m-8, marks, 0xffbf0000);
				return;
			}

			m1 = 0;
			// Lengthens the line and moves the glyph by 4 per mark once there are more than two
			// marks; 3 marks give 12.
			if (marks > 2)
				m1 = marks * 8 / 2;
			
			// Only the inverted line uses m2; the other line uses rowSpacing + m1 directly.
			m2 = rowSpacing;
			if (!tight)
				m2--;
		
			// The glyph y is m when the first note's y is below 8 and 4 otherwise, minus m1.
			// Example: rowSpacing 28, 3 marks, first y 0: the line ends at -40 and the glyph sits
			// at -12.
			if (topDown)
			{
				m = first.getY();
				cp.drawCharAt(n + 5, m-8, marks, 0xffbf0000);
				if (inverted)
					cp.drawLine(n + xSNAP, last.getY(), m - m2, 1.0f, 0xffbf0000);
				else
				{
					cp.drawLine(n + xSNAP, last.getY(), m - (rowSpacing + m1), 1.0f, 0xffbf0000);
					cp.drawGlyph(n + xSNAP, (m < 8 ? m : 4) - m1, p3, 0, 0xffbf0000);
				}
			}
			else
			{
				// The marks character sits 8 + marks*4 + (marks-1)*2 below the last note, so 2
				// marks give 18. The glyph y is clamped to -52 when that note's y is -56 or less.
				m = last.getY();
				cp.drawCharAt(n - 5, m + 8 + (marks * 4 + (marks - 1) * 2), marks, 0xffbf0000);
				if (inverted)
					cp.drawLine(n, first.getY(), m2 + m, 1.0f, 0xffbf0000);
				else
				{
					cp.drawLine(n, first.getY(), m + (rowSpacing + m1), 1.0f, 0xffbf0000);
					cp.drawGlyph(n, (m <= -56 ? -52 : m) + m1, p3, 1, 0xffbf0000);
				}
			}
		}
	}
	
	/**
	 * Same layout as the two-argument draw, including the alignment pass. Colours follow
	 * highlighted, the note at index cursor among sounding notes is coloured apart, segments stay
	 * black, and the label is drawn as a title.
	 */
	public void draw(ChartPainter cp, ScoreEditor editor, boolean highlighted)
	{
		int m = -3;
		int n = 0;
		int m2;
		int m4;
		int p3;
		int color = (highlighted? 0xff0000bf: 0xff000000);
		Note item = getFirstItem();
		Note lastItem = getLastItem();
		Note last2 = new Note(this);
		Point pf = new Point(0, 0);
		Point pl = new Point(0, 0);
		Point pivot = new Point(0, 0);
		int m1 = 0;
		
		// align the x positions of neighbouring items
		if (item != null && item != lastItem)
		{
			pivot.x = lastItem.getX();
			if (!topDown)
			{
				pivot.x = item.getX();
				last2 = item;
				
				item = nextItem(item);
				while (item != null)
				{
					pf = item.getPoint();
					pl = previousItem(item).getPoint();
					m1 = Math.abs(pf.y - pl.y);
					if (m1 == 0)
						pf.x = pl.x;
					else if (m1 == xSNAP * 2/5)
					{
						if (pf.x == pl.x)
							pf.x -= xSNAP;
					}
					item.setX(pf.x);
					pivot.x = Math.min(pivot.x, pf.x);
					pivot.y = Math.max(pivot.y, pf.x);
					last2 = item;
					item = nextItem(item);
				}
			}
			else
			{
				last2 = previousItem(lastItem);
				while (last2 != null)
				{
					pf = last2.getPoint();
					pl = nextItem(last2).getPoint();
					m1 = Math.abs(pf.y - pl.y);
					if (m1 == 0)
						pf.x = pl.x;
					else if (m1 == xSNAP * 2/5)
					{
						if (pf.x == pl.x)
							pf.x += xSNAP;
					}
					last2.setX(pf.x);
					pivot.x = Math.min(pivot.x, pf.x);
					pivot.y = Math.max(pivot.y, pf.x);
					last2 = previousItem(last2); 
				}
			}
		}
		
		// draw the beam(s) and the bracket
		item = getFirstItem();
		Note first = item;
		Node last = getLastItem();
		
		if (item != null)
		{
			p3 = item.getFraction();
			m4 = item.getWhole();

			m2 = 16;
			// Counts only sounding notes, so exponents do not move the cursor position.
			int seq = 0;  // cursor
			while (item != null)
			{
				pf = item.getPoint();
				if (item.getSoundingPitch() < 0)  // shade the exponent  ----------------------------------------------------
				{
					if (p3 == 1)
						cp.drawExponent(pf.x, pf.y - 4, p3, m4, color);
					else
						cp.drawExponent(pf.x, pf.y, p3, m4, color);
				}
				else  // shade the tone ---------------------------------------------------------------
				{
					if (topDown && p3 > 2)
						pf.x++;
					if (p3 < 2)
						m2 = 19;
					m1 = item.getSoundingPitch() % 12;
					n = pf.x - (m2-xSNAP) / 2;
					for (m = -48; m >= pf.y; m -= 8)
						cp.drawSegment(n, n + m2, m, 1, 0xff000000);
					for (m = 0; m <= pf.y; m += 8)
						cp.drawSegment(n, n + m2, m, 1, 0xff000000);
					if (highlighted && cursor == seq)
						color = 0xff0000bf;
					else
						color = 0xff000000;
					
					seq++;
					
					cp.drawSymbols(pf.x, pf.y, p3, m4, pivot, m1, item.getAccidental(), item.isShown(), item.getDots(), color);
				}
				item = nextItem(item);
			}
		
			if (first.getSoundingPitch() < 0)
				return;
			
			// The loop may have left color black, so the marks, line, glyph and title take their
			// colour from highlighted again.
			if (highlighted)
				color = 0xff0000bf;
			else
				color = 0xff000000;
			n = getX();
			// Unlike the two-argument draw, this branch does not return, so the title below is
			// still drawn for fractions below 2.
			if (p3 < 2)
			{
				m = first.getY();
				if (p3 == 0)
					cp.drawCharAt(n + 4, m-8, marks, color);
				else if (p3 == 1)
					cp.drawCharAt(n + 2, m-8, marks, color);
			}
			else
			{
				m1 = 0;
				if (marks > 2)
					m1 = marks * 8 / 2;
				
				m2 = rowSpacing;
				if (!tight)
					m2--;
			
				if (topDown)
				{
					m = first.getY();
					cp.drawCharAt(n + 5, m-8, marks, color);
					if (inverted)
						cp.drawLine(n + xSNAP, last.getY(), m - m2, 1.0f, color);
					else
					{
						cp.drawLine(n + xSNAP, last.getY(), m - (rowSpacing + m1), 1.0f, color);
						cp.drawGlyph(n + xSNAP, (m < 8 ? m : 4) - m1, p3, 0, color);
					}
				}
				else
				{
					m = last.getY();
					cp.drawCharAt(n - 5, m + 8 + (marks * 4 + (marks - 1) * 2), marks, color);
					if (inverted)
						cp.drawLine(n, first.getY(), m2 + m, 1.0f, color);
					else
					{
						cp.drawLine(n, first.getY(), m + (rowSpacing + m1), 1.0f, color);
						cp.drawGlyph(n, (m <= -56 ? -52 : m) + m1, p3, 1, color);
					}
				}
			}
			
			if (label != null  && label.length () > 0)
				cp.drawTitle(n, 48, label, color);
		}  // if (item != null)
	}

	/**
	 * Walks both note lists together; a note takes the source position only when the pitches at
	 * the same index match. Once the source runs out, the remaining notes keep their positions.
	 */
	public void copyPositionsFrom(BranchNode src)
	{
		x = src.x;
		y = src.y;
		
		Note tone = getFirstItem();
		Note srcTone = src.getFirstItem();
		while (tone != null)
		{
			if (tone != null && srcTone != null && tone.getPitch() == srcTone.getPitch())
				tone.setPosition(srcTone.getPoint());
			tone = nextItem(tone);
			srcTone = src.nextItem(srcTone);
		}
	}

	/**
	 * With voice set, copies of the source notes are appended after any notes already present. The
	 * values list ends empty unless detail is set. The children list, rowSpacing, style and
	 * position fields are not copied.
	 */
	public void copyFrom(BranchNode src, boolean voice, boolean detail)
	{
		depth = src.depth;
		start = src.start;
		inverted = src.inverted;
		tight = src.tight;
		topDown = src.topDown;
		span = src.span;
		label = src.label;
		marks = src.marks;
		kind = src.kind;
		mode = src.mode;
		cursor = src.cursor;
		if (voice)
		{
			Note tone = src.getFirstItem();
			while (tone != null)
			{
				Note copy = new Note(this);
				copy.copyFrom(tone);
				appendChild(copy);
				tone = src.nextItem(tone);
			}
		}
		
		expanded = src.expanded;
		pinned = src.pinned;
		
		values.clear();
		if (detail)
		{
			for (int i = 0; i < src.values.size(); i++)
				values.add(src.values.get(i).intValue());
		}
	}

	/**
	 * Only the first leaf receives the label, and the other leaves get an empty one, which draw
	 * skips.
	 */
	public void setLabel(String value)
	{
		label = value;
		for (int i = 0; i < children.size(); i++)
		{
			BranchNode leaf = children.get(i);
			if (i == 0)
				leaf.setLabel (value);
			else
				leaf.setLabel ("");
		}
	}

	public void setInverted(boolean value)
	{
		inverted = value;
		for (int i = 0; i < children.size(); i++)
			children.get(i).inverted = value;
	}

	public Note previousItem(Note item)
	{
		return (Note) findPrevById(item, 1);
	}
	
	public void setTopDown(boolean value)
	{
		topDown = value;
	}
	
	/**
	 * Compares the notes' sounding pitches from getValues, not the values list; two nodes without
	 * notes compare unequal because getValues returns null.
	 */
	public boolean hasSameValues(BranchNode other)
	{
		int[] dest = getValues ();
		int[] src = other.getValues ();
		if (dest == null || src == null || dest.length != src.length)
			return false;
		for (int i = 0; i < dest.length; i++)
			if (dest [i] != src [i])
				return false;
		return true;
	}

	/**
	 * With leaves, returns the first leaf hit. Otherwise y is made relative to this node, and a
	 * note matches inside x-10..x+19 and y-8..y+7, but only when the bar at index style has index
	 * ScoreEditor.rowIndex. The parent chain must be ScoreView, Part, then ScoreEditor, or the
	 * casts throw.
	 */
	public Node hitTest(int x, int y)
	{
		if (children.size() > 0)
		{
			Node obj = null;
			for (int i = 0; i < children.size(); i++)
			{
				obj = children.get(i).hitTest(x, y);
				if (obj != null)
					return obj;
			}
		}
		else
		{
			y = y - getPoint().y;
			Note item = getFirstItem();
			ScoreView pv = (ScoreView) getParent();
			Part pt = (Part) pv.getParent();
			ScoreEditor se = (ScoreEditor) pt.getParent();
			Timeline timeline = se.getTimeline();
			ChartStyle cs = timeline.getBar(style);
			
			while (item != null)
			{
				Point pf = item.getPoint();
				if (x >= pf.x - 10 && x < pf.x + 20)
				{
					if (y >= pf.y - 8 && y < pf.y + 8)
					{
						if (cs.index == ScoreEditor.rowIndex)
							return item;
					}
				}
				item = nextItem(item);
			}
		}
		return null;
	}

	public void setKindAndMode(int value, int edge)
	{
		kind = value;
		mode = edge;
	}

	/**
	 * @param k  index
	 */
	public void setValueAt(int k, int value)
	{
		// An out-of-range k is ignored.
		if (k >= 0 && k < getValueCount())
			values.set(k, value);
	}

	/**
	 * Notes with negative pitch are skipped; every other note gets its sounding pitch plus m, and
	 * then each leaf is shifted in the same way.
	 */
	public void shiftItems(int m, int ch)
	{
		Note item = getFirstItem();
		while (item != null)
		{
			if (item.getPitch() >= 0)
				item.setPitchData(item.getSoundingPitch() + m, true, ch);
			item = nextItem(item);
		}
		
		for (int i = 0; i < children.size(); i++)
			children.get(i).shiftItems(m, ch);
	}

	/**
	 * Clears leaves recursively and empties values; the notes stay.
	 */
	public void clearAll()
	{
		for (int i = 0; i < children.size(); i++)
			children.get(i).clearAll();
		children.clear();
		values.clear();
	}
	
	/**
	 * Collects the shown notes (from last to first in top-down layout, otherwise from first to
	 * last), resets their dots, then pairs position i with n-1-i. Each note not yet stamped raises
	 * weight by 1 and takes it; its partner gets that weight, or one more when their steps
	 * (octave*7 + degree) differ by less than 6. Returns 10 times the final weight. Example: three
	 * far-apart notes stamp 1, 1, 2 and return 20.
	 */
	public int computeRank()
	{
		int weight = 0;
		
		Note[] drawn = new Note [countItems()];
		
		Note item = null;
		int n = 0;

		if (topDown)
		{
			item = getLastItem();
			n = 0;
			while (item != null)
			{
				if (item.isShown())
				{
					drawn [n] = item;
					drawn [n].setDots(0);
					n++;
				}
				item = previousItem(item);
			}
		}
		else
		{
			item = getFirstItem();
			n = 0;
			while (item != null)
			{
				if (item.isShown())
				{
					drawn [n] = item;
					drawn [n].setDots(0);
					n++;
				}
				item = nextItem(item);
			}
		}
		
		if (n == 0)  return 0;
		
		
		// pair the items from both ends
		for (int i = 0; i < n/2 +1; i++)
		{
			item = drawn [i];
			if (item != null)
			{
				if (item.getDots() == 0)
				{
					weight += 1;
					item.setDots(weight);
					
					Note partner = drawn [n-1 - i];
					if (partner != null && item != partner)
					{
						int d = Math.abs(
								item.getOctave(item.getPitch()) * 7 + Note.pitchToDegree(item.getPitch())
								-
								(partner.getOctave(partner.getPitch()) * 7 + Note.pitchToDegree(partner.getPitch())));
						if (d < 6)
							weight += 1;
						partner.setDots(weight);
					}
				}
			}
			else break;
		}
		return 10 * weight;
	}

	public void addValue(int m)
	{
		values.add(m);
	}

	/**
	 * With leaves, only the leaves' ranges are checked, not this node's; returns null when no
	 * range contains begin.
	 */
	public BranchNode findNode(int begin)
	{
		if (children.size() == 0)
		{
			if (containsIndex(begin))
				return this;
		}
		else
		{
			BranchNode leaf;
			for (int i = 0; i < children.size(); i++)
			{
				leaf = children.get(i);
				if (leaf.containsIndex(begin))
					return leaf;
			}
		}
		return null;
	}

	public Note getFirstItem()
	{
		return (Note) findChildById(1);
	}

	/**
	 * An out-of-range k returns 0, which cannot be told apart from a stored 0.
	 */
	public int getValue(int k)
	{
		if (k >= 0 && k < values.size())
			return values.get(k);
		return 0;
	}

	/**
	 * Returns null rather than an empty array when there are no notes.
	 */
	public int[] getValues()
	{
		int[] dest = null;
		Note item = getFirstItem();
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		while (item != null)
		{
			list.add(item.getSoundingPitch());
			item = nextItem(item);
		}
		if (list.size () > 0) {
			dest = new int [list.size ()];
			for (int i = 0; i < list.size (); i++)
				dest [i] = list.get (i).intValue ();
		}
		return dest;
	}

	/**
	 * Falls back to Node.durationCode(span) when there are no notes.
	 */
	public int getItemWidth()
	{
		Note item = getFirstItem();
		if (item != null)
			return item.getDuration();
		return Node.durationCode(span);
	}

	public BranchNode getChild(int k)
	{
		if (k >= 0 && k < children.size())
			return children.get(k);
		return null;
	}

	public int getItemSpacing()
	{
		Note item = getFirstItem();
		if (item != null)
			return Node.durationTicks(item.getDuration());
		return span;
	}
	
	/**
	 * An out-of-range index clears the whole list instead of removing one entry.
	 */
	public void removeValueAt(int m)
	{
		if (m >= 0 && m < getValueCount())
			values.remove(m);
		else values.clear();
	}

	public BranchNode getLastLeaf()
	{
		if (children.size() > 0)
			return children.get(children.size() - 1);
		return this;
	}

	/**
	 * Removes only the first matching entry.
	 */
	public boolean removeValue(int value)
	{
		for (int i = 0; i < values.size(); i++)
		{
			if (values.get(i).intValue() == value)
			{
				values.remove(i);
				return true;
			}
		}
		return false;
	}

	public Note getLastItem()
	{
		return (Note) findLastChildById(1);
	}

	/**
	 * With kind set, span is value * k / kind using integer division, where k is 2 for kinds 1 and
	 * 2 or any unlisted kind, 3 for 4, 4 for 5 to 7, and 8 for 8 to 10. Example: kind 5 and value
	 * 480 give 384. The 480 threshold is checked on the unscaled value.
	 */
	public void setSpan(int value)
	{
		int k = 2;
		if (kind > 0)
		{
			switch (kind)
			{
			case 1: case 2:
				k = 2;
				break;
			case 4:
				k = 3;
				break;
			case 5: case 6: case 7:
				k = 4;
				break;
			case 8: case 9: case 10:
				k = 8;
				break;
			}
			span = value * k / kind;
		}
		else
			span = value;
		if (value >= 480)
		{
			inverted = false;
			expanded = false;
			pinned = false;
		}
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setItemsValue(int m)
	{
		Note item = getFirstItem();
		while (item != null)
		{
			item.setDuration(m);
			item = nextItem(item);
		}
	}
	
	public int getKind()
	{
		return kind;
	}
	
	public void setSpacing(int value)
	{
		rowSpacing = value;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Always discards existing leaves first and does nothing more when kind is set.
	 * Node.splitDuration fills parallel lists of duration values and tick lengths from span. With
	 * several pieces, each becomes a leaf that shares this node's parent, copies its fields and
	 * notes (but not values), and starts where the previous piece ended. A single piece only
	 * changes this node's note durations.
	 */
	public void layoutChildren(int marks)
	{
		clearChildren();
		if (hasKind() == false)
		{
			ArrayList<Integer> durLengthList = new ArrayList<Integer>();
			durLengthList.add(span);
			ArrayList<Integer> durValueList = new ArrayList<Integer>();
			ArrayList<Integer> durTicksList = new ArrayList<Integer>();
	
			for (int k = 0; k < durLengthList.size(); k++)
				Node.splitDuration(durValueList, durTicksList, durLengthList.get(k).intValue());
			
			if (durValueList.size() > 1)
			{
				BranchNode leaf;
				int n = start;
				for (int j = 0; j < durValueList.size (); j++)
				{
					leaf = new BranchNode(getParent());
					ScoreView pv = (ScoreView) leaf.getParent();
					
					children.add(leaf);
					leaf.copyFrom(this, true, false);
					if (j > 0)
						leaf.label = "";
					leaf.start = n;
					// Measure index of the leaf's start; for example, start 2400 with 1920 ticks
					// per measure gives 1.
					leaf.style = n / pv.ticksPerMeasure;
					leaf.setSpan(durTicksList.get(j).intValue());
					leaf.setItemsValue(durValueList.get(j).intValue());
					n += durTicksList.get(j).intValue();
				}
			}
			else
				setItemsValue(durValueList.get(0).intValue());
		}
	}

	public int getSpan()
	{
		return span;
	}
	
	/**
	 * Half-open range: start is included, start + span is not.
	 */
	public boolean containsIndex(int k)
	{
		int n = getSpan();
		return (k >= start && k < start + n);
	}
	
	public int getValueCount()
	{
		return values.size();
	}
	
	public int getChildCount()
	{
		return children.size();
	}
	
	public ArrayList<BranchNode> getChildren()
	{
		return children;
	}

	/**
	 * Expects at least one note whenever the first branch does not return. Returns 12 when the
	 * first note's pitch is negative and the node is not inverted, and 0 for fractions below 2.
	 */
	public int getSpacing()
	{
		if (startsUnset() && inverted == false)
			return 12;
		Note item = getFirstItem();
		int p = item.getFraction();
		if (p < 2)
			return 0;
		return rowSpacing;
	}

	/**
	 * Only the first and last notes count: x keeps the largest -y - 24 and y the largest y + 24,
	 * each at least 0. Example: first y -40 and last y 16 give (16, 40).
	 */
	public Point getBounds()
	{
		Point dest = new Point (0, 0);
		Note first = getFirstItem();
		if (first == null)
			return dest;
		Note last = getLastItem();
		Note item = first;
		int y;
		while (item != null)
		{
			y = item.getY();
			if (item == first || item == last)
			{
				dest.x = Math.max(dest.x, -y - 24);
				dest.y = Math.max(dest.y, +y + 24);
			}
			item = nextItem(item);
		}
		return dest;
	}

	public boolean isTopDown()
	{
		return topDown;
	}
}
