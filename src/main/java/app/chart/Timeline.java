package app.chart;

import java.util.ArrayList;

/**
 * Keeps ticks in ascending order with values1 and values2 at the same index, and groups them into
 * bars of barLength ticks each.
 */
public class Timeline extends ContainerNode
{
  ArrayList<ChartStyle> bars = new ArrayList();
  ArrayList<Integer> ticks = new ArrayList();
  ArrayList<Integer> values1 = new ArrayList();
  ArrayList<Integer> values2 = new ArrayList();
  protected int barLength = 0;

  public Timeline(Node paramNode)
  {
    super(paramNode);
    setId(13);
  }

  /**
   * Each bar is released before the list is emptied.
   */
  private void releaseBars()
  {
    for (int i = 0; ; i++)
    {
      if (i >= this.bars.size())
      {
        this.bars.clear();
        return;
      }
      ((ChartStyle)this.bars.get(i)).release();
    }
  }

  // Binary search for an exact tick; -1 when the tick is not present.
  private int findTickIndex(int paramInt)
  {
    int n = this.ticks.size();
    if (n == 0)
      return -1;
    int j = 0;
    int k = n - 1;
    if (((Integer)this.ticks.get(j)).intValue() == paramInt)
      return j;
    if (((Integer)this.ticks.get(k)).intValue() == paramInt)
      return k;
    // Both ends were checked above, so the loop only narrows until j and k are adjacent.
    while (j < k - 1)
    {
      int m = (j + k) / 2;
      int i2 = ((Integer)this.ticks.get(m)).intValue();
      if (i2 == paramInt)
        return m;
      if (i2 < paramInt)
        j = m;
      else
        k = m;
    }
    return -1;
  }

  /**
   * Inserts a tick in sorted position. A tick already present is not added twice; it keeps the
   * larger of its old and new values.
   */
  public void add(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = findTickIndex(paramInt1);
    if (i < 0)
    {
      if (this.ticks.size() > 0)
      {
        // The floor index is at or just before the insertion point, so the scan below takes only a
        // few steps.
        i = findFloorIndex(paramInt1);
        while (i < this.ticks.size())
        {
          if (paramInt1 < ((Integer)this.ticks.get(i)).intValue())
          {
            this.ticks.add(i, Integer.valueOf(paramInt1));
            this.values1.add(i, Integer.valueOf(paramInt2));
            this.values2.add(i, Integer.valueOf(paramInt3));
            return;
          }
          i++;
        }
      }
      // Reached when the list is empty or the tick is above every stored tick.
      this.ticks.add(Integer.valueOf(paramInt1));
      this.values1.add(Integer.valueOf(paramInt2));
      this.values2.add(Integer.valueOf(paramInt3));
      return;
    }
    this.values1.set(i, Integer.valueOf(Math.max(((Integer)this.values1.get(i)).intValue(), paramInt2)));
    this.values2.set(i, Integer.valueOf(Math.max(((Integer)this.values2.get(i)).intValue(), paramInt3)));
  }

  /**
   * barLength must be set to a nonzero value first, or the division throws. Example: with
   * barLength 480, tick 1000 goes to bar 2 at offset 40.
   */
  public void rebuildBars()
  {
    releaseBars();
    ChartStyle localChartStyle = null;
    int i = -1;
    for (int k = 0; k < this.ticks.size(); k++)
    {
      int m = ((Integer)this.ticks.get(k)).intValue();
      int n = m / this.barLength;
      int i1 = m % this.barLength;
      int j;
      if (i != n)
      {
        // Closes the previous bar with a tick at its full length.
        if (localChartStyle != null)
          localChartStyle.addTick(this.barLength, 0, 0);
        // Creates one bar per index up to n, including empty ones for skipped bars, so bars.get(b)
        // always holds bar b.
        for (j = i; ; j++)
        {
          if (j >= n)
          {
            i = j;
            break;
          }
          localChartStyle = new ChartStyle(this);
          this.bars.add(localChartStyle);
        }
      }
      localChartStyle.addTick(i1, ((Integer)this.values1.get(k)).intValue(), ((Integer)this.values2.get(k)).intValue());
    }
  }

