/*
 * Part node (id 7) holding an ordered list of ScoreView items. findItemAt asks each item in turn
 * for the element at a point and stores the hit item's index in the parent editor's activeStaff,
 * so the parent must be a ScoreEditor.
 */
package app.chart;

import java.util.ArrayList;

public class Part extends ContainerNode
{
  ArrayList<ScoreView> items = new ArrayList();
  public ArrayList<Node> children = new ArrayList();

  public Part(Node parent)
  {
    super(parent);
    setId(7);
  }

  public void insertItem(int index, ScoreView item)
  {
    // An index equal to the size appends; any other out-of-range index is ignored.
    if ((index >= 0) && (index <= this.items.size()))
      this.items.add(index, item);
  }

  public void addItem(ScoreView item)
  {
    insertItem(getItemCount(), item);
  }

  public Node findItemAt(int x, int y)
  {
    ScoreEditor editor = (ScoreEditor)getParent();
    for (int i = 0; i < this.items.size(); i++)
    {
      Node element = this.items.get(i).findElementAt(x, y);
      if (element != null)
      {
        editor.activeStaff = i;
        return element;
      }
    }
    // With no hit, activeStaff resets to 0 and the part itself is returned instead of null.
    editor.activeStaff = 0;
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

  public ScoreView getItem(int index)
  {
    if ((index >= 0) && (index < this.items.size()))
      return this.items.get(index);
    return null;
  }

  public void clearItems()
  {
    this.items.clear();
  }
}
