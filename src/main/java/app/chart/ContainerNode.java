/*
 * Keeps children as a doubly linked list through Node's next and prev links, starting at
 * firstChild. appendChild walks to the tail and links the new child there. The find methods walk
 * those links comparing ids, and findLastChildById chains forward searches from the first match.
 */
package app.chart;

public class ContainerNode extends Node
{
  private Node firstChild = null;

  public ContainerNode(Node parent)
  {
    super(parent);
  }

  /**
   * Starts after start and walks forward; null input or no match gives null.
   */
  public Node findNextById(Node start, int id)
  {
    Node found = null;
    if (start != null)
    {
      while (true)
      {
        start = start.getNext();
        if (start == null)
          break;
        if (start.getId() == id)
        {
          found = start;
          break;
        }
      }
    }
    return found;
  }

  public Node findPrevById(Node start, int id)
  {
    Node found = null;
    if (start != null)
    {
      while (true)
      {
        start = start.getPrev();
        if (start == null)
          break;
        if (start.getId() == id)
        {
          found = start;
          break;
        }
      }
    }
    return found;
  }

  public void appendChild(Node child)
  {
    // The parent link is set before either branch, so a child that becomes the head also points
    // back here.
    child.setParent(this);
    Node last = getFirstChild();
    if (last == null)
    {
      setFirstChild(child);
      return;
    }
    // Each append walks from the head to the tail, so adding children one by one gets slower as
    // the list grows.
    while (last.getNext() != null)
      last = last.getNext();
    last.setNext(child);
    child.setPrev(last);
    child.setNext(null);
  }

  public void setFirstChild(Node firstChild)
  {
    this.firstChild = firstChild;
  }

  public Node getFirstChild()
  {
    return this.firstChild;
  }

  public Node findChildById(int id)
  {
    for (Node node = getFirstChild(); node != null; node = node.getNext())
    {
      if (node.getId() == id)
        return node;
    }
    return null;
  }

  // Returns the last child with the given id.
  public Node findLastChildById(int id)
  {
    // Example: children with ids 1, 7, 1 give the first child here. findById on it reaches the
    // third, whose own search finds nothing, so the third is returned.
    Node node = findChildById(id);
    Node last = null;
    while (node != null)
    {
      last = node;
      node = last.findById(id);
    }
    return last;
  }
}
