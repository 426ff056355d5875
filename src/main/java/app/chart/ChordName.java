/*
 * Splits an upper-cased chord term into numbered segments and turns their numbers back into text.
 * Each inner Segment reads a name and then a number with its own cursor while it is being
 * constructed. getSegment and toText only see what the last parseSegments call stored.
 */
package app.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one chord term, upper-cased, and the segments parsed from it.
 */
public class ChordName {
	private List<Segment> segments;
	protected String text;

	ChordName(String text) {
		this.segments = new ArrayList<Segment>();
		this.text = text.toUpperCase();
	}

	/**
	 * Returns an empty string when codes is empty, dropping acc. Otherwise it appends each
	 * character's decimal code to acc, separated by commas, so acc "x" with codes "AB" gives
	 * "x65,66".
	 */
	public static String encodeChars(String acc, String codes) {
		if (codes.length() == 0)
			return "";
		for (int n = 0; n < codes.length(); n++) {
			acc += (int)codes.charAt(n);
			if (n < codes.length() - 1)
				acc += ",";
		}
		return acc;
	}

	public Segment getSegment(int n) {
		if (n < 0 || n >= this.segments.size())
			return null;
		return this.segments.get(n);
	}

	/**
	 * Each non-zero segment value is cast to a char and zeros are skipped. nn counts the
	 * characters kept, so only the first nn array slots reach the string.
	 */
	public String toText() {
		int nn = 0;
		int n;
		char[] letters = new char[this.segments.size()];
		for (n = 0; n < letters.length; n++) {
			int source = this.segments.get(n).value;
			if (source == 0)
				continue;
			letters[nn] = (char)source;
			nn++;
		}
		return new String(letters, 0, nn);
	}

	public int parseSegments() {
		String[] raw;
		// A '/' counts as a ',' separator, and a piece without a number is dropped. For "A+5/E",
		// only name "A+" with value 5 is kept, because "E" reaches the end before any digit.
		raw = text.replace('/', ',').split(",");
		segments.clear();
		for (int n = 0; n < raw.length; n++) {
			Segment seg = new Segment(raw[n]);
			if (seg.value < 0)
				continue;
			segments.add(seg);
		}
		return segments.size();
	}

	public class Segment {
		protected String source;
		protected int length;
		protected int pos;

		public String name;
		public int value;

		Segment(String term) {
			this.value = -1;
			this.source = term;
			this.length = this.source.length();
			this.pos = 0;
			this.name = readName();
			this.value = readNumber();
		}

		protected String readName() {
			String name = new String();
			char c;
			if (isAtEnd())
				return name;
			while (this.pos < this.length) {
				c = this.source.charAt(this.pos);
				// stop on a digit
				if (c >= '0' && c <= '9') {
					break;
				}
				// stop on a dot
				if (c == '.') {
					break;
				}
				// after the first character, only '+', '-' and '*' extend the name
				if (name.length() != 0) {
					if ('+' != c && '-' != c && '*' != c)
						break;
				}
				name += c;
				this.pos++;
			}
			return name;
		}

		public String getSource() {
			return this.source;
		}

		protected int readDigits() {
			String digits = new String();
			char c;
			if (isAtEnd())
				return -1;
			while (this.pos < this.length) {
				c = this.source.charAt(this.pos);
				if (c < '0' || c > '9') {
					break;
				}
				digits += c;
				this.pos++;
			}
			if (digits.isEmpty())
				return -1;
			// Integer.valueOf throws NumberFormatException if the run of digits goes past the int
			// range.
			return Integer.valueOf(digits);
		}

		/**
		 * Leading dots count as a scale in thousands, so "..12" gives 2*1000+12 = 2012. With no
		 * digits, pos goes back to start and -1 marks the segment to be dropped.
		 */
		protected int readNumber() {
			int scale = 0;
			if (isAtEnd())
				return -1;
			int start = this.pos;
			while (this.pos < this.length) {
				char c = this.source.charAt(this.pos);
				if (c != '.')
					break;
				scale++;
				this.pos++;
			}
			int value = readDigits();
			if (value < 0) {
				this.pos = start;
				return -1;
			}
			return scale * 1000 + value;
		}

		protected boolean isAtEnd() {
			return this.pos >= this.length;
		}
	}
}
