/*
 * Keeps one staff of a score and draws it. The staff is a start-ordered list of notes
 * (BranchNode), plus the ties, beams, slurs, per-bar chord labels and lyric underline ranges
 * derived from those notes. It can be drawn as one strip or as rows of bars. Layout runs in stages
 * that feed each other: layoutNotes gives each note its start tick, span and pinned/expanded
 * flags; layoutCore uses those flags and the notes' values to rebuild ties, beams and slurs and to
 * set accidental visibility; layoutPositions then turns ticks into x/y geometry for notes and for
 * every tie, beam and slur. setText and layoutMeasures add lyric labels, underline ranges and
 * chord labels that the two draw methods read back. The searches binary-search `notes` by start
 * tick, so every insert must keep that order, and ticksPerMeasure, zero by default, must be set
 * before any layout or draw step that divides by it.
 */
package app.chart;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import music.chord.ChordTones;

public class ScoreView extends ContainerNode {
    /**
     * Three-character tokens that matchKeyToken looks for in the text given to setText; the
     * distance back to a match ends up in each labelled note's focus, which collectBreakPoints
     * reads.
     */
    private static String[] keyTokens = new String[]{
            "\uae40\uc77c\uc131",
            "\uae40\uc815\uc77c",
            "\uae40\uc815\uc740",
            "\uf113\uf114\uf115",
            "\uf116\uf117\uf118",
            "\uf120\uf121\uf122"
    };

    /**
     * Sorted by start tick in ascending order. findStartIndex, indexAt, indexAtPosition and noteAt
     * binary-search it, and the collect methods stop at the first note past their range, so
     * callers of insertNote and addNote must preserve the order.
     */
    protected ArrayList< BranchNode > notes = new ArrayList< BranchNode >();
    /**
     * Built once by buildChordTones in the constructor; layoutMeasures scores its first 36 entries
     * against every bar.
     */
    ArrayList< ChordTones > chordTones;
    /**
     * Rebuilt from scratch by layoutCore; beamSegment ties join consecutive children of a note,
     * the others run from a note's start over one of its values.
     */
    protected ArrayList< Glissando > ties =
            new ArrayList<>();
    /**
     * Tick ranges of beamed groups, rebuilt by layoutCore so that no beam crosses a measure
     * boundary.
     */
    protected ArrayList<Selection> beams =
            new ArrayList<>();
    /**
     * Slur pieces with startTick/endTick, rebuilt by layoutCore, split at measure boundaries and
     * then positioned by layoutPositions.
     */
    protected ArrayList<Box> slurs =
            new ArrayList<>();
    /**
     * Flat list of note-index pairs (first, last) written by setText; both draw methods read it
     * two entries at a time.
     */
    protected ArrayList< Integer > lineBreaks = new ArrayList<>();
    /**
     * One Labels per bar, rebuilt by layoutMeasures; the multi-row draw reads bars.get(i) for
     * every timeline bar i, so when non-empty it needs an entry for each bar.
     */
    protected ArrayList< Labels > bars =
            new ArrayList<>();
    /**
     * Step shift chosen by setClef and added to each pitch's table step in layoutPositions, where
     * each step is 4 y units.
     */
    public int transpose = 0;
    /**
     * X offsets of the clef, key signature, time signature and note area, filled by layoutCore
     * from the key and time signature.
     */
    public int[] columnOffsets = new int[4];
    protected int clef = 0;
    protected int keyOffset = 0;
    protected int timeNumerator = 4;
    protected int timeDenominator = 4;
    /**
     * Length of a bar in ticks; every bar number in this class is a tick divided by it, so it must
     * be non-zero before layout or the multi-row draw.
     */
    protected int ticksPerMeasure = 0;
    private int selectionLevel = 0;
    /**
     * Tick range of the current selection, shaded by the single-row draw only when the start is
     * non-negative and below the end, and moved by shiftPositions when time is inserted.
     */
    private int selectionStart = 0;
    private int selectionEnd = 0;
    /**
     * Left inset of the bar currently being drawn by the multi-row draw; read in the same
     * iteration to place that bar's chord label.
     */
    private int leftInset = 0;
    private int systemLines = 5;

    public ScoreView( Node parent ) {
        super( parent );
        setId( 8 );
        // The chord table is built here, so layoutMeasures needs no separate setup call.
        chordTones = buildChordTones();
    }

    /**
     * The index range chooses the chord shape: 0 to 11 are major triads rooted at i, 12 to 23
     * minor triads rooted at i - 12, and anything above uses the four-tone MINOR_SEVENTH shape
     * rooted at i - 24. Each tone is the table offset plus the root, so a root of 5 with an offset
     * of 9 gives 14, which is stored as 2.
     */
    public ArrayList<ChordTones> buildChordTones() {
        ArrayList< ChordTones > result = new ArrayList<>();

        result.clear();
        for ( int i = 0; i < Labels.chordNames.length; i++ ) {
            String name = Labels.chordNames[i];
            int tonic = -1, second = -1, third = -1, fifth = -1;
            if ( i >= 0 && i < 12 ) {
                tonic = ChordTones.MAJOR_TRIAD[0] + i;
                second = ChordTones.MAJOR_TRIAD[1] + i;
                third = ChordTones.MAJOR_TRIAD[2] + i;
            }
            else if ( i >= 12 && i < 24 ){
                tonic = ChordTones.MINOR_TRIAD[0] + (i - 12);
                second = ChordTones.MINOR_TRIAD[1] + (i - 12);
                third = ChordTones.MINOR_TRIAD[2] + (i - 12);
            }
            else {
                tonic = ChordTones.MINOR_SEVENTH[0] + (i - 24);
                second = ChordTones.MINOR_SEVENTH[1] + (i - 24);
                third = ChordTones.MINOR_SEVENTH[2] + (i - 24);
                fifth = ChordTones.MINOR_SEVENTH[3] + (i - 24);
            }
            // One subtraction folds values from 12 to 23 into a single octave; for triads the
            // fourth tone stays -1 because only values of 12 or more are touched.
            if ( tonic >= 12 ) tonic -= 12;
            if ( second >= 12 ) second -= 12;
            if ( third >= 12 ) third -= 12;
            if ( fifth >= 12 ) fifth -= 12;
            result.add( new ChordTones( i, name, tonic, second, third, fifth ) );
        }

        return result;
    }

    public int getSelectionLevel() {
        return selectionLevel;
    }

    /**
     * Returns null only when no labels exist yet; otherwise x must be a valid bar index into bars.
     */
    public Labels getBar( int x ) {
        if ( bars.size() > 0 )
            return bars.get( x );

        return null;
    }

    public void setSelectionLevel( int level ) {
        selectionLevel = level;
    }

