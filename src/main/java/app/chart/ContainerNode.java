package app.chart;

/**
 * Children form a sibling chain that starts at firstChild.
 */
public class ContainerNode extends Node
{
  private Node firstChild = null;

  public ContainerNode(Node paramNode)
  {
    super(paramNode);
  }

  /**
   * Starts after paramNode and walks forward; null input or no match gives null.
   */
  public Node findNextById(Node paramNode, int paramInt)
  {
    Node localObject = null;
    if (paramNode != null)
    {
      while (true)
      {
        paramNode = paramNode.getNext();
        if (paramNode == null)
          break;
        if (paramNode.getId() == paramInt)
        {
          localObject = paramNode;
          break;
        }
      }
    }
    return localObject;
  }

  /**
   * Same search, walking backward.
   */
  public Node findPrevById(Node paramNode, int paramInt)
  {
    Node localObject = null;
    if (paramNode != null)
    {
      while (true)
      {
        paramNode = paramNode.getPrev();
        if (paramNode == null)
          break;
        if (paramNode.getId() == paramInt)
        {
          localObject = paramNode;
          break;
        }
      }
    }
    return localObject;
  }

  /**
   * Walks to the tail on every call, so appending costs the length of the chain. The parent is set
   * before linking.
   */
  public void appendChild(Node paramNode)
  {
    paramNode.setParent(this);
    Node localNode = getFirstChild();
    if (localNode == null)
    {
      setFirstChild(paramNode);
      return;
    }
    while (localNode.getNext() != null)
      localNode = localNode.getNext();
    localNode.setNext(paramNode);
    paramNode.setPrev(localNode);
    paramNode.setNext(null);
  }

  public void setFirstChild(Node paramNode)
  {
    this.firstChild = paramNode;
  }

  public Node getFirstChild()
  {
    return this.firstChild;
  }

  public Node findChildById(int paramInt)
  {
    for (Node localNode = getFirstChild(); localNode != null; localNode = localNode.getNext())
    {
      if (localNode.getId() == paramInt)
        return localNode;
    }
    return null;
  }

  // Returns the last child with the given id.
  public Node findDeepestById(int paramInt)
  {
    // Starts from the first matching child and follows findById along later siblings; null when no
    // child matches.
    Node localNode = findChildById(paramInt);
    Node localObject = null;
    while (localNode != null)
    {
      localObject = localNode;
      localNode = localObject.findById(paramInt);
    }
    return localObject;
  }
}
