package app.chart;

/**
 * Staff-step tables shared by layout and drawing.
 */
public class Tables {
    // Staff step above C of each of the 12 pitch classes, as Note.pitchToDegree gives them.
    public static final int[] pitchSteps = {0, 0, 1, 2, 2, 3, 3, 4, 4, 5, 6, 6};
    // Seven entries per clef, indexed clef * 7 + k: |entry - 2| % 7 is the degree (C = 0) of the
    // k-th sharp (F C G D A E B) or flat (B E A D G C F), which is the same in every clef.
    public static final int[] sharpSteps = new int[49];
    public static final int[] flatSteps = new int[49];

    static {
        int[] sharpDegrees = {3, 0, 4, 1, 5, 2, 6};
        int[] flatDegrees = {6, 2, 5, 1, 4, 0, 3};
        for (int i = 0; i < 49; i++) {
            sharpSteps[i] = sharpDegrees[i % 7] + 2;
            flatSteps[i] = flatDegrees[i % 7] + 2;
        }
    }
}