    /**
     * Returns the index of the note whose range holds tick. It returns -1 when there are no notes
     * or tick falls before the first note, and notes.size() when tick is at or past the end of the
     * last one. A negative start selects a binary search over starts; a non-negative start scans
     * forward from that index and gives -1 if no note from there holds tick.
     */
    public int indexAt( int start, int tick ) {
        if ( notes.size() == 0 ) return -1;

        int start_idx = 0;
        int end_idx = notes.size() - 1;
        BranchNode first = notes.get( start_idx );
        BranchNode last = notes.get( end_idx );

        if ( tick < first.start ) {
            return -1;
        }
        else if ( tick >= last.start + last.getSpan() ) {
            return notes.size();
        }
        else {
            // On the binary path both ends are tested first, so the loop only has to narrow the
            // interval between them.
            if ( start < 0 && notes.size() > 0 ) {
                if ( first.containsIndex( tick ) ) {
                    return 0;
                }

                if ( last.containsIndex( tick ) ) {
                    return notes.size() - 1;
                }

                int middle_idx = 0;
                // start_idx moves to probed notes starting before tick and end_idx to the others.
                // When no probed note holds tick, the loop ends and start_idx, the nearest probed
                // note starting before tick, is returned.
                while ( start_idx < end_idx - 1 ) {
                    middle_idx = ( start_idx + end_idx ) / 2;

                    BranchNode middle = notes.get( middle_idx );

                    if ( middle.containsIndex( tick ) ) {
                        start_idx = middle_idx;
                        break;
                    }
                    if ( middle.start < tick ) {
                        start_idx = middle_idx;
                    }
                    else {
                        end_idx = middle_idx;
                    }
                }
                return start_idx;
            }
            else {
                // Linear path from the caller's index, for callers that already know a nearby
                // position.
                for ( int i = start; i < notes.size(); i++ ) {
                    if ( notes.get( i ).containsIndex( tick ) ) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    // binary search for the first note starting at tick, or the closest one before it
    public int findStartIndex( int tick ) {
        // An empty list gives -1; callers wrap the result in Math.max(0, ...) before using it as a
        // start index.
        if ( notes.size() > 0 ) {
            int end_idx = notes.size() - 1;
            int start_idx = 0;
            BranchNode first = notes.get( 0 );
            BranchNode last = notes.get( end_idx );

            if ( first.start == tick ) return 0;
            // An exact hit on the last note skips the loop; the walk-back after the loop still
            // moves to the first of any notes sharing that start.
            if ( last.start == tick ) start_idx = end_idx;

            // With starts 0, 480, 960 and tick 700, the probe of note 1 (480) sets start_idx to 1
            // and the loop stops there. With tick 2000 it also stops at 1, so for ticks past the
            // last start the result can sit before the last note; callers scan forward from it.
            while ( start_idx < end_idx - 1 ) {
                int middle_idx = ( start_idx + end_idx ) / 2;
                int middle_tick = notes.get( middle_idx ).start;

                if ( middle_tick == tick ) {
                    start_idx = middle_idx;
                    break;
                }

                if ( middle_tick < tick )
                    start_idx = middle_idx;
                else
                    end_idx = middle_idx;
            }

            while ( start_idx > 0 && notes.get( start_idx - 1 ).start == tick ) start_idx--;

            // With starts 0, 480, 480, 480, 960 and tick 480, the probe lands on index 2 and the
            // walk-back returns 1, the first note at that start.
            return start_idx;
        }

        return -1;
    }

    /**
     * Exact-start lookup that returns the index of a note starting exactly at tick, or -1. The
     * binary path (negative start) returns whichever equal-start note it probes first, not
     * necessarily the earliest. The linear path returns the first match at or after start.
     */
    public int indexAtPosition( int start, int tick ) {
        if ( start < 0 && notes.size() > 0 ) {
            int end_idx = notes.size() - 1;
            int start_idx = 0;
            BranchNode first = notes.get( 0 );
            BranchNode last = notes.get( end_idx );

            if ( first.start == tick ) return 0;
            if ( last.start == tick ) return end_idx;

            while ( start_idx < end_idx - 1 ) {
                int middle_idx = ( start_idx + end_idx ) / 2;
                int middle_tick = notes.get( middle_idx ).start;

                if ( middle_tick == tick ) return middle_idx;

                if ( middle_tick < tick )
                    start_idx = middle_idx;
                else
                    end_idx = middle_idx;
            }

            // The binary path only reports exact hits; a tick between two starts gives -1 rather
            // than a neighbour.
            return -1;
        }

        for ( ; start < notes.size(); start++ ) {
            if ( notes.get( start ).start == tick ) return start;
        }

        return -1;
    }

    /**
     * Collects indices of top-level notes whose start lies in from..to inclusive. A negative start
     * is replaced by findStartIndex(from), clamped to 0. The scan breaks at the first note
     * starting after to, relying on the sort order, and the result is an empty array rather than
     * null when nothing matches.
     */
    public int[] findNoteIndices( int start, int from, int to ) {
        ArrayList< Integer > result = new ArrayList<>();

        if ( start < 0 ) {
            start = findStartIndex( from );
            start = Math.max( 0, start );
        }

        for ( int i = start; i < notes.size(); i++ ) {
            int tick = notes.get( i ).start;
            if ( tick > to ) break;
            if ( tick >= from && tick <= to )
                result.add( i );
        }

        int ret[] = new int[result.size()];
        for ( int i = 0; i < result.size(); i++ )
            ret[i] = result.get( i );

        return ret;
    }

    /**
     * Uses the same search as indexAt, but returns findNode(tick) of the note found, so the caller
     * gets the node inside that note. Past the end it asks the last note; before the first note or
     * with an empty list it returns null.
     */
    public BranchNode noteAt( int start, int tick ) {
        if ( notes.size() == 0 ) return null;

        int start_idx = 0;
        int end_idx = notes.size() - 1;
        BranchNode first = notes.get( start_idx );
        BranchNode last = notes.get( end_idx );

        if ( tick < first.start ) {
            return null;
        }
        else if ( tick >= last.start + last.getSpan() ) {
            return last.findNode( tick );
        }
        else {
            if ( start < 0 && notes.size() > 0 ) {
                if ( first.containsIndex( tick ) ) {
                    return first.findNode( tick );
                }

                if ( last.containsIndex( tick ) ) {
                    return last.findNode( tick );
                }

                int middle_idx = 0;
                BranchNode middle = null;
                while ( start_idx < end_idx - 1 ) {
                    middle_idx = ( start_idx + end_idx ) / 2;

                    middle = notes.get( middle_idx );

                    if ( middle.containsIndex( tick ) ) {
                        return middle.findNode( tick );
                    }
                    // first tracks the latest probed note starting before tick, so when no probed
                    // note holds tick the search asks that note.
                    if ( middle.start < tick ) {
                        start_idx = middle_idx;
                        first = middle;
                    }
                    else {
                        end_idx = middle_idx;
                    }
                }

                return first.findNode( tick );
            }
            else {
                // Linear path from a known index; returns null when no note from there holds tick.
                for ( int i = start; i < notes.size(); i++ ) {
                    if ( notes.get( i ).containsIndex( tick ) ) {
                        return notes.get( i ).findNode( tick );
                    }
                }
            }
        }

        return null;
    }

    /**
     * Scans linearly from index 0, so among notes sharing note's start it returns the earliest,
     * which may be a different object from note; returns null when no note has that start.
     */
    public BranchNode findFirstAtStart( BranchNode note ) {
        for ( int i = 0; i < notes.size(); i++ ) {
            if ( notes.get( i ).start == note.start )
                return notes.get( i );
        }

        return null;
    }

    /**
     * The returned Range captures the current selection ticks; passing it to setSelection later
     * restores them.
     */
    public Range saveState() {
        Range ret = new Range( this );

        ret.start = selectionStart;
        ret.end = selectionEnd;

        return ret;
    }

    public void setSelection( Range range ) {
        selectionStart = range.start;
        selectionEnd = range.end;
    }

    /**
     * Returns null for any index outside the list, so callers can pass -1 from indexAtPosition
     * straight through and test for null.
     */
    public BranchNode getNote( int index ) {
        if ( index >= 0 && index < notes.size() ) {
            return notes.get( index );
        }

        return null;
    }

    public Box getSlur( int index ) {
        return slurs.get( index );
    }

    /**
     * x is in the parent's coordinates, so it is first made relative to this view. The loop finds
     * the first note whose x lies right of the point and takes the note before it. A note with
     * children narrows further to the child at or left of the point, or to its first child when
     * the point lies before every child. A point left of the first note gives null. The extra pass
     * at i == notes.size() compares against rel_x + 1, which is always right of the point, so a
     * point beyond every note picks the last note.
     */
    public BranchNode noteAtX( int x ) {
        int rel_x = x - getPoint().x;

        for ( int i = 0; i <= notes.size(); i++ ) {
            int rightmost = ( i < notes.size() ? notes.get( i ).getX() : ( rel_x + 1 ) );
            if ( rightmost > rel_x ) {
                if ( i != 0 ) {
                    BranchNode note = notes.get( i - 1 );

                    if ( note != null ) {
                        if ( note.getChildCount() > 0 ) {
                            ArrayList< BranchNode > children = note.getChildren();

                            for ( int j = 0; j < children.size(); j++ ) {
                                rightmost = children.get( j ).getX();

                                if ( rightmost > rel_x ) {
                                    if ( j == 0 ) {
                                        return children.get( 0 );
                                    }
                                    else {
                                        return children.get( j - 1 );
                                    }
                                }
                            }

                            // Every child starts at or left of the point, so the last child is the
                            // nearest one.
                            return children.get( children.size() - 1 );
                        }

                        return note;
                    }

                    return null;
                }
                else return null;
            }
        }
        return lastNote().getLastLeaf();
    }

    public BranchNode lastNote() {
        return ( notes.size() > 0 ? notes.get( notes.size() - 1 ) : null );
    }

    /**
     * Tests the three-character windows starting at pos, pos - 1 and pos - 2 against keyTokens. It
     * returns how many steps back the matching window starts (0, 1 or 2), or -1 when none matches.
     * A window is tested only when it starts at 0 or later and before length - 3, so at least one
     * character follows it. With a 10-character text and pos 8, the windows at 8 and 7 are skipped
     * and only the one at 6 is tested, giving 2 on a match.
     */
    private static int matchKeyToken( String val, int pos ) {
        int length = val.length();

        for ( int x = 0; x < 3; x++, pos-- ) {
            if ( pos >= 0 && pos < length - 3 ) {
                String target = val.substring( pos, pos + 3 );
                for (int i = 0; i < keyTokens.length; i++) {
                    if (target.compareTo( keyTokens[i] ) == 0)
                        return x;
                }
            }
        }
        return -1;
    }

    /**
     * Gives each note at most one character of value as its label and records lyric underline
     * ranges in lineBreaks. prev_focus indexes the next unused character, latest_tick is the
     * furthest tick reached by any earlier note's values, and line_break holds the first index of
     * an open range, or -1. A note covered by an earlier value, a "-" character, or a note with
     * more than one child opens or extends a range. The next note that takes a real character, or
     * for which startsUnset() is true, closes it as the pair (opening index, i - 1).
     */
    public void setText( String value ) {
        int value_length = value.length();

        // strip control characters
        for ( int i = 0; i < value_length; ) {
            // i only advances when the character is kept, so runs of consecutive characters below
            // 0x14 are all removed; the length is refreshed after each cut.
            int key = value.charAt( i );

            if ( key < 0x14 ) {
                value = value.substring( 0, i ) + value.substring( i + 1, value_length );
                value_length = value.length();
            }
            else i++;
        }

        value_length = value.length();

        int prev_focus = 0;
        lineBreaks.clear();
        // Last result of matchKeyToken; it is copied into each labelled note's focus and into the
        // focus of notes covered by a value.
        int alt_focus = -1;
        int line_break = -1;
        // -1 means no note has values yet, so the first note is never treated as covered.
        int latest_tick = -1;

        for ( int i = 0; i < notes.size(); i++ ) {
            BranchNode _note = notes.get( i );

            // prev_focus only exceeds the length after some note saw it equal to the length. From
            // then on, notes get empty labels and focus -1, and any open range is closed at the
            // previous note.
            if ( prev_focus > value_length ) {
                _note.setLabel( "" );
                _note.focus = -1;

                if ( line_break >= 0 ) {
                    lineBreaks.add( line_break );
                    lineBreaks.add( i - 1 );
                    line_break = -1;
                }

                continue;
            }

            // A start at or before latest_tick means an earlier note's value still covers this
            // note. No character is consumed, and the note joins the open underline range or opens
            // one.
            if ( _note.start <= latest_tick ) {
                _note.setLabel( "" );
                _note.focus = alt_focus;

                if ( line_break < 0 ) {
                    line_break = i;
                }
            }
            else if (!_note.startsUnset()) {
                if (prev_focus < value_length) {
                    // Called before the label is taken, so focus records whether a token begins at
                    // this character or up to two characters earlier.
                    alt_focus = matchKeyToken(value, prev_focus);

                    // 하나의 음표에 하나의 음절만 입력 가능
                    _note.setLabel( value.substring( prev_focus, prev_focus + 1 ) );

                    // A "-" consumes its character but shows nothing, and opens an underline range
                    // if none is open.
                    if ( _note.getLabel().compareTo( "-" ) == 0 ) {
                        _note.setLabel( "" );

                        if (line_break < 0) {
                            line_break = i;
                        }
                    }
                    else if ( line_break >= 0 ) {
                        // A real syllable ends the open range at the previous note. A note with
                        // more than one child then opens a new range at itself, so the underline
                        // runs across its children.
                        lineBreaks.add( line_break );
                        lineBreaks.add( i - 1 );

                        if ( _note.getChildCount() > 1 )
                            line_break = i;
                        else
                            line_break = -1;
                    }
                    else {
                        if ( _note.getChildCount() > 1 )
                            line_break = i;
                    }
                }
                else {
                    // Reached when the text was used up exactly (prev_focus equals the length).
                    // The label is empty and any open range is closed; prev_focus still advances
                    // below, so later notes go to the first branch.
                    _note.setLabel( "" );

                    if ( line_break >= 0 ) {
                        lineBreaks.add( line_break );
                        lineBreaks.add( i - 1 );

                        line_break = -1;
                    }
                }

                _note.focus = alt_focus;
                prev_focus++;
            }
            else {
                // Notes for which startsUnset() is true take no character and end any open range.
                if ( line_break >= 0 ) {
                    lineBreaks.add( line_break );
                    lineBreaks.add( i - 1 );

                    line_break = -1;
                }

                _note.setLabel( "" );
            }

            // Only values extend latest_tick; a note's span alone never marks later notes as
            // covered. With start 960 and values 480 and 1440, latest_tick becomes 2400.
            if ( _note.getValueCount() > 0 ) {
                for ( int j = 0; j < _note.getValueCount(); j++ )
                    latest_tick = Math.max( latest_tick, _note.start + _note.getValue( j ) );
            }
        }

        // A range still open after the last note is closed at the final index. Take text "a-b" and
        // three notes with no values, at most one child each, and startsUnset() false. The labels
        // become "a", "" and "b"; the "-" opens a range at 1 that "b" closes, leaving lineBreaks
        // [1, 1].
        if ( line_break >= 0 ) {
            lineBreaks.add( line_break );
            lineBreaks.add( notes.size() - 1 );
        }
    }

    /**
     * Draws the staff as one horizontal strip between x1 and x2 in parent coordinates. The canvas
     * offset is moved to this view and restored at the end. The selection band, staff lines and
     * header are drawn before the clip. Notes, beams, slurs, ties and underline ranges are drawn
     * inside a clip taken between saveCanvas and restoreCanvas. The beam, slur and tie loops break
     * at the first item starting right of x2, so those lists must be in left-to-right order.
     */
    public void draw( ChartPainter canvas, ScoreEditor parent, int x1, int x2 ) {
        int x_offset = getX();
        int y_offset = getY();
        canvas.shiftOffset( x_offset, y_offset );

        // Left edge of the visible area in unscaled units; the header is drawn from there, so it
        // stays in view while the strip is scrolled.
        int clip_x = -canvas.unscaleLength( canvas.getOrigin().x );

        // Converts x1 and x2 to this view's coordinates; clamping to 0 keeps the clip from
        // reaching left of the view.
        x1 = Math.max( 0, x1 - x_offset );
        x2 = Math.max( 0, x2 - x_offset );

        int ink_color = 0xFF000000;
        Timeline timeline = parent.getTimeline();
        int left = selectionStart;
        int right = selectionEnd;

        // The band is shaded only for a non-empty selection. Its x comes from the timeline so it
        // lines up with the bar layout, and it is clamped so it does not start before x1.
        if ( left >= 0 && left < right ) {
            int clear_x1 = Math.max( x1, timeline.getEndPosition( left ) );
            int clear_x2 = Math.max( x1, timeline.getEndPosition( right ) );
            Rect band = new Rect( clear_x1, -48, clear_x2, 0 );

            canvas.fillRect( band, 0xFFC0C0C0 );
        }

        int x = Math.max( 0, clip_x - x_offset );

        for ( int i = 1; i <= 5; i++ ) {
            canvas.drawSegment( x, 480, -i * 8, 1, 0xFF000000 );
        }

        int scaled_x = Math.max( 0, canvas.scaleLength( x_offset ) + canvas.getOrigin().x );
        // The header is black while the view's left edge is right of the canvas origin, and grey
        // once the view has scrolled past it.
        int header_color = ( scaled_x > 0 ? 0xFF000000 : 0xFF808080 );

        canvas.drawArrow( x + 15, -8, clef, header_color, true );
        canvas.drawTicks( scaled_x + canvas.scaleLength( columnOffsets[1] ), -24, clef, keyOffset, header_color, true );
        canvas.drawDigits( x + 50, -24, timeNumerator, timeDenominator, header_color, true );
        // drawClippedLabel with 0 is only drawn when x is 0, that is, when the header has not been
        // shifted by scrolling.
        if ( x == 0 ) {
            canvas.drawClippedLabel( x, -8, 0, ink_color );
        }

        int note_x;

        canvas.saveCanvas();

        // Clips to the requested x range with 80 units above and below the staff; the header drawn
        // before this point is not clipped.
        canvas.clipTo( new Rect( x1, -80, x2, 80 ) );

        // Nothing inside the clip is drawn when the timeline has no bars.
        if ( timeline.getBarCount() > 0 ) {
            for ( int i = 0; i < timeline.getBarCount(); i++ ) {
                ChartStyle section = timeline.getBar( i );
                x = section.getStartX() + section.getWidth();

                if ( x > x2 ) break;
                if ( x < x1 ) continue;

                // Only the final bar gets closing label 7 at x 480; earlier bars in range draw
                // nothing in this loop.
                if ( i >= timeline.getBarCount() - 1 ) {
                    canvas.drawClippedLabel( 480, -8, 7, ink_color );
                }
            }

            int last_focus = -1;
            BranchNode first;
            BranchNode last;

            for ( int i = 0; i < timeline.getBarCount(); i++ ) {
                ChartStyle section = timeline.getBar( i );
                x = section.getStartX();
                int w = section.getWidth();

                if ( x + w < x1 ) continue;
                if ( x >= x2 ) break;

                // Each bar covers the inclusive tick range i * ticksPerMeasure to (i + 1) *
                // ticksPerMeasure - 1; with 1920 ticks per bar, bar 2 covers 3840 to 5759.
                int tick_offset = ticksPerMeasure;
                int start_tick = tick_offset * i;
                int end_tick = tick_offset * ( i + 1 ) - 1;

                ArrayList< BranchNode > collected = new ArrayList< BranchNode >();

                // last_focus carries the index where the previous bar's scan stopped, so each bar
                // resumes there instead of searching again.
                last_focus = collectNotesInRange( last_focus, start_tick, end_tick, collected );

                for ( int j = 0; j < collected.size(); j++ ) {
                    BranchNode note = collected.get( j );
                    note_x = note.getX();

                    // A 50-unit margin lets notes just outside the clip still draw, since their
                    // glyphs can reach into it; the break relies on leaves being in x order.
                    if ( note_x < x1 - 50 ) continue;
                    if ( note_x > x2 + 50 ) break;

                    boolean highlight = containsElement( note );

                    note.draw( canvas, parent, highlight );
                }
            }

            // Beams, slurs and ties are drawn after the notes, so they paint over them.
            for ( int i = 0; i < beams.size(); i++ ) {
                Selection beam = beams.get( i );
                Selection.Span span = beam.span;

                if ( span.to.x < x1 ) continue;
                if ( span.from.x > x2 ) break;

                boolean is_selected = containsElement( beam );

                beam.draw( canvas, parent, is_selected );
            }

            for ( int i = 0; i < slurs.size(); i++ ) {
                Box slur = slurs.get( i );
                Point bottom_right = slur.getBottomRight();

                if ( bottom_right.x < x1 ) continue;
                if ( slur.getTopLeft().x > x2 ) break;

                boolean is_selected = containsElement( slur );

                slur.draw( canvas, parent, is_selected );
            }

            for ( int i = 0; i < ties.size(); i++ ) {
                Glissando tie = ties.get( i );
                Point loc = tie.endPoint;

                if ( loc.x < x1 ) continue;
                if ( tie.startPoint.x > x2 ) break;

                tie.draw( canvas, parent, containsElement( tie ) );
            }

            // lines under the note ranges collected in setText
            for ( int i = 0; i < lineBreaks.size(); i += 2 ) {
                int start_idx = lineBreaks.get( i + 0 );
                int end_idx = lineBreaks.get( i + 1 );

                if ( start_idx >= 0 && start_idx < notes.size() && end_idx >= 0 && end_idx < notes.size() ) {
                    first = notes.get( start_idx );
                    // A range whose first note has more than one child starts its line at the
                    // second child, unless isPlaceholderLabel() is true.
                    if ( first.getChildCount() > 1 && !first.isPlaceholderLabel() ) first = first.getChild( 1 );

                    last = notes.get( end_idx ).getLastLeaf();

                    // The line extends 2 units left of the first node and 12 units right of the
                    // last leaf's x.
                    int start_x = first.getX() - 2;
                    int end_x = last.getX() + 10 + 2;

                    if ( end_x < x1 ) continue;
                    if ( start_x > x2 ) break;

                    canvas.drawSegment( start_x, end_x, 40, 1, ink_color );
                }
            }
        }

        // restoreCanvas drops the clip before the offset is undone, matching the saveCanvas taken
        // after the offset shift.
        canvas.restoreCanvas();

        canvas.shiftOffset( -x_offset, -y_offset );
    }

    /**
     * Draws the staff as rows of bars. Each timeline bar sits on row section.index, shifted by
     * row_height * index in y, with its own staff lines, header (when showLabel is set), notes,
     * chord label, beams and slurs. Ties and underline ranges are drawn after all bars because
     * they may cross rows; they use the row extents gathered in the bar loop. Anything outside the
     * canvas's visible rectangle, computed here in unscaled units, is skipped.
     */
    public void draw( ChartPainter canvas, ScoreEditor parent, int offset_x, int end_x, int offset_y, int row_height ) {
        Rect bounds = canvas.getScaledBounds();
        int clip_x1 = -canvas.unscaleLength( canvas.getOrigin().x );
        int clip_y1 = -canvas.unscaleLength( canvas.getOrigin().y );
        int clip_x2 = clip_x1 + bounds.width();
        int clip_y2 = clip_y1 + bounds.height();

        // Clamped at 0 so the visible area never starts above or left of the canvas origin.
        clip_x1 = Math.max( 0, clip_x1 );
        clip_y1 = Math.max( 0, clip_y1 );

        canvas.shiftOffset( offset_x, offset_y );

        Timeline timeline = parent.getTimeline();
        // first and last bar index of every staff line, in pairs
        ArrayList< Integer > columns = new ArrayList<>();
        // left becomes the leftmost note-area start across all bars (bar start plus
        // columnOffsets[2]) and right the rightmost bar end; together they bound the continuation
        // pieces of ties that cross rows.
        int left = 100000, right = -1;
        int prev_row = -1;

        for ( int i = 0; i < timeline.getBarCount(); i++ ) {
            ChartStyle section = timeline.getBar( i );
            int x1 = section.getStartX();
            int x2 = section.getStartX() + section.getWidth();

            leftInset = section.getLeftInset();

            int row = section.index;

            left = Math.min( left, x1 + columnOffsets[2] );
            right = Math.max( right, x2 );

            // A new row records i - 1 to close the previous row and i to open the new one. With
            // bars 0 to 2 on row 0 and bars 3 to 4 on row 1, this gives [0, 2, 3, 4] once the
            // final index is added after the loop. Row indexes must start at 0 and rise by one,
            // because later code reads the pair for row j at positions 2j and 2j + 1.
            if ( prev_row != section.index ) {
                if ( i > 0 )
                    columns.add( i - 1 );

                columns.add( i );
            }

            prev_row = section.index;

            int y1 = section.index * row_height;
            int dy = row_height / 2;

            Point begin = canvas.addOffset( new Point( x1, y1 - dy ) );
            Point end = canvas.addOffset( new Point( x2, y1 + dy ) );

            // The visibility test comes after the columns and left/right bookkeeping, so
            // off-screen bars still contribute to the row extents that cross-row ties and
            // underlines need.
            if ( begin.x > clip_x2 || end.x < clip_x1 || begin.y > clip_y2 || end.y < clip_y1 ) continue;

            // Shifts to this bar's row; the matching shift back at the end of the iteration
            // restores the offset for the next bar.
            canvas.shiftOffset( 0, y1 );

            for ( int j = 1; j <= 5; j++ ) {
                canvas.drawSegment( x1, x2, -j * 8, 1, 0xFF000000 );
            }

            boolean has_headmarks = section.showLabel;
            int ink_color = 0xFF000000;

            if ( has_headmarks ) {
                canvas.drawArrow( x1 + columnOffsets[0], -8, clef, ink_color, false );
                canvas.drawTicks( x1 + columnOffsets[1], -24, clef, keyOffset, ink_color, false );
                // The time signature is drawn only on the first row.
                if ( row == 0 ) {
                    canvas.drawDigits( x1 + columnOffsets[2], -24, timeNumerator, timeDenominator, ink_color, false );
                }
            }

            int endcap = 0;

            // Only the final bar gets closing label 7; every other bar gets label 0 at its right
            // edge.
            if ( i >= timeline.getBarCount() - 1 ) endcap = 7;

            canvas.drawClippedLabel( x2, -8, endcap, ink_color );

            int start_tick = ticksPerMeasure * i;
            int end_tick = ticksPerMeasure * ( i + 1 ) - 1;

            ArrayList< BranchNode > collected = new ArrayList<>();

            // Each bar passes -1, so a fresh search runs for every bar.
            collectNotesInRange( -1, start_tick, end_tick, collected );
            for ( int j = 0; j < collected.size(); j++ ) {
                BranchNode note = collected.get( j );
                int note_x = note.getX();

                note_x += offset_x;

                if ( note_x < clip_x1 - 50 ) continue;
                if ( note_x > clip_x2 + 50 ) break;

                note.draw( canvas, parent, containsElement( note ) );
            }

            // Chord labels are updated on every draw: tick and x come from this bar, measure is
            // set to the row index, and the position is set after drawing.
            if ( bars.size() > 0 ) {
                Labels label = bars.get( i );

                label.setTick( start_tick );
                label.setX( leftInset + x1 );
                label.measure = row;

                label.draw( canvas, parent, containsElement( label ) );

                label.setPosition( x1 + leftInset, -64 );
            }
            // layoutCore splits beams and slurs at measure boundaries, so these overlap tests
            // normally return only the pieces belonging to this bar.
            ArrayList<Selection> bar_beams = new ArrayList<Selection>();
            collectBeamsInRange( start_tick, end_tick, bar_beams );
            for ( int j = 0; j < bar_beams.size(); j++ ) {
                Selection beam = bar_beams.get( j );

                beam.draw( canvas, parent, false );
            }

            ArrayList<Box> bar_slurs = new ArrayList<Box>();
            collectSlursInRange( start_tick, end_tick, bar_slurs );
            for ( int j = 0; j < bar_slurs.size(); j++ ) {
                Box slur = bar_slurs.get( j );

                slur.draw( canvas, parent, false );
            }

            canvas.shiftOffset( 0, -y1 );
        }
        // Closes the last row's pair.
        columns.add( timeline.getBarCount() - 1 );

        for ( int i = 0; i < ties.size(); i++ ) {
            Glissando tie = ties.get( i );
            int tie_start = tie.start;
            // Finds the bar of each tie end. For a value tie (beamSegment false), the start bar
            // comes from the last leaf of the note starting at tie.start, so a tie leaving a note
            // with children begins from its final child.
            int start_bar = tie_start / ticksPerMeasure;
            int end_bar = tie.end / ticksPerMeasure;

            if ( !tie.beamSegment ) {
                BranchNode note = getNote( indexAtPosition( -1, tie_start ) );

                if ( note != null )
                    start_bar = note.getLastLeaf().start / ticksPerMeasure;
            }

            ChartStyle start_barline = timeline.getBar( start_bar );
            ChartStyle end_barline = timeline.getBar( end_bar );
            int line_y1 = start_barline.index;
            int line_y2 = end_barline.index;

            // When both ends are on the same row, the tie is drawn once, shifted to that row, if
            // it overlaps the visible x range.
            if ( line_y1 == line_y2 ) {
                int y1 = line_y1 * row_height;

                if ( tie.endPoint.x + offset_x > clip_x1 && tie.startPoint.x + offset_x < clip_x2 ) {
                    canvas.shiftOffset( 0, y1 );

                    tie.draw( canvas, parent, false );

                    canvas.shiftOffset( 0, -y1 );
                }
            } else {
                Glissando segment = new Glissando( this );

                // A tie without segments is redrawn once per row. The first row runs from its
                // start to right, middle rows from left to right at the start height, and the last
                // row from left to its end point.
                if ( tie.countSegments() == 0 ) {
                    segment.copyFrom( tie );

                    int start_x = segment.startPoint.x;
                    int start_y = segment.startPoint.y;
                    int stop_x = segment.endPoint.x;
                    int stop_y = segment.endPoint.y;
                    boolean is_inverted = segment.inverted;

                    for ( int j = line_y1; j <= line_y2; j++ ) {
                        int y1 = j * row_height;

                        canvas.shiftOffset( 0, y1 );

                        int x_start, x_end, y_end;

                        if ( line_y1 == j ) {
                            x_start = start_x;
                            x_end = right;
                            y_end = stop_y;
                        }
                        else {
                            x_start = left;

                            if ( line_y2 != j ) {
                                x_end = right;
                                y_end = start_y;
                            }
                            else {
                                x_end = stop_x;
                                y_end = stop_y;
                            }
                        }

                        segment.setPoints( x_start, start_y, x_end, y_end, is_inverted );

                        segment.draw( canvas, parent, false );

                        canvas.shiftOffset( 0, -y1 );
                    }
                }
                else {
                    // A tie with segments (one per chord item, from connectTie) has each segment
                    // cut the same way per row; on the last row only x_start changes, to left.
                    for ( int j = line_y1; j <= line_y2; j++ ) {
                        int y1 = j * row_height;

                        canvas.shiftOffset( 0, y1 );

                        for ( int k = 0; k < tie.countSegments(); k++ ) {
                            segment.copyFrom( tie.getSegment( k ) );
                            int x_start = segment.startPoint.x;
                            int y_start = segment.startPoint.y;
                            int x_end = segment.endPoint.x;
                            int y_end = segment.endPoint.y;
                            boolean is_inverted = segment.inverted;

                            if ( line_y1 == j ) {
                                x_end = right;
                            }
                            else {
                                x_start = left;

                                if ( line_y2 != j ) {
                                    x_end = right;
                                    y_end = y_start;
                                }
                            }

                            segment.setPoints( x_start, y_start, x_end, y_end, is_inverted );

                            segment.draw( canvas, parent, false );
                        }

                        canvas.shiftOffset( 0, -y1 );
                    }
                }
            }
        }

        // Underline ranges from setText are drawn per row, like ties.
        for ( int i = 0; i < lineBreaks.size(); i += 2 ) {
            int start_idx = lineBreaks.get( i + 0 );
            int end_idx = lineBreaks.get( i + 1 );

            if ( start_idx >= 0 && start_idx < notes.size() && end_idx >= 0 && end_idx < notes.size() ) {
                BranchNode first = notes.get( start_idx );
                if ( first.getChildCount() > 1 && !first.isPlaceholderLabel() ) first = first.getChild( 1 );

                BranchNode last = notes.get( end_idx ).getLastLeaf();

                int x1 = first.getX() - 2;
                int x2 = last.getX() + 10 + 2;

                // The rows of the range's two ends are found through their bars; a range on one
                // row becomes a single line.
                int column_idx = first.start / ticksPerMeasure;
                int column_idx_1 = last.start / ticksPerMeasure;
                ChartStyle start_column = timeline.getBar( column_idx );
                ChartStyle end_column = timeline.getBar( column_idx_1 );

                int line_idx1 = start_column.index;
                int line_idx2 = end_column.index;

                if ( line_idx1 == line_idx2 ) {
                    int y1 = line_idx1 * row_height;

                    if ( x2 + offset_x > clip_x1 && x1 + offset_x < clip_x2 ) {
                        canvas.shiftOffset( 0, y1 );

                        canvas.drawSegment( x1, x2, 40, 1, 0xFF000000 );

                        canvas.shiftOffset( 0, -y1 );
                    }
                }
                else {
                    // For a range that spans rows, each row's pair in columns gives its first and
                    // last bar. The first row runs from the range start to its last bar's start
                    // plus right inset. Middle rows span their bars' insets. The last row runs
                    // from its first bar's left inset to the range end.
                    for ( int j = line_idx1; j <= line_idx2; j++ ) {
                        // The pair for row j sits at positions 2j and 2j + 1 of columns.
                        int idx = j * 2;

                        column_idx = ( columns.get( idx + 0 ) );
                        column_idx_1 = ( columns.get( idx + 1 ) );
                        start_column = timeline.getBar( column_idx );
                        end_column = timeline.getBar( column_idx_1 );
                        int y1 = j * row_height;

                        int start_x1, start_x2;

                        canvas.shiftOffset( 0, y1 );

                        if ( j == line_idx1 ) {
                            start_x2 = end_column.getStartX() + end_column.getRightInset();
                            start_x1 = x1;
                        }
                        else if ( j == line_idx2 ) {
                            start_x1 = start_column.getStartX() + start_column.getLeftInset();
                            start_x2 = x2;
                        }
                        else {
                            start_x1 = start_column.getStartX() + start_column.getLeftInset();
                            start_x2 = end_column.getStartX() + end_column.getRightInset();
                        }
                        canvas.drawSegment( start_x1, start_x2, 40, 1, 0xFF000000 );

                        canvas.shiftOffset( 0, -y1 );
                    }
                }
            }
        }

        // Undoes the initial shift, so the caller's canvas offset is unchanged.
        canvas.shiftOffset( -offset_x, -offset_y );
    }

    public void setSystemLines( int lines ) {
        systemLines = lines;
    }

    public void setTimeSignature( int numerator, int denominator ) {
        timeNumerator = numerator;
        timeDenominator = denominator;
    }

    public int getKeyOffset() {
        return keyOffset;
    }

    public void setKeyOffset( int keyOffset ) {
        this.keyOffset = keyOffset;
    }

    /**
     * Divisor for every bar computation; it must be non-zero before layout or the multi-row draw.
     */
    public void setTicksPerMeasure( int ticks_per_measure ) {
        this.ticksPerMeasure = ticks_per_measure;
    }

    /**
     * Returns the first beam whose inclusive tick range holds position, or -1; with overlapping
     * beams, the earlier one in the list wins.
     */
    public int beamIndexAt( int position ) {
        for ( int i = 0; i < beams.size(); i++ ) {
            Selection beam = beams.get( i );
            if ( position >= beam.start &&
                    position <= beam.end ) {
                return i;
            }
        }

        return -1;
    }

    public int getBeamCount() {
        return beams.size();
    }

    public Selection getBeam( int index ) {
        if ( index >= 0 && index < beams.size() )
            return beams.get( index );

        return null;
    }

    /**
     * Returns indices of ties whose inclusive start..end range holds tick. Unlike the other
     * finders, it returns null rather than an empty array when nothing matches.
     */
    public int[] findTiesAt( int tick ) {
        ArrayList< Integer > result = new ArrayList<>();
        for ( int j = 0; j < ties.size(); j++ ) {
            Glissando tie = ties.get( j );
            if ( tick >= tie.start &&
                    tick <= tie.end )
                result.add( j );
        }

        if ( result.size() == 0 )
            return null;

        int ret[] = new int[result.size()];
        for ( int i = 0; i < result.size(); i++ )
            ret[i] = result.get( i );

        return ret;
    }

    public int getTieCount() {
        return ties.size();
    }

    public Glissando getTie( int index ) {
        if ( index >= 0 && index < ties.size() )
            return ties.get( index );

        return null;
    }

    public int getSlurCount() {
        return slurs.size();
    }

    /**
     * Compares each label's tick against from..to, and does not stop early because no ordering is
     * assumed.
     */
    public int[] findSectionIndices( int index, int from, int to ) {
        ArrayList< Integer > result = new ArrayList<>();

        // index is a bar position, not a tick: bars before it are never reported, and the result
        // is an empty array when nothing matches.
        for ( int i = index; i < bars.size(); i++ ) {
            Labels label = bars.get( i );
            int tick = label.tick;

            if ( tick >= from && tick <= to )
                result.add( i );
        }

        int ret[] = new int[result.size()];
        for ( int i = 0; i < result.size(); i++ )
            ret[i] = result.get( i );

        return ret;
    }

    /**
     * Like findNoteIndices, but skips notes that computeTieAnchors anchored to an earlier note.
     */
    public int[] findFreeNoteIndices( int start, int from, int to ) {
        int first = start;
        ArrayList< Integer > result = new ArrayList<>();

        if ( start < 0 ) {
            first = findStartIndex( from );
            first = Math.max( 0, first );
        }

        // Unlike findNoteIndices, this does not break at to, so it visits every note from first
        // onward; anchor values are whatever the last computeTieAnchors call left.
        for ( int i = first; i < notes.size(); i++ ) {
            BranchNode note = notes.get( i );
            int tick = note.start;
            if ( tick >= from && tick <= to ) {
                if ( note.anchor == -1 )
                    result.add( i );
            }
        }

        int ret[] = new int[result.size()];

        for ( int i = 0; i < result.size(); i++ )
            ret[i] = result.get( i );

        return ret;
    }

    /**
     * Collects leaves of top-level notes whose tick range overlaps from..to: a leaf counts when it
     * starts before to and ends after from. Starting one note before findStartIndex(from) lets a
     * note that begins earlier but runs into the range be seen. With from 480 and to 960, a leaf
     * at 400 with span 160 is kept, and one starting at 960 is not. Returns the index of the last
     * note scanned, or 0 if none was.
     */
    public int collectOverlappingNotes( int start, int from, int to, ArrayList< BranchNode > result ) {
        if ( start < 0 ) {
            start = Math.max( 0, findStartIndex( from ) - 1 );
        }

        int last_idx = 0;

        for ( ; start < notes.size(); start++ ) {
            BranchNode note = notes.get( start );

            if ( note.start > to ) break;

            ArrayList< BranchNode > leaves = new ArrayList<>();
            note.collectLeaves( leaves );

            for ( int i = 0; i < leaves.size(); i++ ) {
                BranchNode leaf = leaves.get( i );
                int tick = leaf.start;

                if ( tick < to && tick + leaf.getSpan() > from )
                    result.add( leaf );
            }

            last_idx = start;
        }

        return last_idx;
    }

    /**
     * Collects the leaves whose own start lies in from..to inclusive; a leaf starting before from
     * is left out even if it sounds into the range. draw and layoutMeasures pass the returned
     * index back as start for the next bar. A non-negative start is used as given, without
     * stepping back.
     */
    public int collectNotesInRange( int start, int from, int to, ArrayList< BranchNode > result ) {
        if ( start < 0 ) {
            start = Math.max( 0, findStartIndex( from ) - 1 );
        }

        int last_idx = 0;

        for ( ; start < notes.size(); start++ ) {
            BranchNode note = notes.get( start );

            if ( note.start > to ) break;

            ArrayList< BranchNode > leaves = new ArrayList<>();
            note.collectLeaves( leaves );

            for ( int i = 0; i < leaves.size(); i++ ) {
                BranchNode leaf = leaves.get( i );
                int tick = leaf.start;

                if ( tick >= from && tick <= to )
                    result.add( leaf );
            }

            last_idx = start;
        }

        return last_idx;
    }

    /**
     * Filters on each top-level note's start instead of each leaf's: every leaf of a note starting
     * in from..to is added, even leaves that start after to. Notes starting before from are
     * skipped without ending the scan. The first note after to ends it and returns the index of
     * the last note added, or 0 if none was.
     */
    public int collectNotesFrom( int start, int from, int to, ArrayList< BranchNode > result ) {
        if ( start < 0 ) {
            start = Math.max( 0, findStartIndex( from ) - 1 );
        }

        int last_idx = 0;

        for ( ; start < notes.size(); start++ ) {
            BranchNode note = notes.get( start );
            int tick = note.start;

            if ( tick >= from ) {
                if ( tick > to ) return last_idx;

                ArrayList< BranchNode > leaves = new ArrayList<>();
                note.collectLeaves( leaves );

                for ( int i = 0; i < leaves.size(); i++ )
                    result.add( leaves.get( i ) );

                last_idx = start;
            }
        }

        return last_idx;
    }

    /**
     * Adds beams whose inclusive tick range overlaps from..to; the return value is always 0.
     */
    public int collectBeamsInRange( int from, int to, ArrayList< Selection > result ) {
        for ( int i = 0; i < beams.size(); i++ ) {
            Selection beam = beams.get( i );

            if ( beam.start <= to && beam.end >= from )
                result.add( beam );
        }

        return 0;
    }

    /**
     * Adds slurs whose startTick..endTick range overlaps from..to; the return value is always 0.
     */
    public int collectSlursInRange( int from, int to, ArrayList< Box > result ) {
        for ( int i = 0; i < slurs.size(); i++ ) {
            Box slur = slurs.get( i );

            if ( slur.startTick <= to && slur.endTick >= from )
                result.add( slur );
        }

        return 0;
    }

    /**
     * Returns fixed values for clefs 0 to 6; any other clef gets the same 60 as clef 0.
     */
    public int getLineSpacing() {
        switch ( clef ) {
            case 0:
                return 60;
            case 1:
                return 40;
            case 2:
                return 57;
            case 3:
                return 53;
            case 4:
                return 50;
            case 5:
                return 47;
            case 6:
                return 43;
            default:
                return 60;
        }
    }

    /**
     * Each clef sets transpose, which layoutPositions adds to every pitch's step. Clef 1 gives 40
     * - 28 = 12, and clefs outside 0 to 6 give 0. The clef is stored even when it matched no case.
     */
    public void setClef( int clef ) {
        transpose = 0;
        switch ( clef ) {
            case 0:
                transpose = 0;
                break;
            case 1:
                transpose = 40;
                transpose -= 28;
                break;
            case 2:
                transpose = 2;
                break;
            case 3:
                transpose = 4;
                break;
            case 4:
                transpose = 6;
                break;
            case 5:
                transpose = 8;
                break;
            case 6:
                transpose = 10;
                break;
        }
        this.clef = clef;
    }

    /**
     * Recomputes start ticks, bar numbers and spans by placing each note after the previous note
     * of the same scale, then converts value entries into tick lengths. scale must be 1 to 8,
     * because scale - 1 indexes the eight-entry arrays. latest_end holds each scale's running end
     * tick, and latest_start holds the span just computed.
     */
    public void layoutNotes() {
        int[] latest_end = new int[8];
        int[] latest_start = new int[8];
        BranchNode last_note = null;
        int pedal = -1;

        for ( int i = 0; i < latest_end.length; i++ ) {
            latest_end[i] = 0;
            latest_start[i] = 0;
        }

        for ( int i = 0; i < notes.size(); i++ ) {
            last_note = notes.get( i );
            int scale = last_note.scale;

            // The note starts where the previous note of its scale ended, and style receives its
            // bar number: with 1920 ticks per bar, a start of 4000 gives 2.
            last_note.start = latest_end[scale - 1];
            last_note.style = latest_end[scale - 1] / ticksPerMeasure;
            last_note.setItemsValue( last_note.depth );

            // The span from Node.durationTicks(depth) is passed to setSpan and then read back
            // through getSpan; that read-back value advances the running end.
            latest_start[last_note.scale - 1] = Node.durationTicks( last_note.depth );
            last_note.setSpan( latest_start[last_note.scale - 1] );
            latest_start[last_note.scale - 1] = last_note.getSpan();

            // pedal is a countdown started by a note with selected > 0. With selected 3 on note A,
            // followed by B, C, D and E: A, B and C are pinned, B, C and D are expanded, and E is
            // neither. layoutCore later beams the run A to D.
            if ( pedal >= 0 )
                last_note.expanded = true;
            else
                last_note.expanded = false;

            if ( last_note.selected > 0 ) pedal = last_note.selected;

            if ( pedal > 0 )
                last_note.pinned = true;
            else
                last_note.pinned = false;

            pedal--;

            latest_end[last_note.scale - 1] += latest_start[last_note.scale - 1];
        }

        // The final note never stays pinned, so the run walk in layoutCore, which steps to the
        // next note while the current one is pinned, stops on it.
        if ( last_note != null ) last_note.pinned = false;

        // 연음(tie) 길이 조정
        for ( int i = 0; i < notes.size(); i++ ) {
            BranchNode note = notes.get( i );

            for ( int j = 0; j < note.getValueCount(); j++ ) {
                // Each value is read as a count of notes ahead in the list and replaced by the
                // tick distance to that note's start; beyond the list, it measures to the end of
                // this note's scale. With a note at 960 with value 2, and the note two places
                // later at 1920, the value becomes 960.
                BranchNode next_note = getNote( i + note.getValue( j ) );

                note.setValueAt( j, ( next_note != null ? next_note.start : latest_end[note.scale - 1] ) - note.start );
            }
        }
    }

    /**
     * Calls shiftItems(dx, keyOffset) on every note whose start lies from start (inclusive) to end
     * (exclusive); a zero dx does nothing.
     */
    public void shiftRange( int start, int end, int dx ) {
        if ( dx == 0 ) return;

        for ( int i = 0; i < notes.size(); i++ ) {
            BranchNode note = notes.get( i );

            if ( note.start >= start && note.start < end ) {
                note.shiftItems( dx, keyOffset );
            }
        }
    }

    /**
     * Inserts dt ticks at tick start; a negative dt removes them. A selection that begins exactly
     * at start only moves for a positive dt, and its end moves when it lies after start. Notes at
     * or after start move by dt, and a value range that strictly covers start grows by dt. For
     * example, a note at 0 with value 960, given start 480 and dt 240, ends with value 1200.
     */
    public void shiftPositions( int start, int dt ) {
        int sel_start = selectionStart;
        int sel_end = selectionEnd;

        if ( sel_start >= 0 && sel_start < sel_end ) {
            if ( sel_start == start ) {
                if ( dt > 0 ) sel_start += dt;
            } else if ( sel_start > start )
                sel_start += dt;


            if ( sel_end > start )
                sel_end += dt;


            selectionStart = sel_start;
            selectionEnd = sel_end;
        }

        int count = notes.size();

        for ( int i = 0; i < count; i++ ) {
            BranchNode note = notes.get( i );
            int tick = note.start;

            if ( tick >= start )
                note.start = tick + dt;

            if ( note.getValueCount() > 0 ) {
                for ( int j = 0; j < note.getValueCount(); j++ ) {
                    int location = note.start;

                    // location is read after the move, so for a positive dt a note that was itself
                    // shifted never has its values changed here.
                    if ( start > location && start <= location + note.getValue( j ) ) {
                        note.setValueAt( j, note.getValue( j ) + dt );
                    }
                }
            }
        }
    }

    public int getNoteCount() {
        return notes.size();
    }

    /**
     * The caller chooses the index, and the start-tick order of notes must still hold afterwards.
     */
    public void insertNote( int index, BranchNode note ) {
        notes.add( index, note );
    }

    /**
     * Appends without sorting; the note must not start before the current last note.
     */
    public void addNote( BranchNode note ) {
        notes.add( note );
    }

    public void addTie( Glissando tie ) {
        ties.add( tie );
    }

    public void addBeam( Selection beam ) {
        beams.add( beam );
    }

    /**
     * Inserts before the first note whose start is at or after note.start, so a new note goes
     * ahead of existing notes with the same start. With starts 0, 480, 480 and a new note at 480,
     * findStartIndex gives 1 and the note is inserted at 1.
     */
    public void insertSortedNote( BranchNode note ) {
        int start = findStartIndex( note.start );
        start = Math.max( 0, start );

        for ( int i = start; i < notes.size(); i++ ) {
            if ( note.start <= notes.get( i ).start ) {
                notes.add( i, note );

                return;
            }
        }
        notes.add( note );
    }

    /**
     * Searches by identity from the first note sharing note.start, so note.start must be the
     * note's current start; returns -1 if the object is not found from there.
     */
    public int indexOfNote( BranchNode note ) {
        int start = findStartIndex( note.start );
        start = Math.max( 0, start );

        for ( int i = start; i < notes.size(); i++ ) {
            if ( note == notes.get( i ) ) {
                return i;
            }
        }

        return -1;
    }

    public int getClef() {
        return clef;
    }

    /**
     * Fills dest with one segment per chord item when both chords have the same item count; with
     * differing counts, dest gets no segments. Segment ends come from the first item's x, shifted
     * when neighbouring items sit a second apart, and from the x distance between the two chords.
     */
    private void connectTie( Glissando dest, BranchNode first, BranchNode last ) {
        int dx = last.x - first.x;
        Note ref_note = first.getFirstItem();
        Note dest_note = first.getLastItem();
        int start_x = ref_note.x;
        int end_x = start_x;

        // shift the tie when two neighbouring chord notes are a second apart
        if ( ref_note != null && ref_note != dest_note ) {
            while ( true ) {
                ref_note = first.nextItem( ref_note );

                if ( ref_note == null ) break;

                Node prev_note = first.previousItem( ref_note );

                // 4 y units is one step in the y formula of layoutPositions, so this finds
                // neighbouring items one step apart. For a top-down stem, the tie starts 10 units
                // further right and ends at the old start; otherwise only the end moves 10 left.
                if ( Math.abs( ref_note.y - prev_note.y ) == 4 ) {
                    if ( first.isTopDown() ) {
                        end_x = start_x;
                        start_x += 10;
                    } else {
                        end_x = start_x - 10;
                    }
                    break;
                }
            }
        }

        int item_count = first.countItems();

        // one tie segment per chord note when both chords have the same size
        if ( item_count == last.countItems() ) {
            // inverted_count counts the items whose segment gets inverted = true. That is half the items,
            // rounded up for odd counts when the stem is not top-down. With 3 items and a stem
            // that is not top-down, the first two are inverted and the third is not.
            int inverted_count = item_count / 2;

            if ( item_count % 2 == 1 && !first.isTopDown() )
                inverted_count++;

            ref_note = first.getFirstItem();
            // Chords at x 100 and 160 with no seconds give start_x 110, so the segments run from x
            // 112 to 100 + 60 - 2 = 158.
            start_x += 10;
            int from_x = start_x + 2;
            int to_x = end_x + dx - 2;

            while ( ref_note != null ) {
                Glissando tie = new Glissando( this );

                tie.copyFrom( dest );

                int note_y = ref_note.getY();

                tie.setPoints( from_x, note_y, to_x, note_y, inverted_count > 0 );
                dest.addSegment( tie );

                ref_note = first.nextItem( ref_note );
                inverted_count--;
            }
        }
    }

    /**
     * Writes seek into every slot of mask whose degree belongs to the key signature. keys entries
     * are read from row offset of Tables.sharpSteps (seek 1) or Tables.flatSteps (otherwise). Each
     * entry maps to a degree by |step - 2| % 7, which is set in every octave, 7 slots apart. keys
     * of 0 writes nothing.
     */
    private static void fillNoteMask( int seek, int keys, int octaves, int offset, int mask[] ) {
        int degree;
        int i;
        int j;

        if ( seek == 1 ) {
            for ( i = 0; i < keys; i++ ) {
                degree = Math.abs( Tables.sharpSteps[offset * 7 + i] - 2 ) % 7;

                for ( j = 0; j < octaves; j++ )
                    mask[j * 7 + degree] = seek;
            }
        }
        else {
            for ( i = 0; i < keys; i++ ) {
                degree = Math.abs( Tables.flatSteps[offset * 7 + i] - 2 ) % 7;

                mask[degree] = seek;

                for ( j = 0; j < octaves; j++ )
                    mask[j * 7 + degree] = seek;
            }
        }
    }

    /**
     * Rebuilds the header column offsets, the tie list, the beam list and the slur list from the
     * notes, then hides accidentals already in effect in each bar. It reads the pinned and
     * expanded flags and the values left by layoutNotes; auto_layout also lets each note lay out
     * its children first. layoutPositions must run afterwards to give the new ties, beams and
     * slurs their geometry.
     */
    public void layoutCore( boolean auto_layout ) {
        int glyph_count = 0;

        // Example: keyOffset -3 with 12/8 time gives offsets 8, 32 and 32 + 24 + 8 = 64. With two
        // digits from log10(12) = 1, the last offset is 64 + 16 + 32 = 112.
        columnOffsets[0] = 8;
        columnOffsets[1] = columnOffsets[0] + 24;
        glyph_count = Math.abs( keyOffset );
        columnOffsets[2] = columnOffsets[1] + ( glyph_count * 8 ) + 8;
        glyph_count = ( Math.max( (int)Math.log10( timeNumerator ), (int)Math.log10( timeDenominator ) ) + 1 );
        columnOffsets[3] = columnOffsets[2] + ( glyph_count * 8 ) + 32;

        int note_count = notes.size();

        // Old ties are released before the list is cleared, as clear() also does.
        for ( int i = 0; i < ties.size(); i++ )
            ties.get( i ).release();

        ties.clear();

        for ( int i = 0; i < note_count; i++ ) {
            BranchNode note1 = notes.get( i );

            if ( auto_layout ) {
                note1.layoutChildren( ticksPerMeasure );
            }

            // When hasKind() is false and a note has several children, each child except the last
            // gets a beamSegment tie from its start over its span, tying consecutive children.
            // Children whose first item has pitch -1 get no tie.
            if ( !note1.hasKind() && note1.getChildCount() > 1 ) {
                ArrayList< BranchNode > children = note1.getChildren();

                for ( int j = 0; j < children.size() - 1; j++ ) {
                    BranchNode note2 = children.get( j );

                    if ( note2.getFirstItem().getPitch() == -1 ) continue;

                    Glissando tie = new Glissando( this );

                    tie.beamSegment = true;
                    tie.start = note2.start;
                    tie.end = tie.start + note2.getSpan();
                    addTie( tie );
                }
            }

            // Each value becomes a tie from the note's start over that many ticks.
            for ( int j = 0; j < note1.getValueCount(); j++ ) {
                int dx = note1.getValue( j );

                Glissando tie = new Glissando( this );

                tie.beamSegment = false;
                tie.start = note1.start;
                tie.end = tie.start + dx;
                addTie( tie );
            }
        }

        // automatic beam generation
        beams.clear();

        note_count = notes.size();

        for ( int i = 0; i < note_count; i++ ) {
            BranchNode note1 = notes.get( i );

            note1.setInverted( false );

            // A beam run starts at a pinned note and walks forward while notes are pinned. Each
            // expanded note extends span_end to its start. An unexpanded note ends the run one
            // tick before its own start and is revisited by the outer loop through i--.
            if ( !note1.pinned ) continue;

            int span_start = note1.start, span_end = span_start;

            while ( note1.pinned && i < note_count ) {
                i++;

                note1 = notes.get( i );
                note1.setInverted( false );

                if ( !note1.expanded ) {
                    i--;
                    span_end = note1.start - 1;
                    break;
                }

                span_end = note1.start;
            }

            // Runs that cover no ticks are skipped.
            if ( span_start >= span_end )
                continue;

            ArrayList< BranchNode > collected = new ArrayList<>();

            collectNotesInRange( -1, span_start, span_end, collected );

            // The run's leaves are split by bar: when a leaf's bar exceeds the current one, the
            // group so far becomes a beam if it has at least two leaves. With 1920 ticks per bar
            // and leaves at 1800, 1860, 1920 and 1980, this gives beams 1800..1860 and 1920..1980
            // and marks all four leaves inverted.
            int measure = span_start / ticksPerMeasure;
            int beam_start = span_start;
            int line_end = span_start;
            int line_start = 0;

            for ( int j = 0; j < collected.size(); j++ ) {
                BranchNode note2 = collected.get( j );

                if ( measure < note2.start / ticksPerMeasure ) {
                    // A group of a single leaf gets no beam and stays uninverted.
                    if ( line_start < j - 1 ) {
                        for ( ; line_start < j; line_start++ )
                            collected.get( line_start ).setInverted( true );

                        Selection beam = new Selection( this );
                        beam.start = beam_start;
                        beam.end = line_end;

                        addBeam( beam );
                    }

                    beam_start = note2.start;
                    measure = beam_start / ticksPerMeasure;

                    line_start = j;
                }

                line_end = note2.start;
            }

            if ( line_start < collected.size() - 1 ) {
                for ( ; line_start < collected.size(); line_start++ )
                    collected.get( line_start ).setInverted( true );

                Selection beam = new Selection( this );
                beam.start = beam_start;
                beam.end = line_end;

                addBeam( beam );
            }
        }

        // split slurs at measure boundaries
        slurs.clear();

        note_count = notes.size();

        for ( int i = 0; i < note_count; i++ ) {
            BranchNode note1 = notes.get( i );

            if ( !note1.isFixed() ) continue;

            // kind is used as the number of notes the slur covers, this one included, clamped to
            // the end of the list. The loop then skips those notes, so a covered note cannot start
            // another slur.
            int kind = note1.getKind();
            int span1 = Math.min( note_count - 1, i + kind - 1 );

            int line_start = note1.start;
            int start_value = line_start / ticksPerMeasure;
            int line_end = line_start;

            // A new piece starts whenever a note falls in a different bar from the current piece's
            // start. With kind 3 and notes at 1800, 1880 and 1960 under 1920 ticks per bar, the
            // pieces are 1800..1880 and 1960..1960.
            for ( int j = i + 1; j <= span1; j++ ) {
                BranchNode note2 = notes.get( j );
                int end_value = note2.start;

                if ( start_value != end_value / ticksPerMeasure ) {
                    Box slur = new Box( this );
                    slur.startTick = line_start;
                    slur.endTick = line_end;
                    slur.number = kind;

                    slurs.add( slur );

                    line_start = note2.start;
                    start_value = line_start / ticksPerMeasure;
                    line_end = line_start;
                }
                else line_end = end_value;
            }

            Box slur = new Box( this );
            slur.startTick = line_start;
            slur.endTick = line_end;
            slur.number = kind;

            slurs.add( slur );

            i += kind - 1;
        }

        // hide accidentals already in effect within the measure
        note_count = notes.size();

        if ( note_count > 0 ) {
            BranchNode last = notes.get( note_count - 1 );
            // The count covers every bar up to the one holding the last note's end tick, plus one
            // more.
            int measures = ( last.start + last.getSpan() ) / ticksPerMeasure + 1;
            int keys = Math.abs( keyOffset );
            // seek is 1 for positive keyOffset, -1 for negative and 0 when keyOffset is 0.
            int seek = keyOffset < 0 ? -1 : 0;

            if ( keyOffset > 0 ) seek = 1;

            // 11 octaves of 7 steps
            int mask[] = new int[77];

            for ( int gene = 0; gene < mask.length; gene++ )
                mask[gene] = 0;

            fillNoteMask( seek, keys, 11, clef, mask );

            int alt[] = new int[77];

            // alt starts every bar as a copy of the key-signature mask, so accidentals from the
            // previous bar do not carry over.
            for ( int i = 0; i < measures; i++ ) {
                for ( int gene = 0; gene < mask.length; gene++ )
                    alt[gene] = mask[gene];

                ArrayList< BranchNode > collected = new ArrayList< BranchNode >();
                int start_tick = ticksPerMeasure * i;
                int end_tick = ticksPerMeasure * ( i + 1 ) - 1;

                collectNotesFrom( -1, start_tick, end_tick, collected );

                for ( int j = 0; j < collected.size(); j++ ) {
                    BranchNode branch = collected.get( j );

                    for ( Note note = branch.getFirstItem(); note != null; note = branch.nextItem( note ) ) {
                        int pitch = note.getPitch();
                        // step picks the mask slot for this pitch's octave (7 slots each) and
                        // degree.
                        int step = ( pitch / 12 ) * 7 + Note.pitchToDegree( pitch );

                        // An item whose accidental equals the value already in its slot is hidden.
                        // Otherwise it is shown, and its accidental becomes the slot's value for
                        // the rest of the bar, so a repeat of the same accidental on the same step
                        // is hidden.
                        if ( alt[step] == note.getAccidental() )
                            note.setVisible( false );
                        else {
                            alt[step] = note.getAccidental();
                            note.setVisible( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns ticks into positions. For every leaf it sets x from its bar's start plus the bar's
     * tick position, y for each item from its pitch, and a stem direction and spacing. It then
     * fits beams, slurs and ties to those positions, so it must follow layoutCore. With
     * split_lines true, each leaf is also moved into the sheet's staff for its row, at item index
     * row + 1. That staff is created with 1920 ticks per bar, or cleared whenever the row changes.
     */
    public void layoutPositions( Part sheet, Timeline timeline, Boolean split_lines ) {
        int current_line = split_lines.booleanValue() ? -1 : 0;

        for ( int i = 0; i < getNoteCount(); i++ ) {
            BranchNode note = getNote( i );
            ArrayList< BranchNode > leaves = new ArrayList<>();
            note.collectLeaves( leaves );

            for ( int j = 0; j < leaves.size(); j++ ) {
                BranchNode leaf = leaves.get( j );
                // The bar comes from the leaf's start tick, and the bar's index field is the row.
                ChartStyle section = timeline.getBar( leaf.start / ticksPerMeasure );

                if ( split_lines ) {
                    if ( current_line != section.index ) {
                        if ( sheet.getItem( section.index + 1 ) == null ) {
                            ScoreView staff = new ScoreView( sheet );
                            sheet.addItem( staff );
                            staff.setTicksPerMeasure( 1920 );
                        }
                        else {
                            sheet.getItem( section.index + 1 ).clear();
                        }

                        current_line = section.index;
                    }

                    ScoreView staff = sheet.getItem( section.index + 1 );
                    leaf.setParent( staff );
                    staff.addNote( leaf );
                }

                int note_x = section.getStartX() + section.getTickPosition( leaf.start % ticksPerMeasure );
                leaf.setX( note_x );
                // 28 is the starting spacing; the direction checks below raise it for items at
                // extreme y values.
                leaf.setSpacing( 28 );

                Note first_item = leaf.getFirstItem();
                Note item = first_item;
                Node last_item = item;
                Note next_item;

                for ( ; item != null; item = next_item ) {
                    item.setX( note_x );

                    // Items with a negative sounding pitch are placed at y -24. Others get (5 -
                    // octave) * 28 minus 4 per step, so an octave spans 28 units. With pitch 72,
                    // pitch class 0 and transpose 0, y is -28 - 4 * Tables.pitchSteps[0].
                    if ( item.getSoundingPitch() < 0 ) {
                        item.setY( -24 );
                    }
                    else {
                        int pitch_class = item.getPitch() % 12;
                        item.setY( ( 5 - item.getPitch() / 12 ) * 28 - ( Tables.pitchSteps[pitch_class] + transpose ) * 4 );
                    }

                    next_item = leaf.nextItem( item );
                    last_item = item;
                }

                if ( first_item != null ) {
                    Point balance = leaf.getBounds();

                    // The leaf's bounds pick the stem direction. When not top-down, a last item at
                    // y -56 or less sets spacing to -24 - y, so y -70 gives 46. When top-down, a
                    // first item at y 8 or more sets spacing to y + 24, so y 12 gives 36.
                    if ( balance.x >= balance.y ) {
                        leaf.setTopDown( false );

                        int y = last_item.getY();

                        if ( y <= -56 )
                            leaf.setSpacing( -24 - y );
                    }
                    else {
                        leaf.setTopDown( true );

                        int y = first_item.getY();

                        if ( y >= 8 ) {
                            y += 24;
                            leaf.setSpacing( y );
                        }
                    }
                }
            }

            // A top-level note with children copies the positions of its first leaf.
            if ( note != leaves.get( 0 ) )
                note.copyPositionsFrom( leaves.get( 0 ) );
        }

        // beams
        for ( int i = 0; i < getBeamCount(); i++ ) {
            Selection beam = getBeam( i );
            ArrayList< BranchNode > collected = new ArrayList<>();

            collectNotesInRange( -1, beam.start, beam.end, collected );

            // A beam needs at least two leaves; a single leaf keeps the spacing set above.
            if ( collected.size() > 1 ) {
                beam.clearLevels();

                int max_x = 0;
                int max_y = 0;
                int max_fraction = 0;

                for ( int j = 0; j < collected.size(); j++ ) {
                    BranchNode note = collected.get( j );
                    Point balance = note.getBounds();

                    if ( max_x < balance.x ) max_x = balance.x;
                    if ( max_y < balance.y ) max_y = balance.y;

                    // max_fraction decides how many secondary levels the beam-level builders add.
                    max_fraction = Math.max( note.getFirstItem().getFraction(), max_fraction );
                }

                BranchNode first = collected.get( 0 );
                first.beamEdge = true;
                BranchNode last = collected.get( collected.size() - 1 );
                last.beamEdge = true;

                int first_x = first.getX();
                int last_x = last.getX();
                int width = last_x - first_x;

                // The direction comes from the largest bounds over all notes in the beam. The beam
                // ends are limited to a 4-unit difference: with y1 10 and y2 30, y1 becomes 26,
                // and the first note's spacing changes to match.
                if ( max_x >= max_y ) {
                    Node first_item = first.getLastItem();
                    Node last_item = last.getLastItem();
                    int y1 = first_item.getY() + first.getSpacing();
                    int y2 = last_item.getY() + last.getSpacing();

                    if ( y2 > y1 + 4 ) {
                        y1 = y2 - 4;
                        first.setSpacing( y1 - first_item.getY() );
                    }
                    else if ( y1 > y2 + 4 ) {
                        y2 = y1 - 4;
                        last.setSpacing( y2 - last_item.getY() );
                    }

                    first.setTopDown( false );
                    last.setTopDown( false );

                    int marks_offset = 0;
                    int flags_offset = 0;
                    int min_spacing = 1000;
                    int max_marks = 0;
                    int max_flags = 0;

                    for ( int j = 0; j < collected.size(); j++ ) {
                        BranchNode note = collected.get( j );
                        Node item = note.getLastItem();
                        // Each note's spacing is set so that its end meets the straight line
                        // between the beam ends at its x.
                        int beam_y = Selection.interpolate( y1, y2, width, item.getX() - first_x );
                        int marks = note.marks;

                        // marks above 2 reserve (marks - 2) * 4 units. Fractions above 16 reserve
                        // (exponent - 4) * 4 units, so 32 reserves 4 and 64 reserves 8.
                        if ( marks > 2 ) {
                            marks -= 2;
                            marks_offset = marks * 8 / 2;
                        }

                        max_marks = Math.max( max_marks, marks_offset );

                        int fraction = note.getFirstItem().getFraction();

                        if ( fraction > 16 )
                            flags_offset = ( Math.getExponent( fraction ) - 4 ) * 4;

                        max_flags = Math.max( max_flags, flags_offset );

                        int spacing = beam_y - item.getY();
                        note.setSpacing( spacing );
                        min_spacing = Math.min( min_spacing, spacing );
                        note.setTopDown( false );
                    }

                    // When the shortest spacing minus the reserved room is below 28, every note in
                    // the beam gets the same extra length, so the beam stays straight.
                    if ( 28 > min_spacing - max_marks - max_flags ) {
                        int extra = 28 - min_spacing;

                        for ( int j = 0; j < collected.size(); j++ ) {
                            BranchNode note = collected.get( j );
                            note.setSpacing( note.getSpacing() + extra + max_marks + max_flags );
                            note.setTopDown( false );
                        }
                    }

                    // The beam's ends sit 4 units back from the ends given by the spacings.
                    beam.setBounds( first_x, first_item.getY() + first.getSpacing() - 4, last_x, last_item.getY() + last.getSpacing() - 4 );
                    buildBeamLevels( beam, collected, max_fraction );
                }
                else {
                    // Mirrors the branch above for top-down stems: spacing is measured from the
                    // first item and subtracted, and the ends are limited to the same 4-unit
                    // difference.
                    Node first_item = first.getFirstItem();
                    Node last_item = last.getFirstItem();
                    int y1 = first_item.getY() - first.getSpacing();
                    int y2 = last_item.getY() - last.getSpacing();
                    int limit = y2 + 4;

                    if ( y1 > limit ) {
                        first.setSpacing( first_item.getY() - limit );
                        y1 = limit;
                    }
                    else {
                        limit = y1 + 4;

                        if ( y2 > limit ) {
                            last.setSpacing( last_item.getY() - limit );
                            y2 = limit;
                        }
                    }

                    first.setTopDown( true );
                    last.setTopDown( true );

                    int max_flags = 0;
                    int min_spacing = 1000;
                    int max_marks = 0;
                    int marks_offset = 0;
                    int flags_offset = 0;

                    for ( int j = 0; j < collected.size(); j++ ) {
                        BranchNode note = collected.get( j );
                        Node item = note.getFirstItem();
                        int beam_y = Selection.interpolate( y1, y2, width, item.getX() - first_x );
                        int marks = note.marks;

                        if ( marks > 2 ) {
                            marks -= 2;
                            marks_offset = marks * 8 / 2;
                        }

                        max_marks = Math.max( max_marks, marks_offset );

                        int fraction = note.getFirstItem().getFraction();

                        if ( fraction > 16 )
                            flags_offset = ( Math.getExponent( fraction ) - 4 ) * 4;

                        max_flags = Math.max( max_flags, flags_offset );

                        int spacing = item.getY() - beam_y;
                        note.setSpacing( spacing );
                        min_spacing = Math.min( min_spacing, spacing );
                        note.setTopDown( true );
                    }

                    if ( 28 > min_spacing - max_marks - max_flags ) {
                        int extra = 28 - min_spacing;

                        for ( int j = 0; j < collected.size(); j++ ) {
                            BranchNode note = collected.get( j );
                            note.setSpacing( note.getSpacing() + extra + max_marks + max_flags );
                            note.setTopDown( true );
                        }
                    }

                    int beam_y1 = first_item.getY() - first.getSpacing();
                    int beam_y2 = last_item.getY() - last.getSpacing();

                    // Top-down stems sit 10 units right of the note x, so the beam ends move with
                    // them.
                    first_x += 10;
                    last_x += 10;

                    beam.setBounds( first_x, beam_y1, last_x, beam_y2 );
                    buildTopDownBeamLevels( beam, collected, max_fraction );
                }
            }
        }

        // slurs
        for ( int i = 0; i < getSlurCount(); i++ ) {
            // Both slur ends are looked up by exact start tick, so startTick and endTick must be
            // starts of notes in the list. note1's fraction sets the flag clearance for both ends.
            Box slur = getSlur( i );
            BranchNode note1 = getNote( indexAtPosition( -1, slur.startTick ) );
            BranchNode note2 = getNote( indexAtPosition( -1, slur.endTick ) );
            int fraction = note1.getFirstItem().getFraction();
            boolean start_unset = note1.startsUnset();
            boolean end_unset = note2.startsUnset();
            int start_spacing = note1.getSpacing();
            int end_spacing = note2.getSpacing();

            int start_clearance;

            // marks add 4 units each, except at an end for which startsUnset() is true. Fractions
            // above 16 add 5 per doubling beyond 16 (32 adds 5, 64 adds 10), and fractions of 1 or
            // less add 12 to both ends.
            if ( note1.marks > 0 && !start_unset )
                start_clearance = note1.marks * 8 / 2 + 0;
            else
                start_clearance = 0;

            int end_clearance;

            if ( note2.marks > 0 && !end_unset )
                end_clearance = note2.marks * 8 / 2 + 0;
            else
                end_clearance = 0;

            if ( fraction > 16 ) {
                float f = fraction;
                start_clearance += ( Math.getExponent( f ) - 4 ) * 5;
                end_clearance += ( Math.getExponent( f ) - 4 ) * 5;
            }
            else if ( fraction <= 1 ) {
                start_clearance += 12;
                end_clearance += 12;
            }

            int start_x = note1.getX();
            int end_x = note2.getX();

            slur.visible = true;

            int y1;

            // A top-down end sits 10 units right, at the item y minus the spacing, and is moved by
            // the clearance unless the note is inverted. Otherwise the end sits 5 right at the
            // item y minus 8, and is moved only for a startsUnset note; the end note adds 5 more
            // clearance in that case.
            if ( note1.isTopDown() ) {
                start_x += 10;

                y1 = note1.getFirstItem().getY() - start_spacing;

                if ( !note1.inverted )
                    y1 -= start_clearance;
            }
            else {
                start_x += 5;

                y1 = note1.getFirstItem().getY() - 8;

                if ( start_unset )
                    y1 -= start_clearance;
            }

            int y2;

            if ( note2.isTopDown() ) {
                end_x += 10;

                y2 = note2.getFirstItem().getY() - end_spacing;

                if ( !note2.inverted )
                    y2 -= end_clearance;
            }
            else {
                end_x += 5;

                y2 = note2.getFirstItem().getY() - 8;

                if ( end_unset ) {
                    end_clearance += 5;
                    y2 -= end_clearance;
                }
            }

            slur.setBounds( start_x, y1, end_x, y2 );
        }

        // ties
        for ( int i = 0; i < getTieCount(); i++ ) {
            Glissando tie = getTie( i );

            // Each tie is released before connectTie or setPoints fills it again.
            tie.release();

            // Ties between a note's children join the nodes found at both ends with connectTie.
            if ( tie.beamSegment ) {
                connectTie( tie, noteAt( -1, tie.start ), noteAt( -1, tie.end ) );

                continue;
            }

            int note_idx1 = indexAtPosition( -1, tie.start );
            int note_idx2 = indexAtPosition( -1, tie.end );

            BranchNode note1 = getNote( note_idx1 );

            if ( note1 != null )
                note1 = note1.getLastLeaf();

            BranchNode note2 = getNote( note_idx2 );

            // Two neighbouring notes with equal values get per-item segments from connectTie;
            // other value ties get a single curve placed by the stem directions.
            if ( note_idx1 >= 0 && note_idx1 == note_idx2 - 1 && note1 != null && note2 != null &&
                    note1.hasSameValues( note2 ) ) {
                connectTie( tie, note1, note2 );

                continue;
            }

            if ( note1 == null || note2 == null )
                continue;

            int x1, y1, x2, y2;
            boolean is_inverted;

            // A top-down first stem uses the last items. With both stems top-down, both ends sit
            // at item y + 9. With mixed stems and a pitch gap over 5, the tie starts at the first
            // stem's end (x + 10, y minus spacing), ends at the second item's y - 9, and is
            // inverted. Otherwise both ends sit at y + 9, the second at the bare note x.
            if ( note1.isTopDown() ) {
                Note start_item = note1.getLastItem();
                Note end_item = note2.getLastItem();

                int start_pitch = start_item.getPitch();
                int end_pitch = end_item.getPitch();

                if ( note2.isTopDown() ) {
                    x1 = note1.getX() + 5;
                    y1 = start_item.getY() + 9;
                    x2 = note2.getX() + 5;
                    y2 = end_item.getY() + 9;

                    is_inverted = false;
                }
                else if ( Math.abs( start_pitch - end_pitch ) > 5 ) {
                    // 음높이 차이가 6 이상인 연음(tie)은 줄기(stem) 위쪽으로 연결
                    x1 = note1.getX() + 10;
                    y1 = start_item.getY() - note1.getSpacing();
                    x2 = note2.getX() + 5;
                    y2 = end_item.getY() - 9;

                    is_inverted = true;
                }
                else {
                    x1 = note1.getX() + 5;
                    y1 = start_item.getY() + 9;
                    x2 = note2.getX();
                    y2 = end_item.getY() + 9;

                    is_inverted = false;
                }
            }
            else {
                // A first stem that is not top-down uses the first items, and the tie is always
                // inverted. Both ends sit at item y - 9, except when the second stem is top-down
                // and the pitches are more than 5 apart; then the tie ends at the second stem's
                // end.
                Note start_note = note1.getFirstItem();
                Note end_note = note2.getFirstItem();

                int start_pitch = start_note.getPitch();
                int end_pitch = end_note.getPitch();

                if ( !note2.isTopDown() ) {
                    tie.setPoints( note1.getX() + 5, start_note.getY() - 9, note2.getX() + 5, end_note.getY() - 9, true );

                    continue;
                }

                if ( Math.abs( start_pitch - end_pitch ) > 5 ) {
                    // 음높이 차이가 6 이상인 연음(tie)은 줄기(stem) 위쪽으로 연결
                    x1 = note1.getX() + 5;
                    y1 = start_note.getY() - 9;
                    x2 = note2.getX() + 10;
                    y2 = end_note.getY() - note2.getSpacing();

                    is_inverted = true;
                }
                else {
                    x1 = note1.getX() + 5;
                    y1 = start_note.getY() - 9;
                    x2 = note2.getX() + 5;
                    y2 = end_note.getY() - 9;

                    is_inverted = true;
                }
            }

            tie.setPoints( x1, y1, x2, y2, is_inverted );
        }
    }

    // secondary beams below the main beam, one level per doubling of the note fraction
    public void buildBeamLevels( Selection beam, ArrayList< BranchNode > collected, int max_fraction ) {
        // Each pass doubles the fraction from 16 up to max_fraction and moves 6 units further from
        // the main beam. Runs of consecutive notes whose first item reaches the pass's fraction
        // get a full segment. A lone note gets an 8-unit stub, pointing right when the previous
        // note's fraction is at most the next one's and left otherwise; the first note always
        // points right and the last left. With fractions 16, 16, 32, 16 and max 32, level 1 spans
        // all four notes and level 2 is a right-pointing stub on the third.
        int origin_x = collected.get( 0 ).getX();
        int fraction = 16;
        int level = 1;

        while ( fraction <= max_fraction ) {
            int first_idx = -1;
            int last_idx = -1;

            for ( int i = 0; i < collected.size(); i++ ) {
                Note item = collected.get( i ).getFirstItem();

                if ( item.getFraction() >= fraction ) {
                    if ( first_idx == -1 ) first_idx = i;

                    last_idx = i;
                }

                // A run ends at a note below the pass's fraction or at the last note; it is
                // written out then, and the run indices are reset.
                if ( ( item.getFraction() < fraction || i == collected.size() - 1 ) && first_idx != -1 ) {
                    if ( first_idx == last_idx ) {
                        int note_x = collected.get( first_idx ).getX();
                        int offset = level * 6;
                        int note_y = beam.heightAt( note_x - origin_x ) - offset;
                        int stub_x;

                        if ( first_idx != 0 ) {
                            if ( first_idx != collected.size() - 1 ) {
                                Note prev_item = collected.get( first_idx - 1 ).getFirstItem();
                                Note next_item = collected.get( first_idx + 1 ).getFirstItem();

                                if ( prev_item.getFraction() <= next_item.getFraction() )
                                    stub_x = note_x + 8;
                                else
                                    stub_x = note_x - 8;
                            }
                            else stub_x = note_x - 8;
                        }
                        else stub_x = note_x + 8;

                        beam.addLevel( stub_x, beam.heightAt( stub_x - origin_x ) - offset, note_x, note_y );
                    }
                    else {
                        int start_x = collected.get( first_idx ).getX();
                        int start_y = beam.heightAt( start_x - origin_x );
                        int offset = level * 6;
                        int end_x = collected.get( last_idx ).getX();

                        beam.addLevel( start_x, start_y - offset, end_x, beam.heightAt( end_x - origin_x ) - offset );
                    }

                    first_idx = -1;
                    last_idx = -1;
                }
            }

            fraction *= 2;
            level++;
        }
    }

    // secondary beams for stems drawn downwards
    public void buildTopDownBeamLevels( Selection beam, ArrayList< BranchNode > collected, int max_fraction ) {
        // Works like buildBeamLevels, except that offsets are added to the beam height and every x
        // moves 10 right to the stem side. Because the neighbour test is strict, equal neighbour
        // fractions make a lone stub point left.
        int origin_x = collected.get( 0 ).getX();
        int fraction = 16;
        int level = 1;

        while ( fraction <= max_fraction ) {
            int first_idx = -1;
            int last_idx = -1;

            for ( int i = 0; i < collected.size(); i++ ) {
                Note item = collected.get( i ).getFirstItem();

                if ( item.getFraction() >= fraction ) {
                    if ( first_idx == -1 ) first_idx = i;

                    last_idx = i;
                }

                if ( ( item.getFraction() < fraction || i == collected.size() - 1 ) && first_idx != -1 ) {
                    if ( first_idx == last_idx ) {
                        int note_x = collected.get( first_idx ).getX();
                        int offset = level * 6;
                        int note_y = beam.heightAt( note_x - origin_x ) + offset;
                        int stub_x;

                        if ( first_idx != 0 ) {
                            if ( first_idx != collected.size() - 1 ) {
                                Note prev_item = collected.get( first_idx - 1 ).getFirstItem();
                                Note next_item = collected.get( first_idx + 1 ).getFirstItem();

                                if ( prev_item.getFraction() < next_item.getFraction() )
                                    stub_x = note_x + 8;
                                else
                                    stub_x = note_x - 8;
                            }
                            else stub_x = note_x - 8;
                        }
                        else stub_x = note_x + 8;

                        int stub_y = beam.heightAt( stub_x - origin_x ) + offset;

                        stub_x += 10;
                        note_x += 10;

                        beam.addLevel( stub_x, stub_y, note_x, note_y );
                    }
                    else {
                        int start_x = collected.get( first_idx ).getX();
                        int start_y = beam.heightAt( start_x - origin_x );
                        int offset = level * 6;
                        int end_x = collected.get( last_idx ).getX();

                        beam.addLevel( start_x + 10, start_y + offset, end_x + 10, beam.heightAt( end_x - origin_x ) + offset );
                    }

                    first_idx = -1;
                    last_idx = -1;
                }
            }

            fraction *= 2;
            level++;
        }
    }

    /**
     * Calls clearAll on each note and releases each tie, then empties every list. The selection is
     * reset to 0..0, which the single-row draw treats as no selection.
     */
    public void clear() {
        for ( int i = 0; i < notes.size(); i++ )
            notes.get( i ).clearAll();

        notes.clear();

        for ( int i = 0; i < ties.size(); i++ )
            ties.get( i ).release();

        ties.clear();
        beams.clear();
        slurs.clear();
        lineBreaks.clear();

        selectionStart = 0;
        selectionEnd = 0;

        bars.clear();
    }

    public int getTimeNumerator() {
        return timeNumerator;
    }

    /**
     * The argument is used as a tick: indexAt maps it to the note holding it, and that note is
     * removed and returned. Ticks before the first note, or at or past the end, give null.
     */
    public BranchNode removeNoteAt( int index ) {
        int position_index = indexAt( -1, index );

        if ( position_index >= 0 && position_index < notes.size() ) {
            BranchNode result = notes.get( position_index );

            notes.remove( position_index );

            return result;
        }

        return null;
    }

    /**
     * Out-of-range indices are ignored.
     */
    public void removeNote( int index ) {
        if ( index >= 0 && index < notes.size() )
            notes.remove( index );
    }

    /**
     * Returns the end tick of the last note in list order, or 0 with no notes.
     */
    public int getEndTick() {
        if ( notes.size() > 0 ) {
            BranchNode note = notes.get( notes.size() - 1 );

            return note.start + note.getSpan();
        }

        return 0;
    }

    public int getTimeDenominator() {
        return timeDenominator;
    }

    /**
     * For each bar, scores the 36 chords by the share of the bar covered by notes whose value from
     * getSoundingPitch is a chord tone, and keeps the best. Equal scores keep the lower index, and a bar
     * with no match gets index 0. this.bars is replaced only after every bar is built.
     */
    public void layoutMeasures( Timeline timeline ) {
        this.bars.clear();

        ArrayList<Labels> bars = new ArrayList<Labels>();
        ArrayList< BranchNode > collected = new ArrayList<>();
        int i = 0;
        int prev_focus = -1;
        while ( i < timeline.getBarCount() ) {
            int tick_offset = ticksPerMeasure;
            int start_tick = tick_offset * i;

            // i is advanced before end_tick is computed, so end_tick is the last tick of bar i -
            // 1; with 1920 ticks per bar, the first pass covers 0 to 1919.
            i++;

            int end_tick = tick_offset * i - 1;

            collected.clear();

            // 하나의(현재) 마디 안에 있는 음표 목록
            prev_focus = collectNotesInRange( prev_focus, start_tick, end_tick, collected );

            // length is one less than ticksPerMeasure, so a 960-tick note on a chord tone in a
            // 1920-tick bar adds 960 / 1919, just over 0.5, and full coverage can slightly exceed
            // 1.
            int length = end_tick - start_tick;
            float ratios[] = new float[36];
            int chord_index = 0;
            float ratio = 0.0f;

            for ( int j = 0; j < ratios.length; j++ ) {
                ChordTones chord = chordTones.get( j );

                for ( int k = 0; k < collected.size(); k++ ) {
                    BranchNode note = collected.get( k );
                    int span = note.getSpan();
                    int pitch = note.getFirstItem().getSoundingPitch();

                    // Only the first item of each leaf counts, and pitches outside 0 to 127 are
                    // ignored.
                    if ( pitch >= 0 && pitch <= 127 && chord.isChordTone( pitch % 12 ) )
                        ratios[j] += (float)span / length;
                }

                if ( ratios[j] > ratio ) {
                    ratio = ratios[j];
                    chord_index = j;
                }
            }

            Labels label = new Labels( this );

            label.setChordIndex( chord_index );
            label.build();
            label.setTick( start_tick );

            bars.add( label );
        }

        this.bars = bars;
    }

    /**
     * Lists every bar from 0 through the bar after the last note's end, except bars whose first
     * note has focus > 0. Bars with no starting note are listed. lines is cleared first, and the
     * count is returned.
     */
    public int collectBreakPoints( ArrayList< Integer > lines ) {
        lines.clear();

        int note_count = notes.size();

        if ( note_count > 0 ) {
            BranchNode note = notes.get( note_count - 1 );
            int measures = ( note.start + note.getSpan() ) / ticksPerMeasure + 1;

            for ( int i = 0; i < measures; i++ ) {
                int note_idx = findMeasureFirstNote( i );

                if ( note_idx >= 0 && notes.get( note_idx ).focus > 0 ) continue;

                lines.add( i );
            }
        }

        return lines.size();
    }

    /**
     * Returns the first note in list order whose start falls in the measure, or -1. Negative
     * measures count as 0, and indexAt narrows where the scan begins; when indexAt gives
     * notes.size(), the loop does not run.
     */
    public int findMeasureFirstNote( int measure ) {
        int start = Math.max( 0, measure );
        int start_range = Math.max( 0, indexAt( -1, start * ticksPerMeasure ) );

        for ( int i = start_range; i < notes.size(); i++ ) {
            BranchNode note = notes.get( i );

            if ( note.start / ticksPerMeasure == start )
                return i;
        }

        return -1;
    }

    /**
     * getParent() must be a Part. The check is by identity against the sheet's children and
     * drives the highlight flag when drawing.
     */
    public boolean containsElement( Node element ) {
        Part sheet = (Part)getParent();
        for ( int i = 0; i < sheet.children.size(); i++ ) {
            if ( sheet.children.get( i ) == element ) return true;
        }
        return false;
    }

    /**
     * x and y are in parent coordinates. Hit tests run over notes, ties, beams and bar labels in
     * that order, and the first hit wins. A point in the staff-line band between y -40 and 0 with
     * no other hit returns this view, and points left of the view return null.
     */
    public Node findElementAt( int x, int y ) {
        Point origin = getPoint();

        int rel_x = x - origin.x;
        int rel_y = y - origin.y;

        if ( rel_x < 0 ) return null;

        Node note = null;

        for ( int i = 0; i < notes.size(); i++ ) {
            note = notes.get( i ).hitTest( rel_x, rel_y );

            if ( note != null ) return note;
        }

        for ( int i = 0; i < ties.size(); i++ ) {
            note = ties.get( i ).hitTest( rel_x, rel_y );

            if ( note != null ) return note;
        }

        for ( int i = 0; i < beams.size(); i++ ) {
            note = beams.get( i ).hitTest( rel_x, rel_y );

            if ( note != null ) return note;
        }

        for ( int i = 0; i < bars.size(); i++ ) {
            note = bars.get( i ).hitTest( rel_x, rel_y );

            if ( note != null ) return note;
        }

        if ( rel_y < 0 && rel_y > -40 )
            return this;

        return null;
    }

    /**
     * Links notes joined by their values into chains and totals their spans on the chain's first
     * note. Every note from start gets anchor -1 and offset equal to its span. Then, for each note
     * at or after tick and each of its values, the last note starting within the value's range is
     * anchored to this note's chain root. This happens only if that note and every note in between
     * have the same values as this one. Finally each anchored note adds its offset to its root.
     */
    public void computeTieAnchors( int start, int tick ) {
        if ( start < 0 ) {
            start = findStartIndex( tick );
            start = Math.max( 0, start );
        }

        for ( int i = start; i < notes.size(); i++ ) {
            BranchNode note = notes.get( i );

            note.anchor = -1;
            note.offset = note.getSpan();
        }

        for ( int i = start; i < notes.size(); i++ ) {
            BranchNode note = notes.get( i );

            if ( note.start >= tick ) {
                for ( int j = 0; j < note.getValueCount(); j++ ) {
                    int _start = note.start;
                    // findNoteIndices includes note i itself, since its start equals _start, so a
                    // length above 1 means another note lies in the range.
                    int[] note_indices = findNoteIndices( i, _start, _start + note.getValue( j ) );

                    BranchNode next_note = null;

                    if ( note_indices.length > 1 )
                        next_note = notes.get( note_indices[note_indices.length - 1] );
                    else
                        next_note = null;

                    if ( next_note != null && note.hasSameValues( next_note ) ) {
                        boolean is_continuous = true;

                        for ( int k = 1; k < note_indices.length - 1; k++ ) {
                            if ( !note.hasSameValues( notes.get( note_indices[k] ) ) ) {
                                is_continuous = false;

                                break;
                            }
                        }

                        // Notes are visited in ascending order, so a note's own anchor is already
                        // set when it is processed, and the chain root passes along. With notes 0,
                        // 1 and 2 equal and each value reaching the next note, notes 1 and 2 both
                        // anchor to 0, and note 0's offset becomes the sum of all three spans.
                        if ( is_continuous ) {
                            if ( note.anchor == -1 )
                                next_note.anchor = i;
                            else
                                next_note.anchor = note.anchor;
                        }
                    }
                }
            }
        }

        for ( int i = start; i < notes.size(); i++ ) {
            BranchNode note = notes.get( i );

            if ( note.anchor != -1 )
                notes.get( note.anchor ).offset += note.offset;
        }
    }

    public void expandChords( ArrayList< Integer > in_indices ) {
        // walk the indices from last to first so earlier positions stay valid
        for ( int k = 0; k < in_indices.size(); k++ ) {
            int i = in_indices.size() - k;
            int pos = in_indices.get( i - 1 );

            BranchNode note = notes.get( pos );
            // A note with more than one child takes its first child's span, and children 1 onward
            // are inserted right after it as top-level notes, in child order. A note at position 4
            // with three children stays at 4, and children 1 and 2 land at 5 and 6.
            if ( note.getChildCount() > 1 ) {
                ArrayList< BranchNode > children = note.getChildren();
                int span = children.get( 0 ).getSpan();
                note.setSpan( span );
                for ( int j = 1; j < children.size(); j++ ) {
                    BranchNode child = children.get( j );
                    notes.add( pos + j, child );
                }
            }
        }
    }
}
