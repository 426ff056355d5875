package app.chart;

public class SelectionState
{
  public static boolean parsing = false;
  public int dots;
  public boolean rest = false;
  public int noteValue = -1;
  public int level = 0;
  public int marks;
  public int keyShift;
  public boolean hasKind;

  /**
   * Resets noteValue, rest and level only; dots, marks, keyShift, hasKind and the static parsing
   * keep their values.
   */
  public void reset()
  {
    this.noteValue = -1;
    this.rest = false;
    this.level = 0;
  }
}
