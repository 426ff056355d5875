package app.chart;

/**
 * Text in the music font.
 */
public class ChartText {
    // Each decimal digit becomes the font's digit glyph, U+F030 + digit, as drawDigits does.
    public static String formatNumber(int value) {
        String digits = String.valueOf(Math.abs(value));
        StringBuilder glyphs = new StringBuilder();
        for (int i = 0; i < digits.length(); i++)
            glyphs.append((char) (0xf030 + digits.charAt(i) - '0'));
        return glyphs.toString();
    }
}
