package app.chart;

import java.util.ArrayList;

/**
 * One bar of the Timeline. It keeps the ticks inside the bar where notes start, each with the room
 * its accidentals and dots need, closed by a tick at the bar's length, and lays them out from its
 * x: a tick's slot is that room plus a width that grows with the log of the ticks to the next
 * tick (49 units for a quarter note, 72 for a whole). A bar stretched past its natural width
 * spreads its slots in proportion.
 */
public class ChartStyle extends Node
{
    // The row the bar sits on.
    public int index = 0;
    // Whether the bar starts its row and shows the clef and key there.
    public boolean showLabel = false;
    private ArrayList<Integer> ticks = new ArrayList<Integer>();
    private ArrayList<Integer> rooms = new ArrayList<Integer>();
    private int leftInset = 10;
    private int rightMargin = 12;
    private int width = -1;

    public ChartStyle(Node parent)
    {
        super(parent);
    }

    public void release()
    {
        ticks.clear();
        rooms.clear();
        width = -1;
    }

    // Ticks come in ascending order; accidentalWidth is the room the accidentals at the tick need, dotWidth
    // that of their dots.
    public void addTick(int tickInBar, int accidentalWidth, int dotWidth)
    {
        ticks.add(tickInBar);
        rooms.add(accidentalWidth + dotWidth);
    }

    private int barLength()
    {
        return ((Timeline) getParent()).barLength;
    }

    private static int spacing(int ticks)
    {
        return (int) (12 * Math.log(ticks / 30.0 + 1) / Math.log(2));
    }

    // Unscaled offset of a tick from the first slot, or of the end of its slot.
    private int offsetOf(int tick, boolean slotEnd)
    {
        int x = 0;
        int n = ticks.size();
        if (n == 0)
            return slotEnd ? spacing(barLength()) : 0;
        for (int i = 0; i < n; i++)
        {
            int t = ticks.get(i);
            int next = i + 1 < n ? ticks.get(i + 1) : Math.max(t, barLength());
            int room = rooms.get(i) + spacing(next - t);
            if (tick < t)
                return x;
            if (tick < next || i == n - 1)
            {
                if (slotEnd)
                    return x + room;
                return next > t ? x + room * (Math.min(tick, next) - t) / (next - t) : x;
            }
            x += room;
        }
        return x;
    }

    private int scaled(int offset)
    {
        int natural = offsetOf(Integer.MAX_VALUE, true);
        int content = getWidth() - leftInset - rightMargin;
        return natural > 0 ? offset * content / natural : offset;
    }

    public int getStartX()
    {
        return getX();
    }

    // x offset inside the bar of a tick counted from the bar's start.
    public int getTickPosition(int tick)
    {
        return leftInset + scaled(offsetOf(tick, false));
    }

    // x offset inside the bar where the slot holding the tick ends.
    public int getTickEndPosition(int tick)
    {
        return leftInset + scaled(offsetOf(tick, true));
    }

    public int computeWidth()
    {
        return leftInset + offsetOf(Integer.MAX_VALUE, true) + rightMargin;
    }

    public int getWidth()
    {
        return width >= 0 ? width : computeWidth();
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setDisplay(int leftInset, int rightMargin)
    {
        this.leftInset = leftInset;
        this.rightMargin = rightMargin;
    }

    public int getLeftInset()
    {
        return leftInset;
    }

    // x offset inside the bar where its right margin begins.
    public int getRightInset()
    {
        return getWidth() - rightMargin;
    }
}
