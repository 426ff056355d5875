package app.chart;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Tree node linked to its parent and to its previous and next siblings; id tells the node type.
 */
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

  public Node(Node paramNode)
  {
    this.parent = paramNode;
    this.prev = null;
    this.next = null;
    this.x = 0;
    this.y = 0;
  }

  /**
   * Input of 15 or less records code 128. Larger input halves from 3840 to pick a note value, so
   * 960 records 2. Always returns 1.
   */
  public static int addDurationSpan(ArrayList<Integer> paramArrayList1, ArrayList<Integer> paramArrayList2, int paramInt)
  {
    int i = 1;
    if (paramInt <= 15)
    {
      paramArrayList1.add(Integer.valueOf(128));
      if (paramArrayList2 != null)
        paramArrayList2.add(Integer.valueOf(paramInt));
    }
    else
    {
      for (int j = 3840; paramInt < j; j >>= 1)
        i <<= 1;
      paramArrayList1.add(Integer.valueOf(i >> 1));
      if (paramArrayList2 != null)
        paramArrayList2.add(Integer.valueOf(paramInt));
    }
    return 1;
  }

  // Splits a tick length into codes of dots * 1000 + note value, recursing on what cannot be dotted.
  public static int splitDuration(ArrayList<Integer> paramArrayList1, ArrayList<Integer> paramArrayList2, int paramInt)
  {
    // 60 ticks or less becomes a single code 32.
    if (paramInt <= 60)
    {
      paramArrayList1.add(Integer.valueOf(32));
      if (paramArrayList2 != null)
        paramArrayList2.add(Integer.valueOf(paramInt));
      return 1;
    }
    int j = 3840;
    int k = 1;
    for (; paramInt < j; j >>= 1)
      k <<= 1;
    if (j == paramInt)
    {
      paramArrayList1.add(Integer.valueOf(k >> 1));
      if (paramArrayList2 != null)
        paramArrayList2.add(Integer.valueOf(paramInt));
      return 1;
    }
    // Takes at most two dots. Example: 1440 gives 1002 (960 plus 480); 1200 gives 2 for 960 and
    // recurses on the remaining 240. Returns the number of codes added.
    int i1 = paramInt;
    int n = 0;
    while (j > 15)
    {
      i1 -= j;
      j >>= 1;
      if ((j <= i1) && (n < 2))
      {
        n++;
        if (j == i1)
        {
          paramArrayList1.add(Integer.valueOf(1000 * n + (k >> 1)));
          if (paramArrayList2 != null)
            paramArrayList2.add(Integer.valueOf(paramInt));
          return 1;
        }
        continue;
      }
      paramArrayList1.add(Integer.valueOf(1000 * n + (k >> 1)));
      if (paramArrayList2 != null)
        paramArrayList2.add(Integer.valueOf(paramInt - i1));
      return splitDuration(paramArrayList1, paramArrayList2, i1) + 1;
    }
    return 0;
  }

  public static int durationCode(int paramInt)
  {
    // Zero or negative input gives 128. Example: 1440 gives 1002.
    if (paramInt <= 0)
      return 128;
    int j = 3840;
    int k = 1;
    for (; paramInt < j; j >>= 1)
      k <<= 1;
    int i = k >> 1;
    if (j == paramInt)
      return i;
    int m = 0;
    while (j > 15)
    {
      paramInt -= j;
      j >>= 1;
      m++;
      if (j == paramInt)
        break;
    }
    return 1000 * m + i;
  }

  // Converts a code of dots * 1000 + note value into ticks.
  public static int durationTicks(int paramInt)
  {
    int i = 0;
    int j = paramInt % 1000;
    int k = paramInt / 1000;
    // Value 64 with two dots, and any value above 64, are read without dots.
    if ((j == 64) && (k == 2))
      k = 0;
    if (j > 64)
      k = 0;
    int m;
    // Value 0 means 3840 ticks. Each dot adds half the previous addition, so 1002 gives 1440 and
    // 2004 gives 840.
    if (j == 0)
      m = 3840;
    else
      m = 1920 / j;
    int n = m;
    for (; i < k; i++)
    {
      n /= 2;
      m += n;
    }
    return m;
  }

  public Point getPoint()
  {
    Point localPoint = new Point();
    localPoint.x = getX();
    localPoint.y = getY();
    return localPoint;
  }

  /**
   * Searches only the siblings after this node, not this node or its children.
   */
  public Node findById(int paramInt)
  {
    for (Node localNode = getNext(); localNode != null; localNode = localNode.getNext())
    {
      if (localNode.getId() == paramInt)
        return localNode;
    }
    return null;
  }

  public void setPosition(int paramInt1, int paramInt2)
  {
    setX(paramInt1);
    setY(paramInt2);
  }

  public void setPosition(Point paramPoint)
  {
    setPosition(paramPoint.x, paramPoint.y);
  }

  public void setNext(Node paramNode)
  {
    if (paramNode == this)
      this.next = null;
    else
      this.next = paramNode;
  }

  public int getX()
  {
    return this.x;
  }

  /**
   * Checks this node first, then each parent up the chain; null when none matches.
   */
  public Node findAncestorById(int paramInt)
  {
    if (this.id == paramInt)
      return this;
    Node localNode = this.parent;
    if (localNode == null)
      return null;
    return localNode.findAncestorById(paramInt);
  }

  public void setPrev(Node paramNode)
  {
    if (paramNode == this)
      this.prev = null;
    else
      this.prev = paramNode;
  }

  public int getY()
  {
    return this.y;
  }

  public void setX(int paramInt)
  {
    this.x = paramInt;
  }

  public void setParent(Node paramNode)
  {
    this.parent = paramNode;
  }

  public Node getNext()
  {
    return this.next;
  }

  public void setY(int paramInt)
  {
    this.y = paramInt;
  }

  public int getId()
  {
    return this.id;
  }

  public void setId(int paramInt)
  {
    this.id = paramInt;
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
