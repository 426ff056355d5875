package app.chart;

import android.graphics.Point;

public class Box extends Node
{
  public Bounds bounds = new Bounds(0, 0, 0, 0);
  public int index = 0;
  public int lineWidth = 0;
  public int selectedIndex = 0;
  public boolean visible = true;

  public Box(Node paramNode)
  {
    super(paramNode);
    setId(15);
  }

  /**
   * Arguments are left, top, right, bottom.
   */
  public void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    Bounds localBounds1 = this.bounds;
    localBounds1.topLeft.x = paramInt1;
    localBounds1.topLeft.y = paramInt2;
    Bounds localBounds2 = this.bounds;
    localBounds2.bottomRight.x = paramInt3;
    localBounds2.bottomRight.y = paramInt4;
  }

  public void draw(ChartPainter paramChartPainter, ScoreEditor paramScoreEditor, boolean paramBoolean)
  {
    // paramBoolean picks the highlight colour.
    int j = paramBoolean ? -16777025 : -16777216;
    boolean bool = false;
    // The box is drawn as selected when index matches selectedIndex.
    if (this.index == this.selectedIndex)
      bool = true;
    Bounds localBounds = this.bounds;
    paramChartPainter.drawBracket(localBounds.topLeft.x, localBounds.topLeft.y, localBounds.bottomRight.x, localBounds.bottomRight.y, this.lineWidth, this.visible, bool, j);
  }

  public Point getBottomRight()
  {
    // Returns a copy, so changing it does not move the box.
    return new Point(this.bounds.bottomRight);
  }

  public Point getTopLeft()
  {
    return new Point(this.bounds.topLeft);
  }

  private class Bounds
  {
    public Point bottomRight;
    public Point topLeft;

    public Bounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
      this.topLeft = new Point(paramInt1, paramInt2);
      this.bottomRight = new Point(paramInt3, paramInt4);
    }
  }
}
