/*
 * Range node (id 16); isEmpty is true unless both bounds are non-negative and start is below end.
 */
package app.chart;

public class Range extends Node
{
  public int count = 0;
  public int start = -1;
  public int end = -1;

  public Range(Node parent)
  {
    super(parent);
    setId(16);
  }

  public boolean isEmpty()
  {
    if ((this.start >= 0) && (this.end >= 0) && (this.start < this.end))
      return false;
    return true;
  }
}
