package app.chart;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * A beam over the notes starting from the start tick to the end tick, both included. span holds
 * the main beam's ends; each level is a shorter beam beside it for the shorter notes.
 */
public class Selection extends Node
{
    public int start = 0;
    public int end = 0;
    public Span span = new Span();
    private ArrayList<Span> levels = new ArrayList<Span>();

    public class Span
    {
        public Point from = new Point(0, 0);
        public Point to = new Point(0, 0);
    }

    public Selection(Node parent)
    {
        super(parent);
        setId(4);
    }

    // y at dx along a line from y1 to y2 that is width long.
    public static int interpolate(int y1, int y2, int width, int dx)
    {
        if (width == 0)
            return y1;
        return y1 + (y2 - y1) * dx / width;
    }

    public void setBounds(int x1, int y1, int x2, int y2)
    {
        span.from.set(x1, y1);
        span.to.set(x2, y2);
    }

    // y of the main beam at dx from its start.
    public int heightAt(int dx)
    {
        return interpolate(span.from.y, span.to.y, span.to.x - span.from.x, dx);
    }

    public void clearLevels()
    {
        levels.clear();
    }

    public void addLevel(int x1, int y1, int x2, int y2)
    {
        Span level = new Span();
        level.from.set(x1, y1);
        level.to.set(x2, y2);
        levels.add(level);
    }

    public Node hitTest(int x, int y)
    {
        if (x >= span.from.x && x <= span.to.x && Math.abs(y - heightAt(x - span.from.x)) <= 6)
            return this;
        return null;
    }

    public void draw(ChartPainter cp, ScoreEditor editor, boolean selected)
    {
        int color = selected ? 0xff0000bf : 0xff000000;
        cp.fillBand(span.from.x, span.from.y, span.to.x, span.to.y, 4, color);
        for (int i = 0; i < levels.size(); i++)
        {
            Span level = levels.get(i);
            cp.fillBand(level.from.x, level.from.y, level.to.x, level.to.y, 4, color);
        }
    }
}
