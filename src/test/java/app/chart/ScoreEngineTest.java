package app.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.AudioTrack;

import app.storage.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The score engine's jobs, driven the way the app drives it: score text in and out, drawing,
 * notes from the humming parser, playback events, MIDI export and chord symbols.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreEngineTest {
    // Title "Hi", C4 D4 G4+E4 tied to E4, an eighth beamed to the next, a triplet, a rest, lyrics "Hi".
    static final String SCORE = "MSF010@72,105$0#0%4/4P4,80C4D4G4,E4(1E4C8[1D8C8{3D8E8R4L72,105";
    // A rhythm over C major: C E G E on channel 1, then drums on channel 10.
    static final String RHYTHM = "MSF010$1#0%4/4P4,80O4C4E4G4E4I-1S1$0#0%4/4P4,80O3C4D4C4D4";

    static ChordView load(String text) {
        ChordView view = new ChordView();
        view.loadChordSheet(text);
        view.getEditor().setFullLayout(true);
        return view;
    }

    /** Records what the score draws as text and as the metronome mark. */
    public static class RecordingPainter extends ChartPainter {
        public final List<String> texts = new ArrayList<>();
        final List<int[]> marks = new ArrayList<>();

        /** Makes the view draw through a new recording painter. */
        public static RecordingPainter install(ChordView view) {
            RecordingPainter painter = new RecordingPainter();
            view.painter = painter;
            return painter;
        }

        @Override
        public void drawAlignedText(int x, int y, String text, int justify, int size, int color) {
            texts.add(text);
            super.drawAlignedText(x, y, text, justify, size, color);
        }

        @Override
        public void drawDigits(int x, int y, int numerator, int denominator, int color, boolean useXcoord) {
            texts.add(numerator + "/" + denominator);
            super.drawDigits(x, y, numerator, denominator, color, useXcoord);
        }

        @Override
        public void drawPowerLabel(int x, int y, int code, int count, int color, boolean useXcoord) {
            marks.add(new int[]{code, count});
            super.drawPowerLabel(x, y, code, count, color, useXcoord);
        }
    }

    /**
     * Runs the app's render loop over the editor for the given number of 50 ms chunks, or to the
     * end of the score, and returns each event as {ms from the start, status, data1}.
     */
    static List<int[]> play(ScoreEditor editor, int chunks) {
        editor.setAudioTrack(new AudioTrack(3, 44100, 12, 2, 8820, 1));
        editor.setStartTick(0);
        editor.setPlaybackState(2);
        editor.startPlayback(0);
        List<int[]> played = new ArrayList<>();
        for (int chunk = 0; chunk < chunks; chunk++) {
            int start = editor.getStartTick();
            if (start >= editor.getTimeline().getLastTick())
                break;
            int end = (int) (start + editor.getTicksPerSecond() * 50.0 / 1000.0);
            for (int event : editor.collectMidiEvents(0, start, end, true))
                played.add(new int[]{chunk * 50 + Math.max(0, Math.min(49, event >> 24)), event & 255, (event >> 8) & 255});
            if (editor.getPlaybackState() == 4) {
                editor.setPlaybackState(0);
                editor.clearStaffSelection(editor.getStartTick());
                if (editor.getSubTrack().isLoaded()) {
                    editor.getSubTrack().getContent().setPlaybackState(0);
                    editor.getSubTrack().getContent().clearStaffSelection(0);
                }
                continue;
            }
            editor.moveCursorTo(start);
            editor.setStartTick(end);
        }
        return played;
    }

    static List<int[]> only(List<int[]> events, int status) {
        List<int[]> found = new ArrayList<>();
        for (int[] event : events)
            if (event[1] == status)
                found.add(event);
        return found;
    }

    @Test
    public void scoreTextLoadsLaysOutAndEncodesBackTheSame() {
        assertEquals(SCORE, load(SCORE).getEditor().encodeScore());
        String other = "MSF010@65!66&67?68$1#-2%3/4P.4,90O4B-.4C+8O3A*4R2";
        ScoreEditor editor = load(other).getEditor();
        assertEquals(other, editor.encodeScore());
        assertEquals(1440, editor.getTimeline().barLength);
        assertEquals("A", editor.getTitle());
    }

    @Test
    public void loadedScoreDrawsPageAndOverviewWithTitleAndMetronomeMark() {
        ChordView view = load(SCORE);
        RecordingPainter painter = RecordingPainter.install(view);
        view.drawSelection(0, 0, Bitmap.createBitmap(720, 1000, Bitmap.Config.ARGB_8888));
        assertTrue(painter.texts.contains("Hi"));
        assertArrayEquals(new int[]{4, 80}, painter.marks.get(0));

        view.getEditor().setFullLayout(false);
        painter.marks.clear();
        painter.texts.clear();
        view.drawOverview(0, Bitmap.createBitmap(720, 200, Bitmap.Config.ARGB_8888));
        assertArrayEquals(new int[]{4, 80}, painter.marks.get(0));
        // the first staff, with its time signature
        assertTrue(painter.texts.contains("4/4"));
    }

    /** Draws through the real canvas, which takes no null text. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void doubleSharpIsDrawn() {
        load("MSF010$0#0%4/4P4,80C++4D4").drawSelection(0, 0, Bitmap.createBitmap(720, 1000, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void notesSharingATickAndAChordSplitIntoPiecesKeepTheirPlaces() {
        // Two voices: C4 D4, and E4 F4 under them; D4 and F4 both start at tick 480.
        ScoreView staff = load("MSF010$0#0%4/4P4,80C4E4V2D4F4V2").getEditor().getStaves().getItem(0);
        assertEquals(2, staff.indexOfNote(staff.getNote(2)));
        // A D-F chord a third of a whole long is drawn in three pieces; the tie from C-E ends
        // under its lower note, D.
        staff = load("MSF010$0#0%4/4P4,80C4,E4(1D3,F3").getEditor().getStaves().getItem(0);
        assertEquals(staff.getNote(1).getChildren().get(0).getLastItem().getY() + 9, staff.getTie(0).endPoint.y);
    }

    @Test
    public void parsedPitchesBecomeNotesAndMeasures() {
        ScoreEditor editor = load("MSF010@72,105$0#0%4/4P4,60").getEditor();
        editor.setEditMode(2);
        editor.addNotes(new int[]{69, 71, -1, 72, 74}, new int[]{480, 480, 960, 1440, 480}, false, true);
        assertEquals("MSF010@72,105$0#0%4/4P4,60A4B4R2O6C.2D4", editor.encodeScore());
        assertEquals(2, editor.getTimeline().getBarCount());
    }

    @Test
    public void playbackSendsEachNoteOnAndOffAtItsTimeWithTheRhythmOnTheBarsChord() {
        // A minor: A4 C5 E5 quarters at 60 quarters a minute, one second each.
        ScoreEditor editor = load("MSF010@72$0#0%4/4P4,60A4O6C4E4R4").getEditor();
        editor.refreshStaves();
        editor.getSubTrack().load("pop.msf", RHYTHM, 0);
        List<int[]> events = play(editor, 82);

        List<int[]> ons = only(events, 0x90);
        List<int[]> offs = only(events, 0x80);
        assertEquals(3, ons.size());
        int[] keys = {69, 72, 76};
        for (int i = 0; i < 3; i++) {
            assertEquals(keys[i], ons.get(i)[2]);
            assertEquals(keys[i], offs.get(i)[2]);
            // starts one second apart, after the first chunk that only starts playback
            assertEquals(50 + 1000 * i, ons.get(i)[0], 5);
            assertEquals(1000, offs.get(i)[0] - ons.get(i)[0], 55);
        }
        // The rhythm's C3 E3 G3 E3 on channel 2 are moved onto A minor: A2 C3 E3 C3.
        List<int[]> rhythm = only(events, 0x91);
        assertEquals(4, rhythm.size());
        assertArrayEquals(new int[]{45, 48, 52, 48},
                new int[]{rhythm.get(0)[2], rhythm.get(1)[2], rhythm.get(2)[2], rhythm.get(3)[2]});
        // The drums stay as they are, on channel 10.
        assertEquals(36, only(events, 0x99).get(0)[2]);
    }

    @Test
    public void midiExportWritesTheScoresNotesAndTicks() throws IOException {
        // D major with a D-F# chord, and a second staff holding a half rest and a half note.
        ScoreEditor editor = load("MSF010@109,105,100$0#2%4/4P4,120D4,F+4A8A8D2S1$1#2%4/4P4,120R2O3D2").getEditor();
        String path = editor.exportMidi();
        assertEquals(ExternalStorage.getBaseDirectory() + "/HummingGo/Midi/mid.mid", path);
        byte[] midi = Files.readAllBytes(new File(path).toPath());
        assertEquals("MThd", new String(midi, 0, 4));
        assertEquals(1, midi[9]);
        assertEquals(480, ((midi[12] & 255) << 8) | (midi[13] & 255));
        // tempo track: 500000 microseconds a quarter at 120, then two sharps
        assertEquals(0x07, midi[26]);
        assertEquals(0xA1, midi[27] & 255);
        assertEquals(0x20, midi[28] & 255);
        assertEquals(2, midi[33]);

        List<int[]> notes = readNotes(midi, 1);
        int[][] expected = {{0, 66, 480}, {0, 62, 480}, {480, 69, 240}, {720, 69, 240}, {960, 62, 960}};
        assertEquals(expected.length, notes.size());
        for (int i = 0; i < expected.length; i++)
            assertArrayEquals(expected[i], notes.get(i));
        assertArrayEquals(new int[]{960, 38, 960}, readNotes(midi, 2).get(0));
    }

    @Test
    public void midiTempoCountsTheMetersBeatAndTheKeyKeepsItsFlats() throws IOException {
        // 60 dotted quarters a minute is 90 quarters: 666666 microseconds each. Three flats.
        ScoreEditor editor = load("MSF010@116$0#-3%6/8P.4,60E.4").getEditor();
        byte[] midi = Files.readAllBytes(new File(editor.exportMidi()).toPath());
        assertEquals(666666, ((midi[26] & 255) << 16) | ((midi[27] & 255) << 8) | (midi[28] & 255));
        assertEquals(-3, midi[33]);
    }

    @Test
    public void midiHeaderCountsOnlyTheTracksWritten() throws IOException {
        // The second staff has no notes and gets no track.
        ScoreEditor editor = load("MSF010@109$0#0%4/4P4,80C4S1$1#0%4/4P4,80").getEditor();
        byte[] midi = Files.readAllBytes(new File(editor.exportMidi()).toPath());
        assertEquals(2, midi[11]);
    }

    /** Reads a track (0 is the tempo track) as {start tick, key, length}, in order of the note-ons. */
    static List<int[]> readNotes(byte[] midi, int track) {
        int pos = 14;
        for (int i = 0; i < track; i++)
            pos += 8 + (((midi[pos + 4] & 255) << 24) | ((midi[pos + 5] & 255) << 16) | ((midi[pos + 6] & 255) << 8) | (midi[pos + 7] & 255));
        assertEquals("MTrk", new String(midi, pos, 4));
        int end = pos + 8 + (((midi[pos + 4] & 255) << 24) | ((midi[pos + 5] & 255) << 16) | ((midi[pos + 6] & 255) << 8) | (midi[pos + 7] & 255));
        pos += 8;
        int tick = 0;
        List<int[]> notes = new ArrayList<>();
        while (pos < end) {
            int delta = 0;
            int b;
            do {
                b = midi[pos++] & 255;
                delta = (delta << 7) | (b & 127);
            } while ((b & 128) != 0);
            assertTrue("delta " + delta, delta >= 0);
            tick += delta;
            int status = midi[pos++] & 255;
            if (status == 0xFF) {
                pos += 1 + 1 + (midi[pos + 1] & 255);
            } else if ((status & 0xF0) == 0xC0) {
                pos += 1;
            } else {
                int key = midi[pos];
                pos += 2;
                if ((status & 0xF0) == 0x90) {
                    notes.add(new int[]{tick, key, -1});
                } else if ((status & 0xF0) == 0x80) {
                    for (int[] note : notes)
                        if (note[1] == key && note[2] < 0)
                            note[2] = tick - note[0];
                }
            }
        }
        return notes;
    }

    @Test
    public void rhythmKeepsItsTimeLengthAndBarChordAcrossBarLines() {
        // At 70 quarters a minute a 50 ms chunk is 28 ticks, so chunks straddle the bar line.
        ChordView view = load("MSF010$0#0%4/4P4,70C4E4G4E4A4O6C4E4O5A4");
        ScoreEditor editor = view.getEditor();
        editor.refreshStaves();
        editor.getSubTrack().load("pop.msf", RHYTHM.replace("P4,80", "P4,70"), 0);
        view.drawSelection(0, 0, Bitmap.createBitmap(720, 1000, Bitmap.Config.ARGB_8888));
        List<int[]> events = play(editor, 200);
        List<int[]> ons = only(events, 0x91);
        List<int[]> offs = only(events, 0x81);
        int[] keys = {48, 52, 55, 52, 45, 48, 52, 48};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], ons.get(i)[2]);
            assertEquals(50 + i * 60000.0 / 70, ons.get(i)[0], 5);
            assertEquals(60000.0 / 70, offs.get(i)[0] - ons.get(i)[0], 55);
        }
    }

    @Test
    public void chordSymbolChosenForABarShowsItsNameAndMovesTheRhythm() {
        ChordView view = load("MSF010@72$0#0%4/4P4,60C4E4G4C4");
        ScoreEditor editor = view.getEditor();
        editor.refreshStaves();
        editor.getSubTrack().load("pop.msf", RHYTHM, 0);
        Labels bar = editor.getStaves().getItem(0).getBar(0);
        assertEquals(0, bar.getChordId());

        bar.setChordIndex(14);
        bar.build();
        RecordingPainter painter = RecordingPainter.install(view);
        view.drawSelection(0, 0, Bitmap.createBitmap(720, 1000, Bitmap.Config.ARGB_8888));
        assertTrue(painter.texts.contains("Dm"));

        // C3 E3 G3 E3 over D minor: D3 F3 A3 F3.
        List<int[]> rhythm = only(play(editor, 82), 0x91);
        assertArrayEquals(new int[]{50, 53, 57, 53},
                new int[]{rhythm.get(0)[2], rhythm.get(1)[2], rhythm.get(2)[2], rhythm.get(3)[2]});
    }
}
