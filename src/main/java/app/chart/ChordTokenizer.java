package app.chart;

import java.util.ArrayList;
import java.util.List;

public class ChordTokenizer {

	protected List<ChordName> tokens;

	public ChordTokenizer() {
		this.tokens  = new ArrayList<ChordName>();
	}

	public int getTokenCount() {
		return this.tokens.size();
	}

	public ChordName getToken(int id) {
		if (id < 0 || id >= this.getTokenCount()) {
			return null;
		}
		return this.tokens.get(id);
	}

	/**
	 * Splits at a non-digit that follows a digit, except ',' and '/'; "A1,2/3B4" gives "A1,2/3"
	 * and "B4". Always returns true.
	 */
	public boolean parse(String source) {
		int i;
		int sourceLength;
		int start;
		boolean digitFound;
		char c;
		ChordName token;
		String name;
		this.tokens.clear();
		sourceLength = source.length();
		int stringStart = 0;
		if (source.length() >= 6 &&
				source.substring(0, 3).compareTo("MSF") == 0) {
			// Skip the sheet header: "MSF" followed by three characters
			stringStart = 6;
		}
		// Chord name ends with a digit
		digitFound = false;
		start = stringStart;
		for (i = stringStart; i < sourceLength; i++) {
			c = source.charAt(i);
			if (c >= '0' && c <= '9') {
				digitFound = true;
				continue;
			}
			// A non-digit after digits starts a new token, unless it is ',' or '/'.
			if (digitFound && c != ',' && c != '/' ) {
				name = source.substring(start, i);
				token = new ChordName(name);
				this.tokens.add(token);
				start = i;
			}
			digitFound = false;
		}
		// Adds the remainder even without a digit; empty input or a bare header leaves no tokens.
		if (start < i) {
			this.tokens.add(new ChordName(source.substring(start, i)));
		}
		return true;
	}
}
