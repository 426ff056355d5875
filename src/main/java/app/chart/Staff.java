/*
 * Staff node (id 18) owning a ScoreEditor titled "Rhythm". load parses text with ChordTokenizer
 * and, only when parsing succeeds, fills the editor, lays it out, resets the cursor and sets
 * loaded.
 */
package app.chart;

public class Staff extends Node
{
  public ScoreEditor content = null;
  public boolean loaded = false;

  public Staff(Node parent)
  {
    super(parent);
    setId(18);
    this.content = new ScoreEditor(this);
    this.content.setTitle("Rhythm");
    this.loaded = false;
  }

  public boolean load(String path, String text, int unused)
  {
    ChordTokenizer tokenizer = new ChordTokenizer();
    if (tokenizer.parse(text))
    {
      this.content.loadScore(tokenizer);
      this.content.layoutMeasures(0, true, true);
      this.content.relayout(false);
      this.content.setCursorTick(-1);
      this.loaded = true;
      return true;
    }
    // On a parse failure the editor and loaded are left as they were.
    return false;
  }

  public int[] collectMidiEvents(int rank, int start, int end)
  {
    return this.content.collectMidiEvents(rank, start, end, false);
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
