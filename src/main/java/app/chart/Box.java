/*
 * Represents a bracket on the chart as a rectangle in Bounds, a tick span, a number and a
 * visibility flag, all public and set by callers. setBounds overwrites the corner points in place.
 * draw passes every field to ChartPainter.drawBracket, with the colour chosen by selection. The
 * corner getters return new Point copies, so callers cannot move the stored corners.
 */
package app.chart;

import android.graphics.Color;
import android.graphics.Point;

public class Box extends Node
{
  public Bounds bounds = new Bounds(0, 0, 0, 0);
  public int startTick = 0;
  public int number = 0;
  public int endTick = 0;
  public boolean visible = true;

  public Box(Node parent)
  {
    super(parent);
    // Id 15 is the value that the id searches in Node and ContainerNode match for boxes.
    setId(15);
  }

  public void setBounds(int left, int top, int right, int bottom)
  {
    this.bounds.topLeft.x = left;
    this.bounds.topLeft.y = top;
    this.bounds.bottomRight.x = right;
    this.bounds.bottomRight.y = bottom;
  }

  public void draw(ChartPainter painter, ScoreEditor editor, boolean selected)
  {
    // selected picks the highlight colour.
    int color = selected ? -16777025 : Color.BLACK;
    boolean single = false;
    // The bracket is drawn as spanning a single note when startTick matches endTick.
    if (this.startTick == this.endTick)
      single = true;
    painter.drawBracket(this.bounds.topLeft.x, this.bounds.topLeft.y, this.bounds.bottomRight.x, this.bounds.bottomRight.y, this.number, this.visible, single, color);
  }

  public Point getBottomRight()
  {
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

    public Bounds(int left, int top, int right, int bottom)
    {
      this.topLeft = new Point(left, top);
      this.bottomRight = new Point(right, bottom);
    }
  }
}
