package app.chart;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * A tie between the notes starting at the start and end ticks, drawn as one curve from startPoint
 * to endPoint, or as its segments (one tie per chord note) when it has any.
 */
public class Glissando extends Node
{
    public int start = 0;
    public int end = 0;
    // A tie between the pieces of one split note rather than between two notes.
    public boolean beamSegment = false;
    // Curves upward, above the notes.
    public boolean inverted = false;
    public boolean pending = false;
    public boolean hidden = false;
    public Point startPoint = new Point(0, 0);
    public Point endPoint = new Point(0, 0);
    private ArrayList<Glissando> segments = new ArrayList<Glissando>();

    public Glissando(Node parent)
    {
        super(parent);
        setId(5);
    }

    public void setPoints(int x1, int y1, int x2, int y2, boolean inverted)
    {
        startPoint.set(x1, y1);
        endPoint.set(x2, y2);
        this.inverted = inverted;
    }

    // Copies ticks, flags and points; segments stay with the source.
    public void copyFrom(Glissando src)
    {
        start = src.start;
        end = src.end;
        beamSegment = src.beamSegment;
        pending = src.pending;
        hidden = src.hidden;
        setPoints(src.startPoint.x, src.startPoint.y, src.endPoint.x, src.endPoint.y, src.inverted);
    }

    public void addSegment(Glissando segment)
    {
        segments.add(segment);
    }

    public int countSegments()
    {
        return segments.size();
    }

    public Glissando getSegment(int index)
    {
        return segments.get(index);
    }

    public void release()
    {
        segments.clear();
    }

    public Node hitTest(int x, int y)
    {
        for (int i = 0; i < segments.size(); i++)
        {
            if (segments.get(i).hitTest(x, y) != null)
                return this;
        }
        int top = Math.min(startPoint.y, endPoint.y) - 8;
        int bottom = Math.max(startPoint.y, endPoint.y) + 8;
        if (x >= startPoint.x && x <= endPoint.x && y >= top && y <= bottom)
            return this;
        return null;
    }

    public void draw(ChartPainter cp, ScoreEditor editor, boolean selected)
    {
        int color = selected ? 0xff0000bf : 0xff000000;
        if (segments.size() > 0)
        {
            for (int i = 0; i < segments.size(); i++)
                segments.get(i).draw(cp, editor, selected);
            return;
        }
        // The control points pull a quarter of the way in and 6 units up (inverted) or down.
        int dx = (endPoint.x - startPoint.x) / 4;
        int dy = inverted ? -6 : 6;
        cp.drawCurve(startPoint, new Point(dx, dy), endPoint, new Point(-dx, dy), 2, color);
    }
}
