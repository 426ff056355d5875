package app.chart;

import java.util.ArrayList;

public class Staff extends Node
{
  public ScoreEditor content = null;
  public boolean loaded = false;

  public Staff(Node paramNode)
  {
    super(paramNode);
    new ArrayList();
    setId(18);
    this.content = new ScoreEditor(this);
    this.content.setTitle("Rhythm");
    this.loaded = false;
  }

  public boolean load(String paramString1, String paramString2, int paramInt)
  {
    ChordTokenizer localChordTokenizer = new ChordTokenizer();
    // On a parse failure the content is left unchanged and loaded keeps its value.
    if (localChordTokenizer.parse(paramString2))
    {
      // Loading, layout and relayout run in this order before the cursor tick is set to -1.
      this.content.loadScore(localChordTokenizer);
      this.content.layoutMeasures(0, true, true);
      this.content.relayout(Boolean.valueOf(false));
      this.content.setCursorTick(-1);
      this.loaded = true;
      return true;
    }
    return false;
  }

  public int[] getPositions(int paramInt1, int paramInt2, int paramInt3)
  {
    return this.content.collectMidiEvents(paramInt1, paramInt2, paramInt3, false);
  }

  public ScoreEditor getContent()
  {
    return this.content;
  }

  public boolean isLoaded()
  {
    return this.loaded;
  }
}
