/*
 * Collects note ticks, keeping the widest accidental and dot widths seen at each. rebuildBars
 * splits them into ChartStyle bars, and the position methods turn a tick into its bar's start plus
 * an offset. setBarLength must set a non-zero length first, since those methods divide by it.
 * Added ticks show in bars only after rebuildBars runs again.
 */
package app.chart;

import java.util.ArrayList;

/**
 * Keeps ticks in ascending order with accidentalWidths and dotWidths at the same index, and groups them into
 * bars of barLength ticks each.
 */
public class Timeline extends ContainerNode
{
  ArrayList<ChartStyle> bars = new ArrayList();
  ArrayList<Integer> ticks = new ArrayList();
  ArrayList<Integer> accidentalWidths = new ArrayList();
  ArrayList<Integer> dotWidths = new ArrayList();
  protected int barLength = 0;

  public Timeline(Node parent)
  {
    super(parent);
    setId(13);
  }

  private void releaseBars()
  {
    for (int i = 0; ; i++)
    {
      if (i >= this.bars.size())
      {
        this.bars.clear();
        return;
      }
      this.bars.get(i).release();
    }
  }

  // Binary search for an exact tick; -1 when the tick is not present.
  private int findTickIndex(int tick)
  {
    int n = this.ticks.size();
    if (n == 0)
      return -1;
    int j = 0;
    int k = n - 1;
    // Both ends are checked first because the loop keeps j < k - 1 and never tests them. With
    // ticks 0, 480, 960, a search for 480 hits the middle at once.
    if (this.ticks.get(j) == tick)
      return j;
    if (this.ticks.get(k) == tick)
      return k;
    while (j < k - 1)
    {
      int m = (j + k) / 2;
      int midTick = this.ticks.get(m);
      if (midTick == tick)
        return m;
      if (midTick < tick)
        j = m;
      else
        k = m;
    }
    return -1;
  }

  public void add(int tick, int accidentalWidth, int dotWidth)
  {
    int i = findTickIndex(tick);
    if (i < 0)
    {
      if (this.ticks.size() > 0)
      {
        // Insertion starts at the floor index and moves up to the first larger tick. With ticks 0,
        // 960, adding 480 starts at 0 and inserts at 1; a tick larger than all is appended below.
        i = findFloorIndex(tick);
        while (i < this.ticks.size())
        {
          if (tick < this.ticks.get(i))
          {
            this.ticks.add(i, tick);
            this.accidentalWidths.add(i, accidentalWidth);
            this.dotWidths.add(i, dotWidth);
            return;
          }
          i++;
        }
      }
      this.ticks.add(tick);
      this.accidentalWidths.add(accidentalWidth);
      this.dotWidths.add(dotWidth);
      return;
    }
    // A repeated tick keeps one entry with the larger of each width.
    this.accidentalWidths.set(i, Math.max(this.accidentalWidths.get(i), accidentalWidth));
    this.dotWidths.set(i, Math.max(this.dotWidths.get(i), dotWidth));
  }

  public void rebuildBars()
  {
    releaseBars();
    ChartStyle bar = null;
    int i = -1;
    for (int k = 0; k < this.ticks.size(); k++)
    {
      int tick = this.ticks.get(k);
      int n = tick / this.barLength;
      int tickInBar = tick % this.barLength;
      int j;
      if (i != n)
      {
        // Moving to a new bar first adds a tick at barLength to the previous one.
        if (bar != null)
          bar.addTick(this.barLength, 0, 0);
        // Bars are created for every index after the last one up to n, so skipped bars get empty
        // entries and bar ends up as bar n. Going from bar 0 to bar 2 adds two bars.
        for (j = i; ; j++)
        {
          if (j >= n)
          {
            i = j;
            break;
          }
          bar = new ChartStyle(this);
          this.bars.add(bar);
        }
      }
      bar.addTick(tickInBar, this.accidentalWidths.get(k), this.dotWidths.get(k));
    }
  }

  public ChartStyle getBar(int index)
  {
    if ((index >= 0) && (index < getBarCount()))
      return this.bars.get(index);
    return null;
  }

  public void clear()
  {
    this.ticks.clear();
    this.accidentalWidths.clear();
    this.dotWidths.clear();
    releaseBars();
  }

  public int getBarCount()
  {
    return this.bars.size();
  }

  // Index of the exact tick, or of the closest tick below it; -1 when there are no ticks.
  public int findFloorIndex(int tick)
  {
    int j = this.ticks.size();
    if (j > 0)
    {
      int i = 0;
      int k = j - 1;
      // Ticks below the first give 0 and ticks above the last give the last index; with ticks 0,
      // 960, tick 500 gives 0.
      if (tick <= this.ticks.get(0))
        return 0;
      if (tick >= this.ticks.get(k))
        return k;
      while (i < k - 1)
      {
        int m = (i + k) / 2;
        int midTick = this.ticks.get(m);
        if (midTick == tick)
          return m;
        if (midTick < tick)
          i = m;
        else
          k = m;
      }
      return i;
    }
    return -1;
  }

  public int getLastTick()
  {
    int i = this.ticks.size();
    if (i > 0)
      i = this.ticks.get(i - 1);
    else
      i = 0;
    return i;
  }

  public int getPosition(int tick)
  {
    int i = 0;
    int j;
    int k;
    // A negative tick maps to tick 0 of the first bar, or to 0 when there are no bars.
    if (tick < 0)
    {
      if (this.bars.size() <= 0)
        return 0;
      ChartStyle firstBar = this.bars.get(0);
      j = firstBar.getStartX();
      k = firstBar.getTickPosition(0);
      return j + k;
    }
    int barIndex = tick / this.barLength;
    int tickInBar = tick % this.barLength;
    if ((barIndex >= 0) && (barIndex < this.bars.size()))
    {
      ChartStyle bar = this.bars.get(barIndex);
      j = bar.getStartX();
      k = bar.getTickPosition(tickInBar);
      return j + k;
    }
    // Ticks past the last bar clamp to its right edge.
    if ((barIndex >= this.bars.size()) && (this.bars.size() > 0))
    {
      ChartStyle lastBar = this.bars.get(-1 + this.bars.size());
      j = lastBar.getStartX();
      k = lastBar.getWidth();
      return j + k;
    }
    return i;
  }

  public int getEndPosition(int tick)
  {
    int i = 0;
    int barIndex = tick / this.barLength;
    int tickInBar = tick % this.barLength;
    if ((barIndex >= 0) && (barIndex < this.bars.size()))
    {
      ChartStyle bar = this.bars.get(barIndex);
      i = bar.getStartX() + bar.getTickEndPosition(tickInBar);
    }
    // This returns i at once whenever barIndex is below the bar count or there are no bars. Only
    // ticks past the last bar go on to that bar's end position at barLength.
    while ((barIndex < this.bars.size()) || (this.bars.size() <= 0))
      return i;
    ChartStyle lastBar = this.bars.get(-1 + this.bars.size());
    return lastBar.getStartX() + lastBar.getTickEndPosition(this.barLength);
  }

  public int getTickAt(int index)
  {
    int j = this.ticks.size();
    // Out-of-range indexes clamp to the first or last tick; no ticks gives 0.
    if (j == 0)
      return 0;
    if (index < 0)
      return this.ticks.get(0);
    if (index >= j)
      return this.ticks.get(j - 1);
    return this.ticks.get(index);
  }

  public void setBarLength(int barLength)
  {
    this.barLength = barLength;
  }
}
