package app.chart;

/**
 * Staff positions of the key-signature glyphs, indexed 7 * clef + k for the k-th sharp (positive)
 * or flat (negative), in steps of 4 units below the bottom line: drawTicks puts the glyph at
 * y = 4 * entry - 8, and each step up the staff is -1. Clefs as ScoreView.setClef numbers them.
 */
public class TickOffsets {
    public static final int[] positive = {
            -8, -5, -9, -6, -3, -7, -4,   // treble
            -6, -3, -7, -4, -1, -5, -2,   // bass
            -3, -7, -4, -8, -5, -9, -6,   // soprano
            -5, -2, -6, -3, -7, -4, -8,   // mezzo-soprano
            -7, -4, -8, -5, -2, -6, -3,   // alto
            -2, -6, -3, -7, -4, -8, -5,   // tenor
            -4, -1, -5, -2, -6, -3, -7};  // baritone
    public static final int[] negative = {
            -4, -7, -3, -6, -2, -5, -1,
            -2, -5, -1, -4, 0, -3, 1,
            -6, -2, -5, -1, -4, 0, -3,
            -1, -4, 0, -3, -6, -2, -5,
            -3, -6, -2, -5, -1, -4, 0,
            -5, -1, -4, 0, -3, -6, -2,
            0, -3, 1, -2, -5, -1, -4};
}
