package app.chart;

/**
 * The chord symbol of one bar. Its index runs over chordNames: 0-11 major, 12-23 minor and 24-35
 * minor seventh chords, with the root at index % 12 semitones above C.
 */
public class Labels extends Node
{
    public static final String[] chordNames = {
            "C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B",
            "Cm", "C#m", "Dm", "Ebm", "Em", "Fm", "F#m", "Gm", "G#m", "Am", "Bbm", "Bm",
            "Cm7", "C#m7", "Dm7", "Ebm7", "Em7", "Fm7", "F#m7", "Gm7", "G#m7", "Am7", "Bbm7", "Bm7"};

    // First tick of the bar.
    public int tick = 0;
    // The row the bar was last drawn on.
    public int measure = 0;
    private int chordIndex = 0;
    private String name = chordNames[0];

    public Labels(Node parent)
    {
        super(parent);
        setId(17);
    }

    public void setTick(int tick)
    {
        this.tick = tick;
    }

    public void setChordIndex(int index)
    {
        chordIndex = index;
    }

    public int getChordId()
    {
        return chordIndex;
    }

    // Takes the name of the chord set by setChordIndex.
    public void build()
    {
        name = chordNames[chordIndex];
    }

    /**
     * Moves a note of a rhythm written over C major onto this bar's chord: up to the root (or down,
     * for roots above F#), with the major third lowered for minor chords and the major seventh for
     * minor seventh chords. Note-on and note-off of one note map alike.
     */
    public int mapNote(int note)
    {
        int interval = note % 12;
        int root = chordIndex % 12;
        int mapped = note + (root <= 6 ? root : root - 12);
        if ((chordIndex >= 12 && interval == 4) || (chordIndex >= 24 && interval == 11))
            mapped--;
        return Math.max(0, Math.min(127, mapped));
    }

    public Node hitTest(int x, int y)
    {
        if (measure == ScoreEditor.rowIndex && x >= getX() && x < getX() + 40 && y >= -84 && y < -60)
            return this;
        return null;
    }

    public void draw(ChartPainter cp, ScoreEditor editor, boolean selected)
    {
        cp.drawAlignedText(getX(), -64, name, 0, 18, selected ? 0xff0000bf : 0xff000000);
    }
}
