/*
 * Holds four tone values and reports whether a note equals any of them. The comparison is exact,
 * with no octave reduction, so note 12 matches none of the default tones 0, 4, 7 and 0.
 */
package music.chord;

public class ChordTones {

	private int rootTone;
	private int thirdTone;
	private int fifthTone;
	private int seventhTone;

	public final static int[] MAJOR_TRIAD = { 0, 4, 7, 0 };
	public final static int[] MINOR_TRIAD = { 0, 3, 7, 0 };
	public final static int[] MINOR_SEVENTH = { 0, 3, 7, 10 };

	public ChordTones() {
		rootTone = 0;
		thirdTone = 4;
		fifthTone = 7;
		seventhTone = 0;
	}

	/**
	 * Only the last four arguments are stored; root and chordName are not kept.
	 */
	public ChordTones(int root, String chordName, int rootTone,
			int thirdTone, int fifthTone, int seventhTone) {
		this.rootTone = rootTone;
		this.thirdTone = thirdTone;
		this.fifthTone = fifthTone;
		this.seventhTone = seventhTone;
	}

	public boolean isChordTone(int note) {
		if (note == rootTone)
			return true;
		if (note == thirdTone)
			return true;
		if (note == fifthTone)
			return true;
		if (note == seventhTone)
			return true;
		return false;
	}

};
