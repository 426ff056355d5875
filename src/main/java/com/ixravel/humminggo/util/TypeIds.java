package com.ixravel.humminggo.util;

/**
 * The ids of the note controls that CASGraphicsView writes into its control value list and uses
 * as indexes into its control states. Ranges are contiguous: a note value v (0, 1, 2, 4 .. 128)
 * is typeStart + exponent(v) + 1 (0 for v = 0), a rest the same from tableAStart; dots (tuplet)
 * t are tableCStart + t - 1; marks m (1 .. 4) are tableFStart + m - 1.
 */
public class TypeIds {

    // Notes: typeStart .. typeStart + 8 (value 0, 1, 2, 4, 8, 16, 32, 64, 128).
    public static final int typeStart = 0;
    public static final int typeSecond = typeStart + 1;
    public static final int typeThird = typeStart + 8;

    // Rests: tableAStart .. tableAStart + 8.
    public static final int tableAStart = 9;
    public static final int typeFifth = tableAStart + 1;
    public static final int typeSixth = tableAStart + 8;

    // Dots: one and two; tableCStart + 2 (three dots) is left free so it reads as nothing else.
    public static final int tableCStart = 18;
    public static final int typeEleventh = tableCStart + 1;

    // Marks 1 .. 4.
    public static final int tableFStart = 21;
    public static final int typeLast = tableFStart + 3;

    // Key-shift markers: selection count 1, -1 and 0.
    public static final int tableBStart = 25;
    public static final int typeEighth = 26;
    public static final int typeNinth = 27;

    // The chord has a kind.
    public static final int tableEStart = 28;

    // Level-4 and level-5 nodes.
    public static final int typeThirteenth = 29;
    public static final int tableDStart = 30;

    public static final int nextId = 31;
}
