package app.chart;

import java.util.ArrayList;

public class Part extends ContainerNode
{
  ArrayList<ScoreView> items = new ArrayList();
  public ArrayList<Node> children = new ArrayList();

  public Part(Node paramNode)
  {
    super(paramNode);
    setId(7);
  }

  /**
   * An index outside 0..size is ignored without error; size appends.
   */
  public void insertItem(int paramInt, ScoreView paramScoreView)
  {
    if ((paramInt >= 0) && (paramInt <= this.items.size()))
      this.items.add(paramInt, paramScoreView);
  }

  public void addItem(ScoreView paramScoreView)
  {
    insertItem(getItemCount(), paramScoreView);
  }

  /**
   * The parent must be a ScoreEditor. Its activeStaff becomes the index of the first item that is
   * hit, or 0, and this is returned when no item is hit.
   */
  public Node findItemAt(int paramInt1, int paramInt2)
  {
    ScoreEditor localScoreEditor = (ScoreEditor)getParent();
    for (int i = 0; i < this.items.size(); i++)
    {
      ScoreView localScoreView = (ScoreView)this.items.get(i);
      Node localObject = localScoreView.findElementAt(paramInt1, paramInt2);
      if (localObject != null)
      {
        localScoreEditor.activeStaff = i;
        return localObject;
      }
    }
    localScoreEditor.activeStaff = 0;
    return this;
  }

  public int getItemCount()
  {
    return this.items.size();
  }

  public void clearChildren()
  {
    this.children.clear();
  }

  public ScoreView getItem(int paramInt)
  {
    if ((paramInt >= 0) && (paramInt < this.items.size()))
      return (ScoreView)this.items.get(paramInt);
    return null;
  }

  public void clearItems()
  {
    this.items.clear();
  }
}
