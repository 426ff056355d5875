/*
 * Keeps one editable score and what is done with it: its text fields, meter and tempo, a Part
 * whose items are staves and whose children list is the current selection, a Timeline of bars, and
 * an undo history. Edits such as addNotes, addRangeSpan and applyVersionChange build nodes and
 * push them as UndoStep records, and encodeScore and loadScore turn the score into token text and
 * back. layoutMeasures rebuilds the timeline from note starts and places bars into rows; relayout,
 * drawScore and drawStaves render from that layout, so layout must run after loading or editing.
 * Playback is pulled in batches: collectMidiEvents packs messages into ints with a delay in the
 * top byte, mixing staff notes with two queues that playNote, flushNotes and flushPending feed.
 * writeHeader and writeTracks write the same notes to a MIDI file.
 */
package app.chart;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextPaint;

import app.storage.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * As a Node, the editor carries id 6, set in its constructor; handleClick looks up ancestors of
 * the hit node by ids of this kind.
 */
public class ScoreEditor extends Node {
    /**
     * Static, so it is shared by every editor: handleClick stores here the row of the last click,
     * computed as (y + 50) / 130.
     */
    public static int rowIndex;
    /**
     * Direct buffers and a byte array allocated once in the static block at the end of the class
     * and shared by all instances: 600 bytes for headerBuffer, 8820 for trackBuffer and
     * trackBytes.
     */
    public static final ByteBuffer headerBuffer;
    public static final ByteBuffer trackBuffer;
    public static final byte[] trackBytes;
    /**
     * Where drawScore last drew the title; handleClick tests clicks against this point to decide
     * whether to hand the title to the listener.
     */
    protected int labelX;
    protected int labelY;
    /**
     * Set by markDirty; handleClick runs the title hit test only while it is true and clears it
     * first, so each markDirty allows one title check.
     */
    protected boolean dirty = false;
    /**
     * Holds the staves as items; its children list is the current selection, which handleClick
     * fills, setEditMode and setPlayState clear, and addNotes, addTriplet and applyVersionChange
     * require to be empty.
     */
    protected Part staves = new Part(this);
    /**
     * Rebuilt by layoutMeasures from the note starts of every staff; it maps ticks to x positions
     * and owns the bars that layout places into rows.
     */
    protected Timeline timeline = new Timeline(this);
    protected UndoHistory history = new UndoHistory();
    /**
     * Beat unit of the tempo: meter / 1000 is its dot count and meter % 1000 its duration code,
     * the same split encodeScore writes after 'P'.
     */
    protected int meter = 4;
    /**
     * Beats per minute of the meter unit; setMeterAndTempo keeps it at 1 or more.
     */
    protected int tempo = 80;
    public String title = "";
    protected String lyricist = "";
    protected String composer = "";
    protected String arranger = "";
    /**
     * Ticks in one bar: 1920 is 4/4 at 480 ticks to the quarter. setTimeSignature rescales it, and
     * bar indexes are taken as tick / ticksPerMeasure throughout.
     */
    protected int ticksPerMeasure = 1920;
    protected String copyright = "";
    /**
     * -1 means no cursor position; getCursorRect, hasValidCursor and addNotes map it to a chord
     * through staff.indexAt.
     */
    protected int cursorTick = -1;
    /**
     * Takes the values 0, 1 and 2. Mode 0 draws the cursor at a timeline position, modes 1 and 2
     * at a chord of the active staff, and addNotes, addTriplet and applyVersionChange act only in
     * mode 2.
     */
    public int editMode = 2;
    public int activeStaff = 0;
    /**
     * First tick of a pending two-click slur or glissando; -1 while no first click is waiting.
     */
    protected int anchorTick = -1;
    /**
     * Set by setPlayState; values 4 and 5 make handleClick collect a slur or a glissando from two
     * chord clicks.
     */
    protected int playState = 0;
    /**
     * Width and height start at 1, so toCanvasX does not divide by zero before relayout sets the
     * height.
     */
    protected int canvasWidth = 1;
    protected int canvasHeight = 1;
    protected boolean redrawPending = false;
    protected boolean fullLayout = false;
    /**
     * Largest columnOffsets[3] over all staves from the last timeline rebuild; bars that open a
     * row use it as their display offset, and drawStaves adds it to scrollX.
     */
    protected int topOffset = 0;
    /**
     * Width of the widest row in full layout, at least 380; drawScore places the title and credits
     * against it and getViewBounds adds 40 to it.
     */
    protected int contentWidth = 0;
    /**
     * Left edge of the visible score in logical units, after drawStaves moves it by topOffset -
     * 24; clicks left of it hit the whole Part instead of a child.
     */
    public int scrollX = 0;
    public int scrollRight = 0;
    protected Node hoverTarget = null;
    /**
     * Pitch and span of a note preview drawn right of the cursor; drawStaves draws it only while
     * pendingPitch is above 0.
     */
    protected int pendingPitch = -1;
    protected int pendingSpan = 0;
    /**
     * Second source of events mixed in by collectMidiEvents when enableSub is true. It is created
     * by initSubTrack, and silence, startPlayback and resumePlayback dereference it, so
     * initSubTrack must run before them.
     */
    public Staff subTrack = null;
    /**
     * Set from the first section bar under the playback window; while non-null, collectMidiEvents
     * rewrites byte 1 of the sub track's note messages through it.
     */
    public Labels velocityMap = null;
    protected int instrument = 0;
    /**
     * Baseline y of the instrument name in drawScore.
     */
    protected int baseY = 160;
    protected String instrumentName = "";
    Listener listener = null;
    /**
     * Two label prefixes: drawScore puts the first before the lyricist and the second before the
     * composer.
     */
    private final String[] labelPrefixes = {"\uc791\uc0ac ", "\uc791\uace1 "};
    /**
     * Must be set through setAudioTrack before playNote, playPitch, silence or startPlayback,
     * which change its volume directly.
     */
    public AudioTrack audioTrack = null;
    /**
     * Starts at 2. silence sets 2, startPlayback 4, resumePlayback moves 0 to 1, and
     * releaseAudioTrack sets 3 and waits for 2. collectMidiEvents reads notes from the staves only
     * in state 0.
     */
    private int playbackState = 2;
    /**
     * Set by recomputeTempo; collectMidiEvents divides tick distances by it to get milliseconds,
     * so it must be set, as startPlayback does, before events are collected.
     */
    private double ticksPerSecond = 0.0;
    private int playStart = 0;
    private int lastStartTick = 0;
    /**
     * Velocity packed into every live note message; exported files use a fixed 64 instead.
     */
    private int velocity = 100;
    /**
     * Step of the expression envelope: flushPending advances the fader once per chunk of this many
     * delay units.
     */
    private int chunkSize = 10;
    /**
     * Messages whose delay lies beyond the current window; flushPending counts each delay down by
     * the window and moves the message to the output once it falls below it.
     */
    public ArrayList<TimedMessage> pendingEvents = new ArrayList<>();
    /**
     * Packed messages added to the next collectMidiEvents batch and then cleared.
     */
    public ArrayList<Integer> pendingMessages = new ArrayList<>();
    /**
     * One fader for channel 0 expression; flushPending drives it, and shutdown and flushNotes
     * reset it.
     */
    private ExpressionFader expression = new ExpressionFader();

    public ScoreEditor(Node parent) {
        setId(6);
    }

    public interface Listener {
        /**
         * Called from handleClick with the title when a click lands on it.
         */
        public void onText(String text, ChartPainter painter);
    }

    /**
     * A packed message whose delay is kept apart so flushPending can count it down;
     * newTimedMessage stores data with a zero top byte.
     */
    public class TimedMessage {
        public int data = 0;
        public int delay = 0;

        /**
         * Puts the delay back into the top byte; delays from 0 to 255 fit it.
         */
        public int toPacked() {
            return data |
                    (delay << 24);
        }
    }

    /**
     * Note values for the preview, picked by pendingSpan / 300; entries above 1000 carry one dot
     * in the thousands digit, as in encodeScore.
     */
    private final static int[] previewNoteValues =
            new int[]{
                    16,
                    8,
                    4,
                    1004,
                    2,
                    1002,
                    1};

    /**
     * Shapes controller 11 on one channel while a note lasts: start arms it, then each emitEvents
     * call writes one value and uses up step units of its duration.
     */
    public class ExpressionFader {
        private int channel = 0;
        private int remaining = 0;
        private int elapsed = 0;
        private int velocity = 0;
        /**
         * Twenty amplitude steps rising from 0 to 1 and falling back; emitEvents walks them
         * cyclically once the first 30 units have passed.
         */
        private final float[] envelope =
                new float[]{
                        0.0f,
                        0.05f,
                        0.1f,
                        0.2f,
                        0.35f,
                        0.5f,
                        0.65f,
                        0.8f,
                        0.9f,
                        0.95f,
                        1.0f,
                        0.95f,
                        0.9f,
                        0.8f,
                        0.65f,
                        0.5f,
                        0.35f,
                        0.2f,
                        0.1f,
                        0.05f};
        private int controlValue = 0;
        private int envelopeIndex = 0;

        /**
         * Resets the run. controlValue becomes 0, not 120, so the first emitEvents call after
         * start(0, 0, 0) still emits one reset to 120 and later calls stay silent.
         */
        public void start(int channel, int velocity, int duration) {
            this.channel = channel;
            this.velocity = velocity;
            this.remaining = duration;
            this.elapsed = 0;
            this.envelopeIndex = 0;
            this.controlValue = 0;
        }

        // Emits controller 11 (expression) messages following the envelope.
        public void emitEvents(int step, int delayTicks, ArrayList<Integer> out) {
            // Control change status for the channel: 176 is 0xB0, control change on channel 0.
            int prefix = this.channel + 176;
            if (this.velocity > 0 && this.remaining > 0) {
                // For the first 30 elapsed units the value holds at 120 and the envelope restarts
                // from index 0.
                if (this.elapsed < 30) {
                    this.controlValue = 120;
                    this.envelopeIndex = 0;
                } else {
                    float amp = this.envelope[this.envelopeIndex];
                    // Depth grows with velocity and amplitude: velocity 1 and amplitude 0.5 give
                    // 120 - 0.5 * 20 = 110.
                    this.controlValue = (int) (120.0f - amp * 20.0f * (float) this.velocity);
                    this.envelopeIndex = (this.envelopeIndex + 1) % 20;
                }
                // Packed as packMessage does it: status, controller 11, value, and the delay in
                // the top byte.
                out.add(prefix | (11 << 8) | (this.controlValue << 16) | (
                        delayTicks << 24
                ));
                // Once remaining reaches 0 or below, the next call takes the reset branch below.
                this.elapsed += step;
                this.remaining -= step;
                return;
            }
            // After the run ends a single 120 restores full expression; later calls emit nothing
            // while the value stays 120.
            if (this.controlValue != 120) {
                out.add(prefix | (11 << 8) | (120 << 16) |
                        (delayTicks << 24));
                this.controlValue = 120;
            }
        }
    }

    /**
     * Maps -1 to '-' and 1 to '+' for encodeScore; any other accidental writes nothing.
     */
    private String accidentalSign(int accidental) {
        switch (accidental) {
            case -1:
                return "-";
            case 1:
                return "+";
            default:
                return "";
        }
    }