  public ChartStyle getBar(int paramInt)
  {
    if ((paramInt >= 0) && (paramInt < getBarCount()))
      return (ChartStyle)this.bars.get(paramInt);
    return null;
  }

  public void clear()
  {
    this.ticks.clear();
    this.values1.clear();
    this.values2.clear();
    releaseBars();
  }

  public int getBarCount()
  {
    return this.bars.size();
  }

  // Index of the exact tick, or of the closest tick below it; -1 when there are no ticks.
  public int findFloorIndex(int paramInt)
  {
    int j = this.ticks.size();
    if (j > 0)
    {
      int i = 0;
      int k = j - 1;
      // A value at or below the first tick returns 0, not -1.
      if (paramInt <= ((Integer)this.ticks.get(0)).intValue())
        return 0;
      if (paramInt >= ((Integer)this.ticks.get(k)).intValue())
        return k;
      while (i < k - 1)
      {
        int m = (i + k) / 2;
        int n = ((Integer)this.ticks.get(m)).intValue();
        if (n == paramInt)
          return m;
        if (n < paramInt)
          i = m;
        else
          k = m;
      }
      return i;
    }
    return -1;
  }

  /**
   * Gives 0 when no ticks are stored.
   */
  public int getLastTick()
  {
    int i = this.ticks.size();
    if (i > 0)
      i = ((Integer)this.ticks.get(i - 1)).intValue();
    else
      i = 0;
    return i;
  }

  /**
   * Negative input gives the first tick of the first bar; a bar index past the end gives the end
   * of the last bar.
   */
  public int getPosition(int paramInt)
  {
    int i = 0;
    int j;
    int k;
    if (paramInt < 0)
    {
      if (this.bars.size() <= 0)
        return 0;
      ChartStyle localChartStyle2 = (ChartStyle)this.bars.get(0);
      j = localChartStyle2.getStartX();
      k = localChartStyle2.getTickPosition(0);
      return j + k;
    }
    int m = paramInt / this.barLength;
    int n = paramInt % this.barLength;
    if ((m >= 0) && (m < this.bars.size()))
    {
      ChartStyle localChartStyle1 = (ChartStyle)this.bars.get(m);
      j = localChartStyle1.getStartX();
      k = localChartStyle1.getTickPosition(n);
      return j + k;
    }
    if ((m >= this.bars.size()) && (this.bars.size() > 0))
    {
      ArrayList localArrayList = this.bars;
      ChartStyle localChartStyle3 = (ChartStyle)localArrayList.get(-1 + localArrayList.size());
      j = localChartStyle3.getStartX();
      k = localChartStyle3.getWidth();
      return j + k;
    }
    return i;
  }

  public int getEndPosition(int paramInt)
  {
    int i = 0;
    int j = paramInt / this.barLength;
    int k = paramInt % this.barLength;
    if ((j >= 0) && (j < this.bars.size()))
    {
      ChartStyle localChartStyle1 = (ChartStyle)this.bars.get(j);
      i = localChartStyle1.getStartX() + localChartStyle1.getTickEndPosition(k);
    }
    while ((j < this.bars.size()) || (this.bars.size() <= 0))
      return i;
    ArrayList localArrayList = this.bars;
    ChartStyle localChartStyle2 = (ChartStyle)localArrayList.get(-1 + localArrayList.size());
    return localChartStyle2.getStartX() + localChartStyle2.getTickEndPosition(this.barLength);
  }

  /**
   * Out-of-range indices are clamped to the first or last tick; gives 0 when there are no ticks.
   */
  public int getTickAt(int paramInt)
  {
    int j = this.ticks.size();
    if (j == 0)
      return 0;
    if (paramInt < 0)
      return ((Integer)this.ticks.get(0)).intValue();
    if (paramInt >= j)
      return ((Integer)this.ticks.get(j - 1)).intValue();
    return ((Integer)this.ticks.get(paramInt)).intValue();
  }

  public void setBarLength(int paramInt)
  {
    this.barLength = paramInt;
  }
}
