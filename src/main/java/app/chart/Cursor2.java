package app.chart;

public class Cursor2
{
  public static boolean active = false;
  public int first;
  public boolean flag = false;
  public int index = -1;
  public int level = 0;
  public int second;
  public int third;
  public boolean fourth;

  /**
   * Resets index, flag and level only; first, second, third, fourth and the static active keep
   * their values.
   */
  public void reset()
  {
    this.index = -1;
    this.flag = false;
    this.level = 0;
  }
}