    /**
     * Writes four bytes: a one-byte delta, which as a variable-length quantity holds 0 to 127,
     * then the status and two data bytes. An IOException is printed and not passed on, so the
     * caller keeps writing.
     */
    private void writeEvent(
            RandomAccessFile out,
            int delta,
            int reserved,
            byte status,
            byte data1,
            byte data2,
            int padding) {
        try {
            out.writeByte(delta);
            out.writeByte(status);
            out.writeByte(data1);
            out.writeByte(data2);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Packs a MIDI message: status, data1, data2 and a delay in the top byte.
    public static int packMessage(int status, int data1, int data2, int delay) {
        // Example: packMessage(144, 60, 100, 1) gives 0x01643C90. Only the top byte holds the
        // delay, so values above 255 lose their high bits.
        return status | (data1 << 8) | (data2 << 16) |
                (delay << 24);
    }

    private void recomputeTempo() {
        // Ticks per minute of the meter's beat unit, divided by 60. If durationTicks(meter) is
        // 480, tempo 80 gives 480 * 80 / 60 = 640 ticks per second.
        int ticks = Node.durationTicks(this.meter) * this.tempo;
        this.ticksPerSecond = ((double) ticks) / 60.0d;
    }

    /**
     * True only for 40, 80, 160, 320, 640 and 1280: t starts at 20 and doubles before each test
     * until it reaches 960 or more.
     */
    public static boolean isValidSubdivision(int quarterTicks) {
        int t = 20;
        while (t < 960) {
            t <<= 1;
            if (quarterTicks == t) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a dot count from a duration's thousands digit into one or two dots; any other count
     * writes none.
     */
    private String dotSuffix(int dots) {
        switch (dots) {
            case 1:
                return ".";
            case 2:
                return "..";
            default:
                return "";
        }
    }

    /**
     * Letter of the natural at or below the pitch class: classes 1, 3, 6, 8 and 10 fall to C, D,
     * F, G and A, and accidentalSign writes the accidental separately. Pitch 62 gives D.
     */
    private String noteLetter(int pitch) {
        switch (pitch % 12) {
            case 0:
            case 1:
                return "C";
            case 2:
            case 3:
                return "D";
            case 4:
                return "E";
            case 5:
            case 6:
                return "F";
            case 7:
            case 8:
                return "G";
            case 9:
            case 10:
                return "A";
            case 11:
                return "B";
            default:
                return "";
        }
    }

    /**
     * Clamps pendingSpan / 300 to the table: 700 picks index 2, value 4; 2500 gives 8, clamped to
     * index 6, value 1.
     */
    private int previewNoteValue(int beatHintWidth) {
        int idx = Math.max(0, Math.min(
                beatHintWidth / 300, previewNoteValues.length - 1));
        return previewNoteValues[idx];
    }

    public String encodeScore() {
        String result = "MSF010";
        if (this.title.length() > 0) {
            // Each non-empty field is written by ChordName.encodeChars under the command char
            // loadScore dispatches on: '@' title, '!' lyricist, '&' composer, '?' arranger.
            result = result + ChordName.encodeChars("@", this.title);
        }
        if (this.lyricist.length() > 0) {
            result = result + ChordName.encodeChars("!", this.lyricist);
        }
        if (this.composer.length() > 0) {
            result = result + ChordName.encodeChars("&", this.composer);
        }
        if (this.arranger.length() > 0) {
            result = result + ChordName.encodeChars(
                    "?",
                    this.arranger);
        }
        // Matches loadScore's starting octaveBase of 60, so notes in octave 5 need no 'O' token.
        int currentOctave = 5;
        // Only staff 0 is written.
        for (int staffIdx = 0; staffIdx < 1; staffIdx++) {
            ScoreView staff = this.staves.getItem(staffIdx);
            String withKey = (result + "$" + staff.clef) +
                    "#" + staff.keyOffset;
            String withSize = ((withKey + '%' + staff.timeNumerator + '/' +
                    staff.timeDenominator));
            // Meter 1004, for example, writes '.' and then 4; an undotted meter writes only its
            // code.
            int meterWhole = this.meter / 1000;
            String staffEncoded = (((withSize + 'P' +
                    (meterWhole != 0 ? dotSuffix(meterWhole) : "") +
                    this.meter % 1000 + ',' +
                    this.tempo)));
            for (int noteIdx = 0; noteIdx < staff.getNoteCount(); noteIdx++) {
                BranchNode note = staff.getNote(noteIdx);
                ArrayList<Integer> parts = new ArrayList<>();
                // A tuplet member writes its item width as one part; other chords are split by
                // Node.splitDuration into parts that each become their own token.
                if (note.hasKind()) {
                    parts.add(note.getItemWidth());
                } else {
                    Node.splitDuration(parts,
                            null, note.getSpan());
                }
                for (int partIdx = 0; partIdx < parts.size(); partIdx++) {
                    int partDuration = parts.get(partIdx);
                    // The thousands digit is the dot count and the rest the note value: 1004 gives
                    // durationCode 4 with one dot.
                    int durationCode = partDuration % 1000;
                    int dots = partDuration / 1000;
                    String suffix =
                            dots != 0 ? dotSuffix(dots) : "";
                    Note item = note.getFirstItem();
                    boolean atStart = true;
                    // Walks the chord's notes. A rest writes 'R' and ends the chord at once, so a
                    // rest is encoded alone.
                    while (item != null) {
                        int pitch = item.getPitch();
                        if (pitch < 0) {
                            staffEncoded = staffEncoded + "R" + suffix +
                                    durationCode;
                            break;
                        }
                        int octave = pitch / 12;
                        String letter = noteLetter(pitch);
                        String sign = accidentalSign(item.getAccidental());
                        String tie = item.isTied() ? "*" : "";
                        // An octave change writes 'O' and the octave, followed by a comma inside a
                        // chord: C in octave 5 then D in octave 6 encodes as C4,O6,D4.
                        if (currentOctave != octave) {
                            staffEncoded = staffEncoded + "O" + octave;
                            if (!atStart) {
                                staffEncoded = staffEncoded + ",";
                            }
                            currentOctave = octave;
                        }
                        // Example: pitch 62 with a sharp, tied, undotted with code 4, gives D+*4.
                        staffEncoded = staffEncoded + letter + sign + tie +
                                suffix + durationCode;
                        item = note.nextItem(item);
                        if (item != null) {
                            staffEncoded = staffEncoded + ",";
                        }
                        atStart = false;
                    }
                    // Tremolo marks, read back by loadScore's 'T' for values 1 to 4.
                    if (note.marks > 0) {
                        staffEncoded = staffEncoded + "T" + note.marks;
                    }
                    // Structure tokens are written once per chord, after its first part.
                    if (partIdx == 0) {
                        // '[' counts the following notes up to and including the first unpinned
                        // one: two pinned notes then an unpinned one give [3. If the staff ends
                        // first, the count is the number of notes left.
                        if (!note.expanded && note.pinned) {
                            int restLen = 0;
                            for (int nextIdx = noteIdx + 1;
                                 nextIdx < staff.getNoteCount(); nextIdx++) {
                                restLen++;
                                if (!staff.getNote(nextIdx).pinned) {
                                    break;
                                }
                            }
                            staffEncoded = staffEncoded + "[" + restLen;
                        }
                        // Each stored value is a tick offset from the chord's start, written as
                        // the number of notes forward to the first one starting at or after it. A
                        // chord at index 3 starting at 0 with value 960, followed by starts 480
                        // and 960, writes (2.
                        if (note.getValueCount() > 0) {
                            for (int v = 0; v < note.getValueCount(); v++) {
                                int targetTick =
                                        note.start + note.getValue(v);
                                int targetIdx = noteIdx + 1;
                                while (targetIdx < staff.getNoteCount() &&
                                        staff.getNote(targetIdx).start < targetTick) {
                                    targetIdx++;
                                }
                                staffEncoded = staffEncoded + "(" +
                                        (targetIdx - noteIdx);
                            }
                        }
                        // '{' records the tuplet kind on a fixed chord; loadScore uses it to
                        // number the following chords' modes.
                        if (note.isFixed()) {
                            staffEncoded = staffEncoded + "{" + note.getKind();
                        }
                    }
                }
            }
            result = staffEncoded;
        }
        if (this.copyright.length() > 0) {
            result = result + ChordName.encodeChars(
                    "L", this.copyright);
        }
        return result;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public void silence() {
        // State 2 is the state releaseAudioTrack waits for.
        if (this.playbackState != 2) {
            this.playbackState = 2;
        }
        // The sub track is dereferenced here, so initSubTrack must have run.
        if (this.subTrack.isLoaded() &&
                this.subTrack.getContent().playbackState != 2) {
            this.subTrack.getContent().playbackState = 2;
        }
        // Moves held note-offs into pendingMessages before the volume drops, so notes stop with
        // the next batch.
        flushNotes();
        this.audioTrack.setStereoVolume(0.0f, 0.0f);
    }

    public void releaseAudioTrack() {
        // State 3 asks whatever runs playback to finish; this thread polls every 2 ms and blocks
        // until the state becomes 2, which silence or setPlaybackState can set.
        this.playbackState = 3;
        while (this.playbackState != 2) {
            SystemClock.sleep(2L);
        }
        // Stops the track only if it is not stopped already, then drops it; audio methods need a
        // new track from setAudioTrack after this.
        if (this.audioTrack.getPlayState() !=
                AudioTrack.PLAYSTATE_STOPPED) {
            this.audioTrack.stop();
        }
        this.audioTrack = null;
    }

    /**
     * Drops every queued and delayed message once the render loop has ended. The audio track is
     * left alone: releaseAudioTrack has already stopped and dropped it.
     */
    public synchronized void shutdown() {
        this.pendingEvents.clear();
        this.pendingMessages.clear();
        // start(0, 0, 0) leaves one expression reset of 120 for the next flush.
        this.expression.start(0, 0, 0);
    }

    public void undo() {
        // The editor is left in mode 2 even when there is nothing to undo.
        editMode = 2;
        UndoStep step = history.undo();
        if (step != null) {
            // A step restores the staff it was made on and the cursor tick it recorded, and the
            // selection is cleared.
            activeStaff = step.getTrackIndex();
            int cursorTick = step.getSpan();
            staves.children.clear();
            setCursorTick(cursorTick);
        }
    }

    public String getComposer() {
        return this.composer;
    }

    public String getArranger() {
        return this.arranger;
    }

    public AudioTrack getAudioTrack() {
        return this.audioTrack;
    }

    public int getStartTick() {
        return this.playStart;
    }

    public Timeline getTimeline() {
        return this.timeline;
    }

    /**
     * Returns the accidental of the note at the selected chord's cursor index, or 110 when no
     * chord is selected, the cursor is past the last note, or that note is not shown.
     */
    public int getCurrentNoteAccidental() {
        BranchNode chord = getSelectedChord();
        if (chord != null) {
            int idx = 0;
            Note node = chord.getFirstItem();
            while (node != null) {
                if (idx == chord.getCursor()) {
                    return node.isShown() ? node.getAccidental() : 110;
                }
                node = chord.nextItem(node);
                idx++;
            }
        }
        return 110;
    }

    public Part getStaves() {
        return this.staves;
    }

    public int getPlaybackState() {
        return this.playbackState;
    }

    /**
     * First non-null child of the selection, or null when there is none.
     */
    public Node getFirstSelected() {
        Node node = null;
        int idx = 0;
        while (true) {
            if (idx >= this.staves.children.size()) {
                break;
            }
            node = this.staves.children.get(idx);
            if (node == null) {
                idx++;
            } else {
                return node;
            }
        }
        return node;
    }

    /**
     * First selected child with id 10, cast to BranchNode; null when there is none.
     */
    public BranchNode getSelectedChord() {
        BranchNode chord = null;
        int idx = 0;
        while (true) {
            if (idx >= this.staves.children.size()) {
                break;
            }
            Node node = this.staves.children.get(idx);
            if (node.getId() != 10) {
                idx++;
            } else {
                chord = (BranchNode) node;
                return chord;
            }
        }
        return chord;
    }

    public int getLastStartTick() {
        return this.lastStartTick;
    }

    public double getTicksPerSecond() {
        return this.ticksPerSecond;
    }

    /**
     * True for playState 4 and 5, the two two-click span modes handleClick handles.
     */
    public boolean isPlaybackActive() {
        if (this.playState == 4) {
            return true;
        }
        return this.playState == 5;
    }

    /**
     * In mode 1 or 2 with an existing staff, a selection of exactly one node is always valid;
     * otherwise the cursor tick must map to a note index from 0 up to the note count, the count
     * meaning after the last chord.
     */
    public boolean hasValidCursor() {
        if (this.editMode == 2 || this.editMode == 1) {
            if (this.activeStaff >= 0) {
                ScoreView staff = this.staves.getItem(this.activeStaff);
                if (staff == null) {
                    return false;
                }
                if (this.staves.children.size() == 1) {
                    return true;
                }
                int noteIndex = staff.indexAt(-1, this.cursorTick);
                if (noteIndex >= 0 &&
                        noteIndex <= staff.getNoteCount()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sums note counts over every staff; true once any staff has one.
     */
    public boolean hasNotes() {
        int totalNotes = 0;
        for (int i = 0; i < this.staves.getItemCount(); i++) {
            totalNotes += this.staves.getItem(i).getNoteCount();
        }
        return totalNotes > 0;
    }

    /**
     * Only mode 2 with an existing active staff can report true; every other case reports false.
     */
    public boolean isSelectionEmpty() {
        if (this.editMode == 2 && this.activeStaff >= 0 &&
                this.staves.getItem(this.activeStaff) != null) {
            return this.staves.children.size() <= 0;
        }
        return false;
    }

    public boolean isFullLayout() {
        return this.fullLayout;
    }

    /**
     * False on an empty score; otherwise the cursor must lie before the timeline's last tick.
     */
    public boolean hasMoreAfterCursor() {
        return hasNotes() &&
                this.cursorTick < this.timeline.getLastTick();
    }

    /**
     * True for playbackState 0 and 4; handleClick ignores clicks on nodes in both.
     */
    public boolean isStopped() {
        return this.playbackState == 0 || this.playbackState == 4;
    }

    public boolean canUndo() {
        return this.history.canRedo();
    }

    public boolean canRedo() {
        return this.history.canUndo();
    }

    /**
     * Finds where new material goes, at the end of the leaf chord under insertTick, and fills the
     * lists with beam changes. Returns that tick, 0 when insertTick maps to no index, and -1
     * inside a tuplet.
     */
    public int splitStaffAt(
            ScoreView staff,
            int insertTick,
            int duration,
            BranchNode targetChord,
            Selection targetSelection,
            ArrayList<Node> nodesToAdd,
            ArrayList<Node> nodesToRemove) {
        int index = staff.indexAt(-1, insertTick);
        if (index < 0) {
            return 0;
        }
        BranchNode node = staff.getNote(index);
        // An index past the end yields null, so insertion continues after the staff's last chord.
        if (node == null) {
            node = staff.lastNote();
        }
        BranchNode leaf = node.findNode(insertTick);
        if (leaf == null) {
            leaf = node;
        }
        // A tuplet member whose mode is below kind - 1 is not the last of its group: mode 0 or 1
        // of a kind 3 returns -1, so no insertion lands inside a triplet.
        if (leaf.hasKind()) {
            if (leaf.getMode() < leaf.getKind() - 1) {
                return -1;
            }
        }
        // Insertion happens at the end of the leaf: start 960 with span 480 gives 1440.
        int nextTick = leaf.start + leaf.getSpan();
        if (leaf.pinned) {
            // A long insertion breaks the beam through the leaf: the beam is removed, its part
            // before the leaf is re-added, and targetSelection takes the part after it, empty when
            // the leaf ends the beam. Beam 480..1920 and leaf 960..1440 give 480..960 and
            // 1440..1920.
            if (duration >= 480) {
                Selection beam = staff.getBeam(
                        staff.beamIndexAt(leaf.start));
                nodesToRemove.add(beam);
                if (beam.start < leaf.start) {
                    Selection left = new Selection(staff);
                    left.start = beam.start;
                    left.end = leaf.start;
                    nodesToAdd.add(left);
                }
                if (nextTick < beam.end) {
                    targetSelection.start = nextTick;
                    targetSelection.end = beam.end;
                } else {
                    targetSelection.start = nextTick;
                    targetSelection.end = nextTick;
                }
                if (targetChord != null) {
                    targetChord.expanded = false;
                    targetChord.pinned = false;
                }
            } else if (targetChord != null) {
                targetChord.expanded = true;
                targetChord.pinned = true;
            }
        }
        return nextTick;
    }

    /**
     * Builds three chords of kind 3 with modes 0, 1 and 2 and consecutive starts from startTick,
     * and adds them to nodesToAdd. Returns the tick after the third, or 0 without exactly three
     * pitches, outside mode 2, with a selection, or with a negative startTick.
     */
    public int addTriplet(
            ArrayList<Integer> pitches,
            int subdivision,
            int startTick,
            ArrayList<Node> nodesToAdd,
            ArrayList<Node> nodesToRemove) {
        if (pitches.size() != 3) {
            return 0;
        }
        if (this.editMode != 2 || this.activeStaff < 0) {
            return 0;
        }
        ScoreView track = this.staves.getItem(this.activeStaff);
        if (track != null) {
            if (this.staves.children.size() > 0) {
                return 0;
            }
            // Template chord: one note with the first pitch and key offset, span
            // durationTicks(subdivision); every chord of the group takes its span.
            BranchNode newNode = new BranchNode(track);
            int branchLen = Node.durationTicks(subdivision);
            Selection existingSel = new Selection(track);
            if (startTick < 0) {
                return 0;
            }
            newNode.start = startTick;
            newNode.setSpan(branchLen);
            Note firstNote = new Note(newNode);
            firstNote.setPitchData(
                    pitches.get(0), true, track.getKeyOffset());
            newNode.appendChild(firstNote);
            newNode.setItemsValue(subdivision);
            newNode.marks = 0;
            int currentTick = startTick;
            int tripletMidTick = -1;
            for (int step = 0; step < 3; step++) {
                BranchNode subNode = new BranchNode(track);
                if (step == 0) {
                    // Step 0 copies the template with its note; steps 1 and 2 copy it without and
                    // append their own note, set with key offset 0.
                    subNode.copyFrom(newNode, true, false);
                } else {
                    subNode.copyFrom(newNode, false, false);
                    Note noteObj = new Note(newNode);
                    noteObj.setPitchData(pitches.get(step), false, 0);
                    subNode.appendChild(noteObj);
                    subNode.setItemsValue(subdivision);
                }
                subNode.start = currentTick;
                subNode.setKindAndMode(3, step);
                subNode.setSpan(newNode.getSpan());
                // The cursor ends on the third chord's start.
                if (step == 2) {
                    tripletMidTick = currentTick;
                }
                currentTick += subNode.getSpan();
                nodesToAdd.add(subNode);
            }
            // Any range held by existingSel is moved right by the triplet's length and re-added,
            // as addNotes does with its selection.
            if (existingSel.start < existingSel.end) {
                int shift = currentTick - startTick;
                existingSel.start += shift;
                existingSel.end += shift;
                nodesToAdd.add(existingSel);
            }
            setCursorTick(tripletMidTick);
            return currentTick;
        }
        return 0;
    }

    /**
     * Queues a program change on channel 0, a note-on with delay 1, and a timed note-off after
     * duration; all go out with the next collectMidiEvents batch. Needs an audio track.
     */
    public synchronized void playNote(
            int program,
            int pitch,
            int duration) {
        int programMsg = packMessage(
                192, program, 0, 0);
        this.pendingMessages.add(programMsg);
        int noteOn = packMessage(
                144, pitch, velocity, 1);
        this.pendingMessages.add(noteOn);
        this.pendingEvents.add(newTimedMessage(
                128, pitch, velocity, duration));
        this.audioTrack.setStereoVolume(1.0f, 1.0f);
    }

    /**
     * Adds a Selection (type 4) or a Glissando (type 5) between the chords at two ticks as one
     * undo step. Nothing is added when either tick has no chord, both ticks hit the same chord,
     * or, for type 4, a chord in the range spans 480 ticks or more.
     */
    public void addRangeSpan(int type, int staffIndex, int fromTick, int toTick) {
        ScoreView selectedScoreView = staves.getItem(staffIndex);
        if (selectedScoreView == null) {
            return;
        }

        int startIdx = selectedScoreView.indexAt(-1, fromTick);
        int endIdx = selectedScoreView.indexAt(-1, toTick);

        BranchNode startNote = selectedScoreView.getNote(startIdx);
        BranchNode endNote = selectedScoreView.getNote(endIdx);

        if (startNote == null || endNote == null || startNote == endNote) {
            return;
        }

        Node resultNode = null;
        if (type == 4) {
            Selection selection = new Selection(selectedScoreView);
            selection.start = startNote.start;
            // Both ends are chord starts, so the span ends where the last chord begins.
            selection.end = endNote.start;

            int[] touchedNotes = selectedScoreView.findNoteIndices(0, selection.start, selection.end);
            boolean includeSelection = true;

            for (int noteIdx : touchedNotes) {
                if (selectedScoreView.getNote(noteIdx).getSpan() >= 480) {
                    includeSelection = false;
                    break;
                }
            }
            if (includeSelection) {
                resultNode = selection;
            }
        } else if (type == 5) {
            Glissando glissando = new Glissando(selectedScoreView);
            glissando.start = startNote.start;
            glissando.end = endNote.start;
            resultNode = glissando;
        }

        if (resultNode != null) {
            Node[] newNodes = new Node[]{resultNode};
            UndoStep undoStep = new UndoStep();
            // No nodes are removed; the step only adds the new span.
            undoStep.init(this, activeStaff, 0, this.cursorTick, null, newNodes);
            history.push(undoStep);
        }
    }

    /**
     * Handles a click at a device point: it may pass the title to the listener, then hit-tests the
     * score and sets the selection, cursor and edit mode by the id of the node hit.
     */
    public void handleClick(int button, Point device, ChartPainter painter, int scrollY) {
        Node hitNode;
        // Moves into the frame used for hit testing. The matching shiftOffset(20, 210 - scrollY)
        // below undoes it.
        painter.shiftOffset(-20, scrollY - 210);

        // The title test measures the title at text size 40 and accepts clicks within that width
        // of the saved label point and up to 100 below it.
        if (dirty) {
            dirty = false;
            float titleWidth = measureTextWidth(title);
            Point titlePos = painter.toDevice(new Point(labelX, labelY));
            painter.toDevice(new Point(labelX, baseY));

            if (Math.abs(device.x - titlePos.x) < titleWidth &&
                    (device.y - titlePos.y) < 100 &&
                    (device.y - titlePos.y) > 0) {
                listener.onText(title, painter);
            }

            measureTextWidth(instrumentName);
        }

        painter.shiftOffset(20, 210 - scrollY);

        // Only button 0 reaches hit testing; other buttons get only the title test.
        if (button != 0) {
            return;
        }

        Point cursorPoint = painter.toLogical(device);
        int rawY = cursorPoint.y;

        // Rows are 130 units tall: y 200 gives row (200 + 50) / 130 = 1 and a y of 70 inside that
        // row.
        rowIndex = (rawY + 50) / 130;
        cursorPoint.y = rawY - rowIndex * 130;

        // Left of scrollX the click hits the Part itself, so no staff or chord ancestor is found.
        if (cursorPoint.x < scrollX) {
            hitNode = staves;
        } else {
            hitNode = staves.findItemAt(cursorPoint.x, cursorPoint.y);
        }

        // The casts tie each id to a node type: 8 ScoreView, 10 BranchNode, 5 Glissando, 4
        // Selection, 17 Labels.
        ScoreView scoreView = (ScoreView) hitNode.findAncestorById(8);
        BranchNode chord = (BranchNode) hitNode.findAncestorById(10);
        Glissando glissandoAncestor = (Glissando) hitNode.findAncestorById(5);
        Selection selectionAncestor = (Selection) hitNode.findAncestorById(4);
        Labels labelsAncestor = (Labels) hitNode.findAncestorById(17);

        // The selection is kept only while playState 4 or 5 collects a span and the click misses a
        // chord on a staff or fewer than two nodes are selected.
        boolean shouldClearSelection = !isPlaybackActive() ||
                (isPlaybackActive() && scoreView != null &&
                        staves.children.size() >= 2 && chord != null);
        if (shouldClearSelection) {
            staves.clearChildren();
        }
        hoverTarget = hitNode;

        // In playback states 0 and 4 nothing after the hover target changes.
        if (hitNode == null || isStopped()) {
            return;
        }

        switch (hitNode.getId()) {
            case 1:
            case 2:
            case 10:
                if (chord == null) {
                    return;
                }

                if (!isStopped()) {
                    boolean shouldAddSelection = true;
                    editMode = 1;

                    if (isPlaybackActive()) {
                        // In slur mode a chord counts only if it is shorter than 480 ticks and not
                        // enclosed by two neighbours of 480 or more; a missing neighbour counts as
                        // 1920.
                        if (playState == 4) {
                            if (chord.getSpan() < 480) {
                                int noteIndex = scoreView.indexOfNote(chord);
                                BranchNode prevNote = scoreView.getNote(noteIndex - 1);
                                int prevSpan = prevNote != null ? prevNote.getSpan() : 1920;

                                BranchNode nextNote = scoreView.getNote(noteIndex + 1);
                                int nextSpan = nextNote != null ? nextNote.getSpan() : 1920;

                                shouldAddSelection = !(prevSpan >= 480 &&
                                        nextSpan >= 480);
                            } else {
                                shouldAddSelection = false;
                            }
                        }

                        if (shouldAddSelection) {
                            // Second click: the two chord starts, ordered, bound the new span.
                            // Clicking the same chord twice keeps it as the anchor.
                            if (anchorTick != -1) {
                                int leftTick = Math.min(anchorTick, chord.start);
                                int rightTick = Math.max(anchorTick, chord.start);
                                anchorTick = -1;

                                if (leftTick != rightTick) {
                                    if (playState == 4) {
                                        addSlur(leftTick, rightTick);
                                    } else if (playState == 5) {
                                        addGlissando(leftTick, rightTick);
                                    }
                                } else {
                                    anchorTick = chord.start;
                                }
                            } else {
                                anchorTick = chord.start;
                            }
                        }
                    }

                    if (shouldAddSelection) {
                        staves.children.add(chord);
                    }
                } else {
                    editMode = 0;
                }

                // The cursor moves to the chord's start even when the chord is not added to the
                // selection.
                setCursorTick(chord.start);
                return;

            case 4:
                // Slurs and glissandos are selected only outside the span modes.
                if (selectionAncestor == null || isStopped() || isPlaybackActive()) {
                    return;
                }
                editMode = 1;
                cursorTick = selectionAncestor.start;
                staves.children.add(selectionAncestor);
                return;

            case 5:
                if (glissandoAncestor == null || isStopped() || isPlaybackActive()) {
                    return;
                }
                editMode = 1;
                cursorTick = glissandoAncestor.start;
                staves.children.add(glissandoAncestor);
                return;

            case 8:
                // A click on the staff body moves the cursor to the chord under x, or -1 when
                // none; if that chord starts inside the staff's saved range, the range becomes the
                // hover target.
                BranchNode noteUnderCursor = scoreView.noteAtX(cursorPoint.x);

                if (noteUnderCursor != null && !scoreView.saveState().isEmpty()) {
                    Range currentRange = scoreView.saveState();
                    if (noteUnderCursor.start >= currentRange.start &&
                            noteUnderCursor.start < currentRange.end) {
                        hoverTarget = currentRange;
                    }
                }

                editMode = 2;
                setCursorTick(noteUnderCursor != null ? noteUnderCursor.start : -1);
                return;

            case 17:
                if (labelsAncestor == null || isStopped()) {
                    return;
                }
                editMode = 1;
                cursorTick = labelsAncestor.tick;
                staves.children.add(labelsAncestor);
                return;
        }
    }

    /**
     * With measureBars the timeline is first rebuilt from every note start. Then bars are placed:
     * in full layout into justified rows of one width, otherwise into a single row whose total
     * width becomes canvasWidth.
     */
    public void layoutMeasures(int scaleMode, boolean measureBars, boolean compactPass) {
        if (measureBars) {
            topOffset = 0;
            timeline.clear();

            for (int staffIndex = 0; staffIndex < staves.getItemCount(); staffIndex++) {
                ScoreView scoreView = staves.getItem(staffIndex);
                scoreView.layoutCore(compactPass);
                // topOffset ends as the widest columnOffsets[3] among the staves.
                topOffset = Math.max(scoreView.columnOffsets[3], topOffset);

                for (int noteIndex = 0; noteIndex < scoreView.getNoteCount(); noteIndex++) {
                    BranchNode note = scoreView.getNote(noteIndex);
                    int spacingSource;

                    if (note.hasKind()) {
                        spacingSource = note.getItemSpacing();
                    } else if (note.getChildCount() > 0) {
                        ArrayList<BranchNode> children = note.getChildren();

                        for (int childIndex = 0; childIndex < children.size(); childIndex++) {
                            BranchNode child = children.get(childIndex);
                            // Divisions come to 4 per dot: the thousands digit of the duration
                            // code is the dot count, so code 1004 gives 8 / 2 = 4 and an undotted
                            // value 0.
                            int rawDivisions = 8 *
                                    (Node.durationCode(child.getSpan()) / 1000);
                            int finalDivisions = rawDivisions / 2;

                            timeline.add(child.start, child.computeRank(), finalDivisions);
                        }
                        // Chords with children enter the timeline through their children only.
                        continue;
                    } else {
                        spacingSource = note.getSpan();
                    }

                    int rawDivisions = 8 *
                            (Node.durationCode(spacingSource) / 1000);
                    int finalDivisions = rawDivisions / 2;

                    timeline.add(note.start, note.computeRank(), finalDivisions);
                }

                // Marker at the staff's last tick, so the timeline covers the whole staff.
                int trackEndX = scoreView.getEndTick() - 1;
                timeline.add(trackEndX, 0, 0);

                // Closes the bar that holds the last tick: with 1920 ticks per bar and last tick
                // 2500, barIndex is 2 and the marker goes at 3839.
                int barIndex = 1 + timeline.getLastTick() / ticksPerMeasure;
                timeline.add((barIndex * ticksPerMeasure) - 1, 0, 0);
            }

            timeline.rebuildBars();
        }

        // canvasWidth is summed only in single-row layout; full layout leaves it 0.
        canvasWidth = 0;

        if (fullLayout) {
            ArrayList<ChartStyle> currentLine = new ArrayList<>();
            ArrayList<Integer> lineBoundaries = new ArrayList<>();
            ScoreView firstStaff = staves.getItem(0);

            if (firstStaff != null) {
                // Row boundaries are bar indexes: the first staff's own break points, then one
                // line per bar past that staff's end, then the bar count as the closing bound.
                firstStaff.collectBreakPoints(lineBoundaries);
                int firstStaffLastBar = firstStaff.getEndTick() / ticksPerMeasure;

                for (int barIndex = 1 + firstStaffLastBar; barIndex < timeline.getBarCount(); barIndex++) {
                    lineBoundaries.add(barIndex);
                }
            } else {
                for (int barIndex = 0; barIndex < timeline.getBarCount(); barIndex++) {
                    lineBoundaries.add(barIndex);
                }
            }

            lineBoundaries.add(timeline.getBarCount());
            // Target row width: the widest line, counting the first line's 50 indent, and never
            // under 380.
            contentWidth = 380;

            // The first line is indented by 50.
            for (int lineIndex = 0; lineIndex < lineBoundaries.size() - 1; lineIndex++) {
                int barStart = lineBoundaries.get(lineIndex);

                int barEnd = lineBoundaries.get(lineIndex + 1);
                int lineWidth = lineIndex == 0 ? 50 : 0;

                for (int barIndex = barStart; barIndex < barEnd; barIndex++) {
                    lineWidth += timeline.bars.get(barIndex).getWidth();
                }

                contentWidth = Math.max(contentWidth, lineWidth);
            }

            // Rows fill greedily: whole lines between boundaries join the current row until the
            // next would overflow contentWidth.
            int lineStartX = 50;
            int rowIndex = 0;

            for (int lineIndex = 0; lineIndex < lineBoundaries.size() - 1; lineIndex++) {
                int barStart = lineBoundaries.get(lineIndex);
                int barEnd = lineBoundaries.get(1 + lineIndex);

                int currentLineWidth = 0;
                for (int barIndex = barStart; barIndex < barEnd; barIndex++) {
                    currentLineWidth += timeline.bars.get(barIndex).getWidth();
                }

                // Overflow: the current row is stretched to contentWidth, the extra split evenly
                // with the remainder on the last bar. Width 1000, a row ending at 940 with three
                // bars: the first two gain 20 each and shift by the growth before them, and the
                // last shifts 40 and gains the remaining 20.
                if (lineStartX + currentLineWidth > contentWidth) {
                    int extraSpace = contentWidth - lineStartX;
                    int distributedSpace = extraSpace / currentLine.size();
                    int expansion = 0;

                    for (int itemIndex = 0; itemIndex < currentLine.size(); itemIndex++) {
                        ChartStyle bar = currentLine.get(itemIndex);
                        bar.setX(bar.getX() + expansion);
                        bar.index = rowIndex;

                        if (itemIndex < currentLine.size() - 1) {
                            bar.setWidth(bar.getWidth() + distributedSpace);
                            extraSpace -= distributedSpace;
                            expansion += distributedSpace;
                        } else {
                            bar.setWidth(bar.getWidth() + extraSpace);
                        }
                    }

                    currentLine.clear();
                    rowIndex++;
                    lineStartX = 0;
                }

                // A row's first line gives its opening bar the shared topOffset display and a
                // visible label; its later bars hide theirs.
                if (currentLine.size() == 0) {
                    for (int barIndex = barStart; barIndex < barEnd; barIndex++) {
                        ChartStyle bar = timeline.bars.get(barIndex);
                        if (barIndex == barStart) {
                            bar.setDisplay(topOffset, 12);
                            bar.showLabel = true;
                        } else {
                            bar.showLabel = false;
                        }

                        bar.setX(lineStartX);
                        lineStartX += bar.getWidth();
                        bar.index = rowIndex;
                        currentLine.add(bar);
                    }
                    continue;
                }

                // Lines after the first in a row add their bars unlabelled.
                while (barStart < barEnd) {
                    ChartStyle bar = timeline.bars.get(barStart);
                    bar.showLabel = false;
                    bar.index = rowIndex;
                    bar.setX(lineStartX);
                    lineStartX += bar.getWidth();
                    currentLine.add(bar);
                    barStart++;
                }
            }

            // The last row is stretched only when filled past half the width; a shorter last row
            // keeps its natural widths.
            if (currentLine.size() > 0 && lineStartX > contentWidth / 2) {
                int extraSpace = contentWidth - lineStartX;
                int distributedSpace = extraSpace / currentLine.size();
                int expansion = 0;

                for (int itemIndex = 0; itemIndex < currentLine.size(); itemIndex++) {
                    ChartStyle bar = currentLine.get(itemIndex);
                    bar.setX(bar.getX() + expansion);
                    bar.index = rowIndex;

                    if (itemIndex < currentLine.size() - 1) {
                        bar.setWidth(bar.getWidth() + distributedSpace);
                        extraSpace -= distributedSpace;
                        expansion += distributedSpace;
                    } else {
                        bar.setWidth(bar.getWidth() + extraSpace);
                    }
                }
            }
        } else {
            // Single row: bar 0 uses the topOffset display, the rest display 10, and each bar sits
            // at the running canvasWidth.
            for (int barIndex = 0; barIndex < timeline.getBarCount(); barIndex++) {
                ChartStyle bar = timeline.bars.get(barIndex);

                if (barIndex == 0) {
                    bar.setDisplay(topOffset, 12);
                    bar.showLabel = true;
                } else {
                    bar.setDisplay(10, 12);
                    bar.showLabel = false;
                }

                bar.setX(canvasWidth);
                bar.index = 0;

                int barWidth = bar.computeWidth();
                canvasWidth += barWidth;
                bar.setWidth(barWidth);
            }
        }

        staves.getItem(0).setText(copyright);
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    public void draw(ChartPainter painter) {
        // Overlay first, so the staves paint over it.
        drawOverlay(painter);
        drawStaves(painter);
    }

    /**
     * Sets the instrument that drawScore names under the title, and sends its General MIDI program
     * to channel 0, which plays the score.
     */
    public void setInstrument(int instrument, int program) {
        this.instrument = instrument;
        addPendingProgram(program, 0);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Writes the MThd header and the whole tempo track. The track count must equal the chunks
     * writeTracks writes next, so the two run in that order on the same file.
     */
    public void writeHeader(RandomAccessFile midiFile) throws IOException {
        try {
            // The tempo track written below, then one track per staff with notes: writeTracks
            // writes no chunk for an empty staff.
            int trackCount = 1;
            for (int staffIndex = 0; staffIndex < staves.getItemCount(); staffIndex++) {
                if (staves.getItem(staffIndex).getNoteCount() != 0) {
                    trackCount++;
                }
            }
            // Division: 480 ticks per quarter, the tick scale the notes use.
            int ticksPerQuarter = 480;

            midiFile.writeBytes("MThd");
            midiFile.writeInt(6);
            // Format 1: several tracks played together.
            midiFile.writeShort(1);
            midiFile.writeShort(trackCount);
            midiFile.writeShort(ticksPerQuarter);

            midiFile.writeBytes("MTrk");
            // 17 bytes follow: the tempo event (7), the key signature event (6) and end of track
            // (4).
            midiFile.writeInt(17);

            // Microseconds per quarter note; the tempo counts beats of the meter's value, 480
            // ticks to the quarter. At tempo 80 in quarters this is 750000, written as the three
            // bytes 0x0B 0x71 0xB0. setMeterAndTempo keeps the tempo at 1 or more, so the division
            // cannot be by zero.
            long microsPerQuarter = 60000000L * 480 / ((long) Node.durationTicks(getMeter()) * getTempo());
            // Delta 0, meta 0x51 (set tempo), length 3, then the value big-endian.
            midiFile.writeByte(0);
            midiFile.writeByte(255);
            midiFile.writeByte(81);
            midiFile.writeByte(3);
            midiFile.writeByte((byte) ((16711680 & microsPerQuarter) >> 16));
            midiFile.writeByte((byte) ((65280 & microsPerQuarter) >> 8));
            midiFile.writeByte((byte) (microsPerQuarter & 255));

            midiFile.writeByte(0);
            midiFile.writeByte(255);
            // Meta type 0x59 is the key signature event, and its data length is 2: the sharps
            // (positive) or flats (negative) of the first staff, then 0 for major.
            midiFile.writeByte(89);
            midiFile.writeByte(2);
            // Only staff 0's key offset reaches the file.
            midiFile.writeByte(staves.getItem(0).getKeyOffset());
            midiFile.writeByte(0);

            // Delta 0, meta 0x2F: end of track.
            midiFile.writeByte(0);
            midiFile.writeByte(255);
            midiFile.writeByte(47);
            midiFile.writeByte(0);
        } catch (IOException e) {
            // Printed and rethrown, so exportMidi sees the failure.
            e.printStackTrace();
            throw e;
        }
    }

    // Writes a MIDI variable-length quantity.
    public void writeVarLength(RandomAccessFile midiFile, int value) throws IOException {
        // Five slots filled from the right: slot 4 takes the low seven bits, and each further
        // group lands in a byte the previous pass marked with 0x80. 200 becomes 0x81 0x48.
        byte[] encodedBytes = new byte[5];
        encodedBytes[4] = 0;

        int byteIndex = 0;
        do {
            encodedBytes[4 - byteIndex] |= (byte) (value & 127);
            value >>= 7;
            // Marks the next byte to the left as a continuation byte; the next pass ORs its bits
            // in, and if the loop ends here that byte is not written.
            encodedBytes[3 - byteIndex] = Byte.MIN_VALUE;
            byteIndex++;
        } while (value > 0 && byteIndex < 4);

        // Writes the filled slots, most significant first.
        for (int index = 0; index < byteIndex; index++) {
            midiFile.writeByte(encodedBytes[5 - byteIndex + index]);
        }
    }

    /**
     * Appends one MTrk chunk per staff with notes: a header, note-ons then note-offs per chord in
     * tick order, end of track, then the length patched into the header.
     */
    public synchronized void writeTracks(
            RandomAccessFile midiFile,
            Part staffContainer,
            boolean writeTrackHeaders) throws IOException {
        long trackStart = 0;
        boolean percussion = false;
        // Tick of the last event written in this track; each delta is measured from it.
        int deltaAnchor = 0;

        try {
            for (int staffIndex = 0; staffIndex < staffContainer.getItemCount(); staffIndex++) {
                ScoreView scoreView = staffContainer.getItem(staffIndex);

                if (scoreView.getNoteCount() != 0) {
                    // Chunk start, kept so the length field at trackStart + 4 can be patched
                    // afterwards.
                    trackStart = midiFile.length();
                    writeTrackHeader(midiFile, percussion);
                    // Deltas restart in every track.
                    deltaAnchor = 0;
                }

                for (int noteIndex = 0; noteIndex < scoreView.getNoteCount(); noteIndex++) {
                    BranchNode note = scoreView.getNote(noteIndex);
                    // Chords with an anchor other than -1 are skipped and do not sound.
                    if (note.anchor != -1) {
                        continue;
                    }

                    Note pitchNote = note.getFirstItem();
                    // A chord's note-offs follow all of its note-ons, so no delta is negative.
                    ArrayList<MidiEvent> noteOffs = new ArrayList<>();
                    while (pitchNote != null) {
                        // Rests and pitch 0 are skipped.
                        int pitch = pitchNote.getSoundingPitch();
                        if (pitch > 0) {
                            MidiEvent noteOn = new MidiEvent();
                            noteOn.tick = note.start;

                            if (percussion) {
                                // -103 is 0x99, note on channel 10; -112 is 0x90, note on channel
                                // 0.
                                noteOn.status = -103;
                            } else {
                                noteOn.status = -112;
                            }

                            noteOn.data1 = (byte) pitch;
                            noteOn.data2 = 64;

                            // Absolute tick turned into a delta from the previous event of the
                            // track.
                            writeVarLength(midiFile, noteOn.tick - deltaAnchor);
                            deltaAnchor = noteOn.tick;
                            midiFile.writeByte(noteOn.status);
                            midiFile.writeByte(noteOn.data1);
                            midiFile.writeByte(noteOn.data2);

                            MidiEvent noteOff = new MidiEvent();
                            // The off falls at start plus offset and is held back until every
                            // note-on of the chord is written.
                            noteOff.tick = note.start + note.offset;

                            if (percussion) {
                                // -119 is 0x89 and -128 is 0x80, note off on channels 10 and 0.
                                noteOff.status = -119;
                            } else {
                                noteOff.status = -128;
                            }

                            noteOff.data1 = (byte) pitch;
                            noteOff.data2 = 64;
                            noteOffs.add(noteOff);
                        }
                        pitchNote = note.nextItem(pitchNote);
                    }
                    for (MidiEvent noteOff : noteOffs) {
                        writeVarLength(midiFile, noteOff.tick - deltaAnchor);
                        deltaAnchor = noteOff.tick;
                        midiFile.writeByte(noteOff.status);
                        midiFile.writeByte(noteOff.data1);
                        midiFile.writeByte(noteOff.data2);
                    }
                }

                // Set after the staff is written, so a selection level of -1 makes the next staff
                // a channel 10 track without a program change; the first staff never is one.
                percussion = scoreView.getSelectionLevel() == -1;

                if (scoreView.getNoteCount() != 0) {
                    midiFile.writeByte(0);
                    midiFile.writeByte(255);
                    midiFile.writeByte(47);
                    midiFile.writeByte(0);

                    long trackEnd = midiFile.length();
                    // The length excludes the 8 bytes of "MTrk" and the length field itself.
                    long trackLength = trackEnd - trackStart - 8;
                    byte[] trackPayload = new byte[4];
                    // Big-endian bytes of the length, as the chunk format requires.
                    trackPayload[3] = (byte) (255 & trackLength);
                    trackPayload[2] = (byte) ((65280 & trackLength) >> 8);
                    trackPayload[1] = (byte) ((16711680 & trackLength) >> 16);
                    trackPayload[0] = (byte) (((-16777216) & trackLength) >> 24);

                    // Overwrites the placeholder 0 written by writeTrackHeader, then returns to
                    // the end for the next chunk.
                    midiFile.seek(trackStart + 4);
                    midiFile.write(trackPayload);
                    midiFile.seek(trackEnd);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Starts a track chunk with a zero length for writeTracks to patch, then sets channel 0
     * controllers at delta 0.
     */
    public void writeTrackHeader(RandomAccessFile midiFile, boolean percussionOnly) {
        try {
            midiFile.writeBytes("MTrk");
            midiFile.writeInt(0);

            // -80 is 0xB0, control change on channel 0; controller 121 resets all controllers
            // before the values below are set.
            writeEvent(midiFile, 0, 0, (byte) -80, (byte) 121, (byte) 0, 0);

            if (!percussionOnly) {
                // Non-drum tracks also get program 0 on channel 0: delta 0, status 192, program 0.
                midiFile.writeByte(0);
                midiFile.writeByte(192);
                midiFile.writeByte(0);
            }

            // Volume 95 (controller 7), pan 56 (controller 10), reverb 30 (91), chorus 0 (93),
            // expression 90 (11), then controllers 68 and 19.
            writeEvent(midiFile, 0, 0, (byte) -80, (byte) 7, (byte) 95, 0);
            writeEvent(midiFile, 0, 0, (byte) -80, (byte) 10, (byte) 56, 0);
            writeEvent(midiFile, 0, 0, (byte) -80, (byte) 91, (byte) 30, 0);
            writeEvent(midiFile, 0, 0, (byte) -80, (byte) 93, (byte) 0, 0);
            writeEvent(midiFile, 0, 0, (byte) -80, (byte) 11, (byte) 90, 0);
            writeEvent(midiFile, 0, 0, (byte) -80, (byte) 68, (byte) 0, 0);
            writeEvent(midiFile, 0, 0, (byte) -80, (byte) 19, (byte) 32, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Gives the first staff five lines and a y of 180 + (0 - 1) * 150 + 8 = 38, then positions its
     * notes on the timeline; only staff 0 is positioned. Needs at least one bar.
     */
    public void relayout(Boolean preserveExisting) {
        if (timeline.getBarCount() <= 0) {
            return;
        }
        // 150 units per staff.
        canvasHeight = staves.getItemCount() * 150;

        for (int staffIndex = 0; staffIndex < 1; staffIndex++) {
            ScoreView scoreView = staves.getItem(staffIndex);
            scoreView.setSystemLines(5);
            int staffBaseline = 180 + ((staffIndex - 1) * 150) + 8;
            scoreView.setY(staffBaseline);
            scoreView.layoutPositions(staves, timeline, false);
        }
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    /**
     * Moves pending events whose delay falls inside this window into out and ages the rest, then
     * adds expression messages across the window.
     */
    public void flushPending(ArrayList<Integer> out, int limit) {
        int remain = this.pendingEvents.size();
        for (int s = 0; s < remain; s++) {
            TimedMessage pending = this.pendingEvents.get(s);
            int payload = pending.data;
            int delay = pending.delay;
            if (delay < limit) {
                // The delay goes into the top byte and the payload keeps its low 24 bits.
                out.add(((255 << 24) & (delay << 24)) |
                        (16777215 & payload));
                // Stepping the index back after a removal keeps the next event from being skipped.
                this.pendingEvents.remove(s);
                s--;
                remain--;
            } else {
                // Delay 120 with limit 50 becomes 70, then 20, and goes out on the third call with
                // delay 20.
                pending.delay = delay - limit;
            }
        }
        // With limit 50 and chunk 10 the fader writes five messages, at delays 0, 10, 20, 30 and
        // 40.
        for (int offset = 0; offset < limit; offset += this.chunkSize) {
            this.expression.emitEvents(
                    this.chunkSize, offset, out);
        }
    }

    public void onPlaybackUpdated(boolean updated) {
    }

    /**
     * Inserts a run of notes after the chord at the cursor on the active staff as one undo step.
     * pitches and durations run in parallel, a negative pitch is a rest, and both arrays are
     * changed in place.
     */
    public void addNotes(int[] pitches, int[] durations, boolean deriveOctave, boolean replaceSelection) {
        if (this.editMode != 2 || this.activeStaff < 0) {
            return;
        }
        ScoreView track = this.staves.getItem(this.activeStaff);
        if (track == null || pitches == null || pitches.length <= 0) {
            return;
        }
        if (deriveOctave) {
            // Moves all pitches by whole octaves toward the staff's line spacing, to spacing + 12
            // when the average is at or below it. Average 52 with spacing 60 targets 72, shift 12
            // * (20 / 12) = 12, so 50 and 54 become 62 and 66.
            int sum = 0;
            int counted = 0;
            for (int i = 0; i < pitches.length; i++) {
                if (pitches[i] >= 0) {
                    sum += pitches[i];
                    counted++;
                }
            }
            if (counted > 0) {
                int avg = sum / counted;
                int spacing = track.getLineSpacing();
                int target = avg <= spacing ? spacing + 12 : spacing;
                int shift = (12 * ((target - avg) / 12));
                for (int i = 0; i < pitches.length; i++) {
                    if (pitches[i] >= 0) {
                        pitches[i] += shift;
                    }
                }
            }
        }
        // Returns with a non-empty selection, after the octave shift has already changed the
        // array.
        if (this.staves.children.size() > 0) {
            return;
        }
        ArrayList<Node> addedNodes = new ArrayList<>();
        ArrayList<Node> removedNodes = new ArrayList<>();
        Selection replaceSel = new Selection(track);
        // 1920 counts as a long insertion, so splitStaffAt breaks any beam at the insertion point;
        // a result below 0 means inside a tuplet.
        int insertTick = splitStaffAt(track, this.cursorTick, 1920, null, replaceSel, addedNodes, removedNodes);
        if (insertTick < 0) {
            return;
        }
        // Visible ties that cross the insertion point are removed, since the new notes go between
        // their ends.
        int[] indices = track.findTiesAt(insertTick);
        if (indices != null) {
            for (int idx : indices) {
                Glissando tie = track.getTie(idx);
                if (!tie.hidden && tie.start < insertTick && tie.end >= insertTick) {
                    removedNodes.add(tie);
                }
            }
        }
        int pos = insertTick;
        for (int pitchIdx = 0; pitchIdx < pitches.length; pitchIdx++) {
            // Durations below 60 are raised to 60.
            durations[pitchIdx] = Math.max(60, durations[pitchIdx]);
            ArrayList<Integer> durList = new ArrayList<>();
            ArrayList<Integer> fracs = new ArrayList<>();

            boolean tripletPossible = isValidSubdivision(durations[pitchIdx]);
            boolean tripletAdded = false;
            if (tripletPossible) {
                // Three equal durations in a row become a triplet.
                ArrayList<Integer> trip = new ArrayList<>();
                // prev stays the first duration, so the run needs three equal values starting at
                // pitchIdx.
                int prev = durations[pitchIdx];
                int count = 0;
                while (count < 3) {
                    int next = pitchIdx + count;
                    if (next < pitches.length && prev == durations[next]) {
                        trip.add(pitches[next]);
                        prev = durations[next];
                        count++;
                    } else {
                        break;
                    }
                }
                if (count == 3) {
                    // runLen halves from 1920 while above the duration: for 320 it goes 960, 480,
                    // 240. The group gets the code for twice that, 480.
                    int runLen = 1920;
                    while (prev < runLen) {
                        runLen >>= 1;
                    }
                    int code = Node.durationCode(runLen << 1);
                    pos = addTriplet(trip, code, pos, addedNodes, removedNodes);
                    // The loop's own increment supplies the third step past the group.
                    pitchIdx += 2;
                    tripletAdded = true;
                }
            }
            if (!tripletAdded) {
                // Splits one duration into pieces; every piece but the last stores its span as a
                // value, which encodeScore writes as a link to the next chord.
                Node.addDurationSpan(durList, fracs, durations[pitchIdx]);
                for (int j = 0; j < durList.size(); j++) {
                    BranchNode nb = new BranchNode(track);
                    int span = fracs.get(j);
                    nb.setSpan(span);
                    nb.start = pos;
                    // style records the bar index of the piece's start.
                    nb.style = (pos / this.ticksPerMeasure);
                    pos += span;
                    if (j < durList.size() - 1 && pitches[pitchIdx] > -1) {
                        nb.addValue(span);
                    }
                    Note n = new Note(nb);
                    n.setPitchData(pitches[pitchIdx], true, track.getKeyOffset());
                    nb.appendChild(n);
                    addedNodes.add(nb);
                }
            }
        }
        // The staff's saved range is always among the removed nodes.
        removedNodes.add(track.saveState());
        if (replaceSelection) {
            // With replaceSelection the new range covers exactly the inserted ticks.
            Range added = new Range(track);
            added.start = insertTick;
            added.end = pos;
            added.count = 0;
            addedNodes.add(added);
        }
        // The beam part after the split, from splitStaffAt, moves right by the inserted length.
        if (replaceSel.start < replaceSel.end) {
            int moveBy = pos - insertTick;
            replaceSel.start += moveBy;
            replaceSel.end += moveBy;
            addedNodes.add(replaceSel);
        }
        Node[] changed = removedNodes.size() > 0 ? new Node[removedNodes.size()] : null;
        if (changed != null) {
            for (int u = 0; u < removedNodes.size(); u++) {
                changed[u] = removedNodes.get(u);
            }
        }
        Node[] applied = new Node[addedNodes.size()];
        for (int a = 0; a < addedNodes.size(); a++) {
            applied[a] = addedNodes.get(a);
        }
        UndoStep step = new UndoStep();
        // The step records staff, insertion tick and cursor so undo and redo can restore the
        // cursor.
        step.init(this, this.activeStaff, insertTick, this.cursorTick, changed, applied);
        this.history.push(step);
    }

    public boolean loadScore(ChordTokenizer tokens) {
        this.history.clear();
        int tokenCount = tokens.getTokenCount();
        this.staves.clearItems();
        this.copyright = "";
        ScoreView firstStaff = new ScoreView(this.staves);
        this.staves.addItem(firstStaff);
        ScoreView staff = this.staves.getItem(0);
        // Last chord made; '(', 'V', '[', '{' and 'T' change it and are ignored before the first
        // chord.
        BranchNode current = null;
        // Tuplet state from '{': chords made while pendingKind is set get modes 1, 2 and on until
        // the group is full. With kind 3 the marked chord has mode 0, the next two get 1 and 2,
        // and pendingKind returns to 0.
        int pendingKind = 0;
        int staffIndex = 0;
        int pendingModeCounter = 0;
        // Octave 5 times 12, matching encodeScore's starting octave; 'O' tokens change it for
        // later notes.
        int octaveBase = 60;
        for (int tokenIdx = 0; tokenIdx < tokenCount; tokenIdx++) {
            ChordName chordName = tokens.getToken(tokenIdx);
            int segmentCount = chordName.parseSegments();
            if (segmentCount > 0) {
                ChordName.Segment segment = chordName.getSegment(0);
                if (segment.name.length() > 0) {
                    char command = segment.name.charAt(0);
                    if (command != '!') {
                        if (command == '(') {
                            if (current != null) {
                                current.addValue(segment.value);
                            }
                        } else if (command != 'V') {
                            if (command != '[') {
                                if (command != '{') {
                                    if (command != 'L') {
                                        if (command != 'M') {
                                            if (command != 'O') {
                                                if (command != 'P') {
                                                    switch (command) {
                                                        case '#':
                                                            int keyOffset = segment.value;
                                                            // A name beginning "#-" makes the key offset
                                                            // negative.
                                                            if (segment.name.length() > 1 && segment.name.charAt(1) == '-') {
                                                                keyOffset = -keyOffset;
                                                            }
                                                            staff.setKeyOffset(keyOffset);
                                                            break;
                                                        case '$':
                                                            staff.setClef(segment.value);
                                                            break;
                                                        case '%':
                                                            // A positive denominator in the second segment is
                                                            // used; otherwise the time signature gets 4.
                                                            if (segmentCount > 1 && chordName.getSegment(1).value > 0) {
                                                                setTimeSignature(staffIndex, segment.value, chordName.getSegment(1).value);
                                                            } else {
                                                                setTimeSignature(staffIndex, segment.value, 4);
                                                            }
                                                            break;
                                                        case '&':
                                                            this.composer = chordName.toText();
                                                            break;
                                                        default:
                                                            switch (command) {
                                                                case '?':
                                                                    this.arranger = chordName.toText();
                                                                    break;
                                                                case '@':
                                                                    this.title = chordName.toText();
                                                                    break;
                                                                case 'A':
                                                                case 'B':
                                                                case 'C':
                                                                case 'D':
                                                                case 'E':
                                                                case 'F':
                                                                case 'G':
                                                                    // A note letter starts a new chord whose depth is
                                                                    // the first segment's value.
                                                                    current = new BranchNode(staff);
                                                                    current.depth = segment.value;
                                                                    if (pendingKind > 0) {
                                                                        current.setKindAndMode(pendingKind, pendingModeCounter);
                                                                        pendingModeCounter++;
                                                                        if (pendingModeCounter >= pendingKind) {
                                                                            pendingKind = 0;
                                                                        }
                                                                    }
                                                                    staff.addNote(current);
                                                                    // Each letter segment of the token becomes one note;
                                                                    // 'O' segments inside it change octaveBase for the
                                                                    // letters after them.
                                                                    int[] sortedPitches = new int[segmentCount];
                                                                    int[] sourceIndices = new int[segmentCount];
                                                                    int sortedCount = 0;
                                                                    for (int segIdx = 0; segIdx < segmentCount; segIdx++) {
                                                                        ChordName.Segment part = chordName.getSegment(segIdx);
                                                                        if (part.name.length() > 0) {
                                                                            char noteToken = part.name.charAt(0);
                                                                            if (noteToken == 'O') {
                                                                                octaveBase = part.value * 12;
                                                                            } else {
                                                                                switch (noteToken) {
                                                                                    case 'A':
                                                                                    case 'B':
                                                                                    case 'C':
                                                                                    case 'D':
                                                                                    case 'E':
                                                                                    case 'F':
                                                                                    case 'G':
                                                                                        sourceIndices[sortedCount] = segIdx;
                                                                                        sortedPitches[sortedCount] = Note.letterToPitch(part.name) + octaveBase;
                                                                                        sortedCount++;
                                                                                        break;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    // Sorts highest pitch first, carrying each segment
                                                                    // index along so accidental, tie and duration come
                                                                    // from the same segment.
                                                                    for (int i = 0; i < sortedCount - 1; i++) {
                                                                        for (int j = i + 1; j < sortedCount; j++) {
                                                                            if (sortedPitches[i] < sortedPitches[j]) {
                                                                                int tempInt = sortedPitches[i];
                                                                                sortedPitches[i] = sortedPitches[j];
                                                                                sortedPitches[j] = tempInt;
                                                                                int tempIndex = sourceIndices[i];
                                                                                sourceIndices[i] = sourceIndices[j];
                                                                                sourceIndices[j] = tempIndex;
                                                                            }
                                                                        }
                                                                    }
                                                                    for (int noteIdx = 0; noteIdx < sortedCount; noteIdx++) {
                                                                        ChordName.Segment part = chordName.getSegment(sourceIndices[noteIdx]);
                                                                        Note noteObj = new Note(current);
                                                                        int accidental = Note.countAccidentals(part.name);
                                                                        noteObj.setPitch(sortedPitches[noteIdx]);
                                                                        noteObj.setAccidental(accidental);
                                                                        noteObj.setTied(Note.hasStar(part.name));
                                                                        noteObj.setDuration(part.value);
                                                                        current.appendChild(noteObj);
                                                                    }
                                                                    break;
                                                                // 'H' adds a chord with no notes.
                                                                case 'H':
                                                                    current = new BranchNode(staff);
                                                                    current.depth = segment.value;
                                                                    if (pendingKind > 0) {
                                                                        current.setKindAndMode(pendingKind, pendingModeCounter);
                                                                        pendingModeCounter++;
                                                                        if (pendingModeCounter >= pendingKind) {
                                                                            pendingKind = 0;
                                                                        }
                                                                    }
                                                                    staff.addNote(current);
                                                                    break;
                                                                case 'I':
                                                                    // 'I' reads the rest of the segment's source as an
                                                                    // integer selection level; a malformed number is
                                                                    // printed and skipped.
                                                                    String levelText = segment.getSource().substring(1);
                                                                    try {
                                                                        int level = Integer.valueOf(levelText).intValue();
                                                                        staff.setSelectionLevel(level);
                                                                        break;
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        break;
                                                                    }
                                                                default:
                                                                    switch (command) {
                                                                        case 'R':
                                                                            current = new BranchNode(staff);
                                                                            current.depth = segment.value;
                                                                            if (pendingKind > 0) {
                                                                                current.setKindAndMode(pendingKind, pendingModeCounter);
                                                                                pendingModeCounter++;
                                                                                if (pendingModeCounter >= pendingKind) {
                                                                                    pendingKind = 0;
                                                                                }
                                                                            }
                                                                            staff.addNote(current);
                                                                            // A rest is a chord holding one note of pitch -1.
                                                                            Note restNote = new Note(current);
                                                                            restNote.setPitch(-1);
                                                                            restNote.setDuration(segment.value);
                                                                            current.appendChild(restNote);
                                                                            break;
                                                                        // 'S' starts a new staff; later commands, '%'
                                                                        // included through staffIndex, apply to it.
                                                                        case 'S':
                                                                            staff = new ScoreView(this.staves);
                                                                            this.staves.addItem(staff);
                                                                            staffIndex++;
                                                                            break;
                                                                        case 'T':
                                                                            if (current != null) {
                                                                                int marks = segment.value;
                                                                                // Marks outside 1 to 4 are ignored.
                                                                                if (marks > 0 && marks <= 4) {
                                                                                    current.marks = marks;
                                                                                }
                                                                            }
                                                                            break;
                                                                    }
                                                            }
                                                    }
                                                } else {
                                                    // 'P' takes the meter from the first segment and the
                                                    // tempo from the second.
                                                    setMeterAndTempo(segment.value, chordName.getSegment(1).value);
                                                }
                                            } else {
                                                octaveBase = segment.value * 12;
                                            }
                                        } else {
                                            // 'M' gives pitches as numbers in segments starting
                                            // with 'M' and appends them, highest first, to the
                                            // current chord.
                                            int[] sortedPitches = new int[segmentCount];
                                            int[] sourceIndices = new int[segmentCount];
                                            int sortedCount = 0;
                                            for (int segIdx = 0; segIdx < segmentCount; segIdx++) {
                                                ChordName.Segment part = chordName.getSegment(segIdx);
                                                if (part.name.length() > 0 && part.name.charAt(0) == 'M') {
                                                    sourceIndices[sortedCount] = segIdx;
                                                    sortedPitches[sortedCount] = part.value;
                                                    sortedCount++;
                                                }
                                            }
                                            for (int i = 0; i < sortedCount - 1; i++) {
                                                for (int j = i + 1; j < sortedCount; j++) {
                                                    if (sortedPitches[i] < sortedPitches[j]) {
                                                        int tempValue = sortedPitches[i];
                                                        sortedPitches[i] = sortedPitches[j];
                                                        sortedPitches[j] = tempValue;
                                                        int tempIndex = sourceIndices[i];
                                                        sourceIndices[i] = sourceIndices[j];
                                                        sourceIndices[j] = tempIndex;
                                                    }
                                                }
                                            }
                                            for (int noteIdx = 0; noteIdx < sortedCount; noteIdx++) {
                                                ChordName.Segment part = chordName.getSegment(sourceIndices[noteIdx]);
                                                Note noteObj = new Note(current);
                                                int accidental = Note.countAccidentals(part.name);
                                                noteObj.setPitch(sortedPitches[noteIdx]);
                                                noteObj.setAccidental(accidental);
                                                noteObj.setTied(Note.hasStar(part.name));
                                                noteObj.setDuration(part.value);
                                                current.appendChild(noteObj);
                                            }
                                        }
                                    } else {
                                        this.copyright = this.copyright + chordName.toText();
                                    }
                                } else if (current != null) {
                                    // '{' makes the current chord mode 0 of a tuplet of this kind.
                                    pendingKind = segment.value;
                                    current.setKindAndMode(pendingKind, 0);
                                    pendingModeCounter = 1;
                                }
                            } else if (current != null) {
                                current.selected = segment.value;
                            }
                        } else if (current != null) {
                            current.scale = segment.value;
                        }
                    } else {
                        this.lyricist = chordName.toText();
                    }
                }
            }
        }
        // Each staff lays out its notes once all tokens are read.
        for (int i = 0; i < this.staves.getItemCount(); i++) {
            this.staves.getItem(i).layoutNotes();
        }
        return true;
    }

    /**
     * Builds one batch of packed messages for the ticks startX to endX, ordered by delay: pending
     * events due within 50 units, staff notes in the window when playbackState is 0, queued
     * pendingMessages, and, with enableSub, sub-track events appended after sorting.
     */
    public synchronized int[] collectMidiEvents(int structuralRank, int startX, int endX, boolean enableSub) {
        ArrayList<Integer> out = new ArrayList<>();
        flushPending(out, 50);

        if (this.playbackState == 0) {
            // The program and drum flag of a staff come from the staff before it.
            int previousLevel = 0;
            for (int staffIndex = 0; staffIndex < this.staves.getItemCount(); staffIndex++) {
                ScoreView track = this.staves.getItem(staffIndex);
                boolean percussionTrack = previousLevel == -1;
                int endTick = endX - 1;
                // Chord indices the staff reports for the window, with endX - 1 as its last tick.
                int[] noteIndices = track.findFreeNoteIndices(structuralRank, startX, endTick);
                if (enableSub) {
                    int[] sectionIndices = track.findSectionIndices(structuralRank, startX, endTick);
                    if (sectionIndices.length > 0) {
                        this.velocityMap = track.getBar(sectionIndices[0]);
                    }
                } else {
                    // Program change on channel trackNumber, which matches the 144 + 1 +
                    // staffIndex note channel used below. addPendingProgram skips a level of -1.
                    addPendingProgram(previousLevel, 1 + staffIndex);
                }
                for (int groupIndex = 0; groupIndex < noteIndices.length; groupIndex++) {
                    BranchNode chord = track.getNote(noteIndices[groupIndex]);
                    Note first = chord.getFirstItem();
                    int tremoloSlots;
                    // Tremolo: marks split the chord into 2^exponent repeats, the exponent raised
                    // for long values. Marks 2 on a value-4 note give 4 repeats; getWhole() of 1
                    // makes 4 / 2 + 4 = 6, and 2 makes 4 / 2 + 4 + 4 / 4 = 7.
                    if (chord.marks > 0 && first != null) {
                        int exponent;
                        switch (first.getFraction()) {
                            case 1:
                                exponent = chord.marks + 2;
                                break;
                            case 2:
                                exponent = chord.marks + 1;
                                break;
                            case 4:
                            case 8:
                            case 16:
                            case 32:
                            case 64:
                            case 128:
                            case 256:
                                exponent = chord.marks;
                                break;
                            default:
                                exponent = 1;
                                break;
                        }
                        tremoloSlots = 1 << exponent;
                        if (first.getWhole() == 1) {
                            tremoloSlots = tremoloSlots / 2 + tremoloSlots;
                        } else if (first.getWhole() == 2) {
                            tremoloSlots = tremoloSlots / 2 + tremoloSlots + tremoloSlots / 4;
                        }
                    } else {
                        // Without marks one segment covers the whole chord.
                        tremoloSlots = 1;
                    }
                    int frame = 0;
                    while (frame < tremoloSlots) {
                        // Repeat frame of tremoloSlots across the chord's offset: start 0, offset
                        // 480 and four slots give 0..119, 120..239, 240..359 and 360..479.
                        int segmentStart = chord.start + chord.offset * frame / tremoloSlots;
                        frame++;
                        int segmentEnd = chord.start + chord.offset * frame / tremoloSlots - 1;
                        double startDelta = segmentStart - startX;
                        // Ticks to milliseconds from the window start: 32 ticks at 640 ticks per
                        // second give 50.
                        int onTime = (int) (startDelta / this.ticksPerSecond * 1000.0);
                        double length = segmentEnd - segmentStart;
                        int offTime = (int) (length / this.ticksPerSecond * 1000.0) + onTime;
                        boolean keepOff = true;
                        // A segment ending past the window has its note-off reduced by 51 and held
                        // in pendingEvents; a segment starting past it does the same with its
                        // note-on.
                        if (segmentEnd > endX) {
                            offTime -= 51;
                            keepOff = false;
                        }
                        boolean keepOn = true;
                        if (segmentStart > endX) {
                            onTime -= 51;
                            keepOn = false;
                        }
                        // Every sounding pitch of the chord gets a note-on and a note-off; rests
                        // and pitch 0 are skipped.
                        for (Note event = chord.getFirstItem(); event != null; event = chord.nextItem(event)) {
                            int pitch = event.getSoundingPitch();
                            if (pitch > 0) {
                                if (keepOn) {
                                    int onEvent;
                                    if (enableSub) {
                                        onEvent = packMessage(144, pitch, this.velocity, onTime);
                                    } else if (percussionTrack) {
                                        // 153 and 137 are note on and note off on channel 10.
                                        // Other staves use channel staffIndex + 1, and the sub
                                        // mode uses channel 0.
                                        onEvent = packMessage(153, pitch, this.velocity, onTime);
                                    } else {
                                        onEvent = packMessage(staffIndex + 144 + 1, pitch, this.velocity, onTime);
                                    }
                                    out.add(onEvent);
                                } else if (enableSub) {
                                    this.pendingEvents.add(newTimedMessage(144, pitch, this.velocity, onTime));
                                } else if (percussionTrack) {
                                    this.pendingEvents.add(newTimedMessage(153, pitch, this.velocity, onTime));
                                } else {
                                    this.pendingEvents.add(newTimedMessage(staffIndex + 144 + 1, pitch, this.velocity, onTime));
                                }
                                if (keepOff) {
                                    int offEvent;
                                    if (enableSub) {
                                        offEvent = packMessage(128, pitch, this.velocity, offTime);
                                    } else if (!percussionTrack) {
                                        offEvent = packMessage(staffIndex + 128 + 1, pitch, this.velocity, offTime);
                                    } else {
                                        offEvent = packMessage(137, pitch, this.velocity, offTime);
                                    }
                                    out.add(offEvent);
                                } else if (enableSub) {
                                    this.pendingEvents.add(newTimedMessage(128, pitch, this.velocity, offTime));
                                } else if (percussionTrack) {
                                    this.pendingEvents.add(newTimedMessage(137, pitch, this.velocity, offTime));
                                } else {
                                    this.pendingEvents.add(newTimedMessage(staffIndex + 128 + 1, pitch, this.velocity, offTime));
                                }
                            }
                        }
                    }
                }
                // Kept for the next staff's program and drum flag.
                previousLevel = track.getSelectionLevel();
            }
        }

        // Messages queued by playNote, playPitch, addPendingProgram and flushNotes go out with
        // this batch.
        for (int pendingIndex = 0; pendingIndex < this.pendingMessages.size(); pendingIndex++) {
            out.add(this.pendingMessages.get(pendingIndex));
        }
        this.pendingMessages.clear();
        // Order by the delay held in the top byte.
        for (int sortIndex = 0; sortIndex < out.size() - 1; sortIndex++) {
            // Selection sort: each position takes the smallest delay from the rest, swapping
            // whenever a smaller one is seen, so equal delays may change order.
            int bestEvent = out.get(sortIndex).intValue();
            int bestDelay = (bestEvent >> 24) & 255;
            int searchIndex = sortIndex + 1;
            while (searchIndex < out.size()) {
                int candidate = out.get(searchIndex);
                int candidateDelay = (candidate >> 24) & 255;
                if (bestDelay > candidateDelay) {
                    out.set(sortIndex, candidate);
                    out.set(searchIndex, bestEvent);
                    bestEvent = candidate;
                    bestDelay = candidateDelay;
                }
                searchIndex++;
            }
        }
        if (enableSub && this.subTrack != null) {
            // The sub track is read by offset within a 1920-tick measure. A window that crosses a
            // measure is split into two reads. Example: 1900 to 1950 reads 1900..1919 and then
            // -20..30, so that both reads measure their delays from 1900.
            int startOffset = startX % 1920;
            int endOffset = endX % 1920;
            int tailEnd;
            if (endX / 1920 > startX / 1920) {
                // A window starting on a measure's last tick makes only the read from offset -1.
                if (startOffset == 1919) {
                    tailEnd = -1;
                    startOffset = -1;
                } else {
                    tailEnd = endOffset;
                    endOffset = 1919;
                }
            } else {
                tailEnd = -1;
            }
            int[] baselineEvents = this.subTrack.collectMidiEvents(structuralRank % 1920, startOffset, endOffset);
            if (baselineEvents.length > 0) {
                for (int idx = 0; idx < baselineEvents.length; idx++) {
                    int low = baselineEvents[idx] & 255;
                    // Channel 10 messages, and all messages while velocityMap is null, pass
                    // unchanged. Otherwise note-on and note-off messages with a non-zero byte 1,
                    // data1 in packMessage's layout, get that byte replaced through
                    // velocityMap.mapNote; -65281 clears only that byte.
                    if (!(this.velocityMap == null || low == 153 || low == 137)) {
                        int velocity = (baselineEvents[idx] & 65280) >> 8;
                        int command = low & 240;
                        if (velocity != 0 && (command == 144 || command == 128)) {
                            int remapped = (this.velocityMap.mapNote(velocity) & 255) << 8;
                            baselineEvents[idx] = remapped | (baselineEvents[idx] & -65281);
                        }
                    }
                    out.add(baselineEvents[idx]);
                }
            }
            // The second read runs only when the window crosses a measure, shifted by 1920 so its
            // delays count from the same start.
            int[] tailEvents = tailEnd < 0 ? new int[0] : this.subTrack.collectMidiEvents(structuralRank % 1920, startOffset - 1920, tailEnd);
            if (tailEvents.length > 0) {
                for (int idx = 0; idx < tailEvents.length; idx++) {
                    int low = tailEvents[idx] & 255;
                    if (!(this.velocityMap == null || low == 153 || low == 137)) {
                        int velocity = (tailEvents[idx] & 65280) >> 8;
                        int command = low & 240;
                        if (velocity != 0 && (command == 144 || command == 128)) {
                            int remapped = (this.velocityMap.mapNote(velocity) & 255) << 8;
                            tailEvents[idx] = remapped | (tailEvents[idx] & -65281);
                        }
                    }
                    out.add(tailEvents[idx]);
                }
            }
        }
        int[] result = new int[out.size()];
        for (int writeIndex = 0; writeIndex < out.size(); writeIndex++) {
            result[writeIndex] = out.get(writeIndex).intValue();
        }
        return result;
    }

    public boolean isRedrawPending() {
        return this.redrawPending;
    }

    /**
     * Stores the message with delay 0 in data and keeps the delay apart for flushPending.
     */
    public TimedMessage newTimedMessage(int status, int data1, int data2, int delay) {
        TimedMessage message = new TimedMessage();
        message.data = packMessage(status, data1, data2, 0);
        message.delay = delay;
        return message;
    }

    public void addSlur(int startTick, int endTick) {
        addRangeSpan(4, activeStaff, startTick, endTick);
    }

    /**
     * ticksPerMeasure is numerator / denominator of 1920: 3/4 gives 1440, and 6/8 also 1440. A
     * ratio of 0 or less counts as 1920, and a denominator of 0 or less sets the staff to 4/4.
     */
    public void setTimeSignature(int staffIndex, int numerator, int denominator) {
        ScoreView staff = getStaves().getItem(staffIndex);
        if (staff != null) {
            if (denominator > 0) {
                float per = (float) numerator / denominator;
                if (per <= 0.0f) {
                    per = 1.0f;
                }
                this.ticksPerMeasure = (int) (per * 1920.0f);
                staff.setTimeSignature(numerator, denominator);
            } else {
                this.ticksPerMeasure = 1920;
                staff.setTimeSignature(4, 4);
            }
            staff.setTicksPerMeasure(this.ticksPerMeasure);
            // The staff and the timeline get the same bar length, so their tick-to-bar math
            // agrees.
            this.timeline.setBarLength(this.ticksPerMeasure);
        }
    }

    public void drawOverlay(ChartPainter painter) {
    }

    public synchronized void writeTrackEvents(RandomAccessFile midiFile) throws IOException {
        writeTracks(midiFile, this.staves, false);
    }

    public void setArranger(String arranger) {
        this.arranger = arranger;
    }

    public void setFullLayout(boolean fullLayout) {
        // Re-places bars without rebuilding the timeline, then repositions the first staff. Full
        // layout switches to mode 0; leaving it picks mode 2 outside playback states 0 and 4.
        // setEditMode clears the selection either way.
        this.fullLayout = fullLayout;
        layoutMeasures(0, false, false);
        relayout(true);
        if (fullLayout) {
            setEditMode(0);
        } else if (!isStopped()) {
            setEditMode(2);
        }
        this.redrawPending = true;
    }

    public int getMeter() {
        return this.meter;
    }

    public void addGlissando(int startTick, int endTick) {
        addRangeSpan(5, activeStaff, startTick, endTick);
    }

    public void drawBorder(ChartPainter painter) {
        // Draws the cursor rect in modes 0 and 2, only when it starts right of scrollX.
        if (editMode == 0 || editMode == 2) {
            Rect cursorRect = getCursorRect();
            if (cursorRect.left > scrollX) {
                painter.fillRect(cursorRect, -16728320);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTempo() {
        return this.tempo;
    }

    /**
     * Like playNote without the program change: the note uses whatever program channel 0 has.
     */
    public synchronized void playPitch(int pitch, int duration) {
        int noteOn = packMessage(144, pitch, this.velocity, 1);
        this.pendingMessages.add(noteOn);
        this.pendingEvents.add(newTimedMessage(128, pitch, this.velocity, duration));
        this.audioTrack.setStereoVolume(1.0f, 1.0f);
    }

    /**
     * Draws the title block and every staff into one image sized by getViewBounds, the staves from
     * y 250.
     */
    public void drawScore(ChartPainter painter) {
        painter.fillRect(getViewBounds(), 0);
        drawOverlay(painter);
        // Title drawn at x 20 + contentWidth / 2 and y 100, the point labelX and labelY save for
        // handleClick's title test.
        painter.drawAlignedText(20 + (contentWidth / 2), 100, title, 1, 40, Color.BLACK);
        labelX = 20 + (contentWidth / 2);
        labelY = 100;
        // Only instruments 0 to 9 have names; any other number keeps the previous name.
        switch (instrument) {
            case 0:
                instrumentName = "piano";
                break;
            case 1:
                instrumentName = "accordion";
                break;
            case 2:
                instrumentName = "guitar";
                break;
            case 3:
                instrumentName = "violin";
                break;
            case 4:
                instrumentName = "cello";
                break;
            case 5:
                instrumentName = "trumpet";
                break;
            case 6:
                instrumentName = "trombone";
                break;
            case 7:
                instrumentName = "flute";
                break;
            case 8:
                instrumentName = "oboe";
                break;
            case 9:
                instrumentName = "choir";
                break;
        }
        painter.drawAlignedText(labelX, baseY, instrumentName, 1, 20, Color.BLACK);
        // With both credits, the prefixes are drawn at an x found by subtracting the wider full
        // line from contentWidth + 20, and the names at contentWidth + 20, on rows 162 and 186. A
        // single credit is drawn whole at contentWidth + 20 on row 186.
        if (lyricist.length() > 0 &&
                composer.length() > 0) {
            Rect lyricistBounds = painter.measureText(labelPrefixes[0] + lyricist, 20);
            Rect composerBounds = painter.measureText(labelPrefixes[1] + composer, 20);
            int leftAlignedX = (contentWidth + 20) - Math.max(lyricistBounds.width(), composerBounds.width());
            painter.drawAlignedText(leftAlignedX, 162, labelPrefixes[0], 0, 20, Color.BLACK);
            painter.drawAlignedText(contentWidth + 20, 162, lyricist, 2, 20, Color.BLACK);
            painter.drawAlignedText(leftAlignedX, 186, labelPrefixes[1], 0, 20, Color.BLACK);
            painter.drawAlignedText(contentWidth + 20, 186, composer, 2, 20, Color.BLACK);
        } else if (lyricist.length() > 0) {
            painter.drawAlignedText(contentWidth + 20, 186, labelPrefixes[0] + lyricist, 2, 20, Color.BLACK);
        } else if (composer.length() > 0) {
            painter.drawAlignedText(contentWidth + 20, 186, labelPrefixes[1] + composer, 2, 20, Color.BLACK);
        }
        for (int staffIndex = 0; staffIndex < staves.getItemCount(); staffIndex++) {
            // Each staff draws from x 20 across contentWidth, starting at y 250, with a height of
            // 130 per staff.
            staves.getItem(staffIndex).draw(
                    painter, this, 20, contentWidth, 250, staves.getItemCount() * 130);
        }
        painter.swapAntiAlias(true);
        painter.drawPowerLabel(70 + staves.getItem(0).columnOffsets[2], 194, meter, tempo, Color.BLACK, false);
    }

    public void setLyricist(String lyricist) {
        this.lyricist = lyricist;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Width of the text in the default typeface at size 40, summed per character; an empty string
     * gives 0.
     */
    public float measureTextWidth(String text) {
        float[] widths = new float[text.length()];
        Typeface typeface = Typeface.DEFAULT;
        TextPaint paint = new TextPaint();
        paint.setTextSize(40.0f);
        paint.setTypeface(typeface);
        int count = paint.getTextWidths(text, widths);
        float total = 0.0f;
        for (int index = 0; index < count; index++) {
            total += widths[index];
        }
        return total;
    }

    public void setStaffClef(int arg, int clef) {
        // Acts on staff 0, and does nothing when there is none.
        ScoreView staff = getStaves().getItem(0);
        if (staff != null) {
            staff.setClef(clef);
        }
    }

    /**
     * Draws only what is in view: scrollX and scrollRight bound the visible range in unscaled
     * units. Then come the meter and tempo label, the cursor, and a preview of pendingPitch right
     * of the cursor.
     */
    public void drawStaves(ChartPainter painter) {
        Rect bounds = painter.getScaledBounds();
        this.scrollX = -painter.unscaleLength(painter.getOrigin().x);
        this.scrollRight = this.scrollX + bounds.width();
        // Narrows the range by the staff heading, topOffset, less 24.
        this.scrollX += topOffset + -24;
        for (int index = 0; index < this.staves.getItemCount(); index++) {
            this.staves.getItem(index).draw(painter, this, this.scrollX, this.scrollRight);
        }
        ScoreView firstStaff = this.staves.getItem(0);
        if (firstStaff != null) {
            painter.drawPowerLabel(firstStaff.getX() + firstStaff.columnOffsets[2], (firstStaff.getY() - 24) - 32, this.meter, this.tempo, Color.BLACK, false);
        }
        drawBorder(painter);
        if (this.pendingPitch > 0 && this.activeStaff >= 0) {
            ScoreView targetStaff = this.staves.getItem(this.activeStaff);
            int previewValue = previewNoteValue(this.pendingSpan);
            Rect cursorRect = getCursorRect();
            BranchNode previewNode = new BranchNode(targetStaff);
            Note previewNote = new Note(previewNode);
            previewNote.setPitchData(this.pendingPitch, true, targetStaff.getKeyOffset());
            previewNote.setVisible(false);
            previewNode.appendChild(previewNote);
            previewNode.setItemsValue(previewValue);
            int previewX = cursorRect.right + 2;
            previewNode.setX(previewX);
            previewNode.setSpacing(28);
            previewNote.setX(previewX);
            // Vertical place: each octave above 5 moves up 28, and each step of Tables.pitchSteps,
            // plus the staff's transpose, 4 more.
            int previewY = (5 - (previewNote.getPitch() / 12)) * 28 - ((Tables.pitchSteps[previewNote.getPitch() % 12] + targetStaff.transpose) * 4);
            previewNote.setY(previewY);
            Point previewBounds = previewNode.getBounds();
            // When bounds x is below y the node is drawn top-down, and from previewY 8 down its
            // spacing grows to previewY + 24; otherwise it is drawn bottom-up, and from -56 up the
            // spacing is -24 - previewY.
            if (previewBounds.x < previewBounds.y) {
                previewNode.setTopDown(true);
                if (previewY >= 8) {
                    previewNode.setSpacing(previewY + 24);
                }
            } else {
                previewNode.setTopDown(false);
                if (previewY <= -56) {
                    previewNode.setSpacing(-24 - previewY);
                }
            }
            int originOffsetY = targetStaff.getY();
            // Drawn relative to the staff's y; the offset is undone afterwards.
            painter.shiftOffset(0, originOffsetY);
            previewNode.draw(painter, this);
            painter.shiftOffset(0, -originOffsetY);
        }
    }

    public String getLyricist() {
        return this.lyricist;
    }

    public void setPendingNote(int pitch, int duration) {
        this.pendingPitch = pitch;
        this.pendingSpan = duration;
    }

    /**
     * Queues a program change on channel trackNumber for the next batch; -1 means no program.
     */
    public synchronized void addPendingProgram(int program, int trackNumber) {
        if (program != -1) {
            // 192 + trackNumber is program change on that channel; track 1 gives 193.
            int packed = packMessage(trackNumber + 192, program, 0, 0);
            this.pendingMessages.add(packed);
        }
    }

    /**
     * Scales i by the view's height-to-width ratio: an 800 wide, 400 tall view maps 100 to 50.
     */
    public int scaleToRect(int i) {
        Rect rect = getViewBounds();
        return (rect.height() * i) / rect.width();
    }

    public void refreshStaves() {
        for (int staffIndex = 0; staffIndex < staves.getItemCount(); staffIndex++) {
            staves.getItem(staffIndex).layoutMeasures(timeline);
        }
    }

    public void setStaffKeyOffset(int arg, int keyOffset) {
        ScoreView staff = getStaves().getItem(0);
        if (staff != null) {
            staff.setKeyOffset(keyOffset);
        }
    }

    public int toCanvasX(int value) {
        // Integer math, so the product is taken before the division.
        return (this.canvasWidth + 5) * value / this.canvasHeight;
    }

    /**
     * Sends every held event now: its delay becomes 40 and it moves to pendingMessages, except a
     * message whose data is exactly 144; then the expression fader resets.
     */
    public synchronized void flushNotes() {
        for (int i = 0; i < this.pendingEvents.size(); i++) {
            TimedMessage message = this.pendingEvents.get(i);
            message.delay = 40;
            if (message.data != 144) {
                this.pendingMessages.add(message.toPacked());
            }
        }
        this.pendingEvents.clear();
        this.expression.start(0, 0, 0);
    }

    public void setMeterAndTempo(int meter, int tempo) {
        this.meter = meter;
        // A tempo of 0 or less becomes 1, so ticksPerSecond and the header's tempo division are
        // never zero.
        this.tempo = Math.max(1, tempo);
        recomputeTempo();
    }

    public void initSubTrack() {
        this.subTrack = new Staff(this);
    }

    /**
     * Begins at offset, or at the cursor when offset is negative, with playbackState 4 on the
     * editor and on a loaded sub track, mode 0 and full volume. Always returns true.
     */
    public boolean startPlayback(int offset) {
        recomputeTempo();
        this.playStart = offset < 0 ? this.cursorTick : offset;
        this.lastStartTick = this.playStart;
        this.playbackState = 4;
        this.editMode = 0;
        if (this.subTrack.isLoaded()) {
            this.subTrack.getContent().playbackState = 4;
        }
        this.audioTrack.setStereoVolume(1.0f, 1.0f);
        return true;
    }

    public void onClear() {
    }

    /**
     * Asks every staff to recompute its tie anchors with mask; exportMidi calls it with 0 before
     * writing.
     */
    public void clearStaffSelection(int mask) {
        for (int staffIndex = 0; staffIndex < this.staves.getItemCount(); staffIndex++) {
            this.staves.getItem(staffIndex).computeTieAnchors(-1, mask);
        }
    }

    /**
     * Mode 0: a 2-wide bar from y 140 to 188 at the timeline position plus 1. Modes 1 and 2: a
     * 2-wide, 48-tall bar above the active staff, after the chord at the cursor at its leaf's
     * position + 17, or at position(0) - 3 before any chord. Otherwise an empty rect.
     */
    public Rect getCursorRect() {
        ScoreView staff = getStaves().getItem(this.activeStaff);
        if (this.editMode != -1) {
            if (this.editMode == 0) {
                int cursorX = this.timeline.getPosition(this.cursorTick) + 5 - 4;
                return new Rect(cursorX, 140, cursorX + 2, 188);
            }
            if ((this.editMode == 1 || this.editMode == 2) && staff != null) {
                int globalCursorX;
                int cursorIndex = staff.indexAt(-1, this.cursorTick);
                if (cursorIndex < 0) {
                    globalCursorX = this.timeline.getPosition(0) + 5 - 8;
                } else {
                    // An index equal to the note count clamps to the last chord; a cursor past its
                    // leaves uses its last leaf.
                    BranchNode note = staff.getNote(Math.min(cursorIndex, staff.getNoteCount() - 1));
                    int baseX;
                    if (note != null) {
                        BranchNode leafNote = note.findNode(this.cursorTick);
                        if (leafNote == null) {
                            leafNote = note.getLastLeaf();
                        }
                        baseX = this.timeline.getPosition(leafNote.start);
                    } else {
                        baseX = this.timeline.getPosition(0);
                    }
                    baseX += 5;
                    globalCursorX = baseX + 12;
                }
                int cursorTop = staff.getY() - 48;
                return new Rect(globalCursorX, cursorTop, globalCursorX + 2, cursorTop + 48);
            }
        }
        return new Rect(0, 0, 0, 0);
    }

    public void moveCursorTo(int tick) {
        // The cursor takes the tick of the timeline entry findFloorIndex picks, so it sits on an
        // entry.
        this.cursorTick = this.timeline.getTickAt(this.timeline.findFloorIndex(tick));
        this.redrawPending = true;
    }

    /**
     * Playhead at the cursor: bar tick / ticksPerMeasure, x from the bar's place plus the offset
     * inside it. Cursor 2000 with 1920 per bar reads bar 1 at offset 80. A negative cursor counts
     * as 0, and a missing bar gives an empty rect.
     */
    public Rect getPlayheadRect() {
        int clamped = Math.max(0, this.cursorTick);
        ChartStyle bar = this.timeline.getBar(clamped / this.ticksPerMeasure);
        if (bar == null) {
            return new Rect(0, 0, 0, 0);
        }
        int x = 20 + bar.getX() + bar.getTickPosition(clamped % this.ticksPerMeasure);
        // Rows start at y 250, 130 apart, with the 48-tall head above the row line; offset(-4, 0)
        // then moves it 4 left.
        int y = (250 + (bar.index * 130)) - 48;
        Rect headRect = new Rect(x, y, x + 2, y + 48);
        headRect.offset(-4, 0);
        return headRect;
    }

    public void setCursorTick(int tick) {
        // Each cursor change through here also asks for a redraw.
        cursorTick = tick;
        redrawPending = true;
    }

    public Rect getViewRect() {
        return new Rect(scrollX, 0, scrollRight, 0);
    }

    public void setPlayState(int state) {
        // Entering state 0 drops any waiting anchor; every change clears the selection.
        if (state == 0) {
            anchorTick = -1;
        }
        staves.clearChildren();
        playState = state;
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Replaces the active staff's saved range with a copy whose count is version, as one undo
     * step; only in mode 2 with an existing staff and an empty selection.
     */
    public void applyVersionChange(int version) {
        if (editMode != 2 || activeStaff < 0) {
            return;
        }
        ScoreView staff = staves.getItem(activeStaff);
        if (staff == null) {
            return;
        }
        if (staves.children.size() > 0) {
            return;
        }
        ArrayList<Node> updates = new ArrayList<>();
        ArrayList<Node> undoData = new ArrayList<>();
        Range range = staff.saveState();
        undoData.add(range);
        Range updated = new Range(staff);
        updated.start = range.start;
        updated.end = range.end;
        updated.count = version;
        updates.add(updated);
        Node[] undoArray = undoData.size() > 0 ? new Node[undoData.size()] : null;
        if (undoArray != null) {
            for (int i = 0; i < undoData.size(); i++) {
                undoArray[i] = undoData.get(i);
            }
        }
        Node[] updateArray = new Node[updates.size()];
        for (int j = 0; j < updates.size(); j++) {
            updateArray[j] = updates.get(j);
        }
        UndoStep undo = new UndoStep();
        undo.init(this, activeStaff, 0, cursorTick, undoArray, updateArray);
        history.push(undo);
    }

    /**
     * Reads staff 0; with no staves the getters return defaults: clef 0, key offset 0, and 4 for
     * time numerator and denominator.
     */
    public int getStaffClef(int arg) {
        ScoreView staff = getStaves().getItem(0);
        if (staff != null) {
            return staff.getClef();
        }
        return 0;
    }


    public int getStaffKeyOffset(int i) {
        ScoreView staff = getStaves().getItem(0);
        if (staff != null) {
            return staff.getKeyOffset();
        }
        return 0;
    }

    public Staff getSubTrack() {
        return this.subTrack;
    }

    public Rect getViewBounds() {
        int width = 20 + contentWidth + 20;
        // Height covers every row: 130 per staff per row, the rows counted from the last bar's row
        // index. One staff with last row 2 gives 390, so the rect is 690 tall; the width adds 20
        // on each side.
        int height = 130 * staves.getItemCount() * (1 + (timeline.getBarCount() > 0 ? timeline.getBar(timeline.getBarCount() - 1).index : 0));
        return new Rect(0, 0, width, (250 + height) + 50);
    }

    public void setEditMode(int mode) {
        editMode = mode;
        staves.clearChildren();
    }

    public Rect getCanvasBounds() {
        return new Rect(0, 0, canvasWidth, canvasHeight);
    }

    public void setStartTick(int tick) {
        playStart = tick;
    }

    public Node getHoverTarget() {
        return hoverTarget;
    }

    public void setPlaybackState(int state) {
        playbackState = state;
    }

    public int getStaffTimeDenominator(int arg) {
        ScoreView staff = getStaves().getItem(0);
        if (staff != null) {
            return staff.getTimeDenominator();
        }
        return 4;
    }

    /**
     * Writes the score as a standard MIDI file named after the title, in a Midi folder under
     * external storage, and returns its path, or an empty string on any failure.
     */
    public String exportMidi() {
        String path = new File(new File(ExternalStorage.getBaseDirectory(), "HummingGo").getPath(), "Midi").getPath();
        String filePath = path + "/" + this.title + ".mid";
        File output = new File(filePath);
        try {
            String basePath = new File(path).getCanonicalPath() + File.separator;
            // A title that takes the canonical path out of the folder, such as one holding "../",
            // returns an empty string before any file is touched.
            if (!output.getCanonicalPath().startsWith(basePath)) {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        File parent = new File(output.getParent());
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // An existing file is deleted first; if deletion fails nothing is written.
        if (!output.exists() || output.delete()) {
            // try-with-resources closes the file on success and on failure; writeHeader runs
            // before writeTrackEvents so the track count precedes the chunks.
            try (RandomAccessFile midiFile = new RandomAccessFile(output, "rw")) {
                clearStaffSelection(0);
                writeHeader(midiFile);
                writeTrackEvents(midiFile);
                return filePath;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    public int getStaffTimeNumerator(int i) {
        ScoreView staff = getStaves().getItem(0);
        if (staff != null) {
            return staff.getTimeNumerator();
        }
        return 4;
    }

    /**
     * Moves playbackState 0 to 1 on the editor and on a loaded sub track, and releases held
     * note-offs.
     */
    public void resumePlayback() {
        if (playbackState == 0) {
            playbackState = 1;
        }
        if (subTrack.isLoaded() && subTrack.getContent().playbackState == 0) {
            subTrack.getContent().playbackState = 1;
        }
        flushNotes();
    }

    public void redo() {
        // When history.push(null) returns a step, staff and cursor are restored as in undo.
        UndoStep step = history.push(null);
        if (step != null) {
            activeStaff = step.getTrackIndex();
            int cursorTick = step.getSpan();
            staves.clearChildren();
            setCursorTick(cursorTick);
        }
    }

    public void resetAll() {
        for (int i = 0; i < this.staves.getItemCount(); i++) {
            this.staves.getItem(i).clear();
        }
        layoutMeasures(0, true, true);
        relayout(false);
        setCursorTick(0);
        this.staves.clearChildren();
        this.history.clear();
        this.copyright = "";
        onPlaybackUpdated(true);
        this.staves.children.clear();
    }

    public void clearRedrawNeeded() {
        this.redrawPending = false;
    }

    public boolean isRedrawNeeded() {
        return this.redrawPending;
    }

    static {
        // Runs once when the class loads, filling the static final buffers before any instance
        // exists.
        headerBuffer = ByteBuffer.allocateDirect(600);
        trackBuffer = ByteBuffer.allocateDirect(8820);
        trackBytes = new byte[8820];
    }
}
