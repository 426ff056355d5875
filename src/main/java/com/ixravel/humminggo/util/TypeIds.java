package com.ixravel.humminggo.util;

/**
 * The ids of the note controls that CASGraphicsView writes into its control value list and uses
 * as indexes into its control states. Ranges are contiguous: a note value v (0, 1, 2, 4 .. 128)
 * is noteStart + exponent(v) + 1 (0 for v = 0), a rest the same from restStart; dots (tuplet)
 * t are oneDot + t - 1; marks m (1 .. 4) are marksStart + m - 1.
 */
public class TypeIds {

    // Notes: noteStart .. noteStart + 8 (value 0, 1, 2, 4, 8, 16, 32, 64, 128).
    public static final int noteStart = 0;
    public static final int noteOne = noteStart + 1;
    public static final int noteEnd = noteStart + 8;

    // Rests: restStart .. restStart + 8.
    public static final int restStart = 9;
    public static final int restOne = restStart + 1;
    public static final int restEnd = restStart + 8;

    // Dots: one and two; oneDot + 2 (three dots) is left free so it reads as nothing else.
    public static final int oneDot = 18;
    public static final int twoDots = oneDot + 1;

    // Marks 1 .. 4.
    public static final int marksStart = 21;
    public static final int marksEnd = marksStart + 3;

    // Key-shift markers: the cursor note's accidental 1, -1 and 0.
    public static final int keyShiftOne = 25;
    public static final int keyShiftMinusOne = 26;
    public static final int keyShiftZero = 27;

    // The chord has a kind.
    public static final int chordKind = 28;

    // Level-4 and level-5 nodes.
    public static final int level4Node = 29;
    public static final int level5Node = 30;

    public static final int count = 31;
}
