/*
 * Base node for the chart tree, holding an id, a parent, sibling links and an x, y position. Its
 * static helpers convert between tick lengths and duration codes written as dots * 1000 + value.
 * Value 0 stands for 3840 ticks and any other value for 1920 / value.
 */
package app.chart;

import android.graphics.Point;

import java.util.ArrayList;

public class Node
{
  private int id = 0;
  private Node next;
  private Node parent;
  private Node prev;
  protected int x;
  protected int y;

  public Node()
  {
    this.next = null;
    this.parent = null;
    this.prev = null;
    this.x = 0;
    this.y = 0;
  }

  public Node(Node parent)
  {
    this.parent = parent;
    this.prev = null;
    this.next = null;
    this.x = 0;
    this.y = 0;
  }

  public static int addDurationSpan(ArrayList<Integer> codes, ArrayList<Integer> lengths, int ticks)
  {
    // Below 16 ticks the code 128 is emitted. Otherwise i doubles as j halves from 3840 until
    // ticks reach j: 960 ticks stop at j = 960 with i = 4, giving code 2. Exactly one code is
    // added, so the result is always 1.
    int i = 1;
    if (ticks <= 15)
    {
      codes.add(128);
      if (lengths != null)
        lengths.add(ticks);
    }
    else
    {
      for (int j = 3840; ticks < j; j >>= 1)
        i <<= 1;
      codes.add(i >> 1);
      if (lengths != null)
        lengths.add(ticks);
    }
    return 1;
  }

  // Splits a tick length into codes of dots * 1000 + note value, recursing on what cannot be dotted.
  public static int splitDuration(ArrayList<Integer> codes, ArrayList<Integer> lengths, int ticks)
  {
    if (ticks <= 60)
    {
      codes.add(32);
      if (lengths != null)
        lengths.add(ticks);
      return 1;
    }
    // j halves from 3840 until it is no larger than ticks while k doubles, so k >> 1 is the value
    // of the largest undotted length that fits. For example, 1200 ticks stop at j = 960, value 2.
    int j = 3840;
    int k = 1;
    for (; ticks < j; j >>= 1)
      k <<= 1;
    if (j == ticks)
    {
      codes.add(k >> 1);
      if (lengths != null)
        lengths.add(ticks);
      return 1;
    }
    int remaining = ticks;
    int dots = 0;
    // Each pass removes the current length and halves it, taking up to two dots while the halves
    // still fit. 1440 ends exactly as 960 + 480, giving code 1002. 1200 emits code 2 for 960 and
    // recurses on the 240 left, which gives code 8, so the call returns 2.
    while (j > 15)
    {
      remaining -= j;
      j >>= 1;
      if ((j <= remaining) && (dots < 2))
      {
        dots++;
        if (j == remaining)
        {
          codes.add(1000 * dots + (k >> 1));
          if (lengths != null)
            lengths.add(ticks);
          return 1;
        }
        continue;
      }
      codes.add(1000 * dots + (k >> 1));
      if (lengths != null)
        lengths.add(ticks - remaining);
      return splitDuration(codes, lengths, remaining) + 1;
    }
    return 0;
  }

  public static int durationCode(int ticks)
  {
    if (ticks <= 0)
      return 128;
    int j = 3840;
    int k = 1;
    for (; ticks < j; j >>= 1)
      k <<= 1;
    int value = k >> 1;
    if (j == ticks)
      return value;
    // Unlike splitDuration, dots are not capped at two and no remainder is split off. Dots are
    // counted until the half equals what is left or j drops to 15.
    int dots = 0;
    while (j > 15)
    {
      ticks -= j;
      j >>= 1;
      dots++;
      if (j == ticks)
        break;
    }
    return 1000 * dots + value;
  }

  // Converts a code of dots * 1000 + note value into ticks.
  public static int durationTicks(int code)
  {
    int i = 0;
    int value = code % 1000;
    int dots = code / 1000;
    // Dots are ignored for values above 64 and for a doubly dotted 64. For example, 2002 gives 960
    // + 480 + 240 = 1680 ticks.
    if ((value == 64) && (dots == 2))
      dots = 0;
    if (value > 64)
      dots = 0;
    int ticks;
    if (value == 0)
      ticks = 3840;
    else
      ticks = 1920 / value;
    int addition = ticks;
    for (; i < dots; i++)
    {
      addition /= 2;
      ticks += addition;
    }
    return ticks;
  }

  public Point getPoint()
  {
    Point point = new Point();
    point.x = getX();
    point.y = getY();
    return point;
  }

  public Node findById(int id)
  {
    for (Node node = getNext(); node != null; node = node.getNext())
    {
      if (node.getId() == id)
        return node;
    }
    return null;
  }

  public void setPosition(int x, int y)
  {
    setX(x);
    setY(y);
  }

  public void setPosition(Point point)
  {
    setPosition(point.x, point.y);
  }

  public void setNext(Node next)
  {
    // A link to the node itself is stored as null, so walks along next or prev cannot loop on it.
    if (next == this)
      this.next = null;
    else
      this.next = next;
  }

  public int getX()
  {
    return this.x;
  }

  public Node findAncestorById(int id)
  {
    if (this.id == id)
      return this;
    if (this.parent == null)
      return null;
    return this.parent.findAncestorById(id);
  }

  public void setPrev(Node prev)
  {
    if (prev == this)
      this.prev = null;
    else
      this.prev = prev;
  }

  public int getY()
  {
    return this.y;
  }

  public void setX(int x)
  {
    this.x = x;
  }

  public void setParent(Node parent)
  {
    this.parent = parent;
  }

  public Node getNext()
  {
    return this.next;
  }

  public void setY(int y)
  {
    this.y = y;
  }

  public int getId()
  {
    return this.id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public Node getPrev()
  {
    return this.prev;
  }

  public Node getParent()
  {
    return this.parent;
  }
}
