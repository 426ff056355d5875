/*
 * Drives the score screen end to end: turning hummed WAV takes into notes, editing notes from the
 * pitch panel, renaming the title, rhythms and chord symbols, playback and instruments, sharing
 * and saving. The fixtures write takes with hum and score files with saved. open starts
 * MainActivity on first use, asks it to open the score screen, then waits for parsing and for the
 * screen's timer. Playback is captured by a ShadowAudioTrack listener into one buffer, which peak
 * and evenHarmonics read as 16-bit little-endian stereo. Taps are converted from page to view
 * coordinates through the engine's painter, after a draw has positioned the notes.
 */
package com.ixravel.humminggo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import app.chart.BranchNode;
import app.chart.ChordView;
import app.chart.SelectionState;
import app.chart.ScoreEditor;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.activity.SplashActivity;
import com.ixravel.humminggo.model.Song;
import com.ixravel.humminggo.views.CASGraphicsView;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.model.Rhythm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The score screen: transcription, editing, rhythms, playback, sharing and saving. */
@RunWith(RobolectricTestRunner.class)
public class WorkScoreTest {
    ActivityController<MainActivity> controller;
    MainActivity main;

    /** A 44100 Hz mono WAV holding one second of each tone (0 for silence). */
    static File hum(String name, double... tones) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // One second of samples per tone, so tones 440 and 494 give n = 88200 and a data chunk of
        // 176400 bytes.
        int n = 44100 * tones.length;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes. The RIFF size counts the 36 header bytes that follow it plus the data,
            // so it is 36 + 176400 for two tones.
            out.writeInt(Integer.reverseBytes(36 + 2 * n));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Each int here packs two 16-bit fields: PCM format 1 and one channel; below come a
            // byte rate of 88200 (44100 × 2 bytes), then block align 2 and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(0x10001));
            out.writeInt(Integer.reverseBytes(44100));
            out.writeInt(Integer.reverseBytes(88200));
            out.writeInt(Integer.reverseBytes(0x100002));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(2 * n));
            for (int i = 0; i < n; i++)
                out.writeShort(Short.reverseBytes((short) (12000 * Math.sin(2 * Math.PI * tones[i / 44100] * i / 44100.0))));
        }
        return file;
    }

    /** Lets the screen's timers and threads run for the given time, handling what they post. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Hands the parser's notes to the score screen and waits until its timer has put them in. */
    static void receive(ScoreEditor editor, int[] keys, int[] durations) throws InterruptedException {
        // The score before the call is the baseline; polling stops as soon as the encoding
        // differs, after at most 50 rounds of 100 ms, and returns quietly if nothing changed.
        String before = editor.encodeScore();
        CASGraphicsView.ReceiveParserData(keys, durations);
        for (int t = 0; t < 50 && editor.encodeScore().equals(before); t++)
            run(100);
    }

    /** Opens the score screen as the app does after a recording (song) or for a saved score. */
    WorkScoreFragment open(Song song, String path) throws InterruptedException {
        // Set up once per test; later calls reuse the activity and only open a new score in it.
        if (main == null) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
            splash.copyDataAssets();
            splash.copyRhythmAssets();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
        }
        main.openScoreFragment(song, path);
        ShadowLooper.idleMainLooper();
        // Waits up to 10 s while the static parsing flag is set, then 700 ms more for the screen's
        // timer to put the parsed notes in.
        for (int t = 0; t < 100 && SelectionState.parsing; t++)
            run(100);
        run(700);
        return (WorkScoreFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    ScoreEditor editor() {
        return ((CASGraphicsView) main.findViewById(R.id.cv_graphics)).getEngine().getEditor();
    }

    /** Draws the score page as the view does; returns the page. */
    android.graphics.Bitmap draw() {
        android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(720, 1200, android.graphics.Bitmap.Config.ARGB_8888);
        ((CASGraphicsView) main.findViewById(R.id.cv_graphics)).getEngine().drawSelection(0, 0, page);
        return page;
    }

    /** Taps the drawn score at a point of its first row. */
    void tap(int x, int y) throws InterruptedException {
        CASGraphicsView view = main.findViewById(R.id.cv_graphics);
        // The given point is shifted by (20, 250) onto the page before the painter maps it to the
        // device pixels a touch carries.
        Point at = view.getEngine().getPainter().toDevice(new Point(x + 20, y + 250));
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        ShadowLooper.idleMainLooper();
    }

    void tapNote(int index) throws InterruptedException {
        // Drawing first gives the notes their current x and y before they are read.
        draw();
        BranchNode note = editor().getStaves().getItem(0).getNote(index);
        tap(note.getX(), note.getFirstItem().getY());
    }

    /** A saved score file holding the given score text. */
    static String saved(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        java.nio.file.Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    /** What the score writes to the audio track from now on, 16-bit stereo. */
    static ByteArrayOutputStream listen() {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // The listener gets every write to any audio track on the playback thread, so the buffer
        // is locked while writing and while peak or evenHarmonics copy it.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (pcm) {
                pcm.write(bytes, 0, bytes.length);
            }
        });
        return pcm;
    }

    /** The loudest sample at or after the given byte. */
    static int peak(ByteArrayOutputStream pcm, int from) {
        byte[] bytes;
        synchronized (pcm) {
            bytes = pcm.toByteArray();
        }
        int peak = 0;
        // from & ~1 starts on an even byte so that byte pairs stay aligned with samples. Each pair
        // is low byte then high byte, and the high byte's sign makes the short: 0x00, 0x80 reads
        // as -32768 and counts as 32768.
        for (int i = from & ~1; i + 1 < bytes.length; i += 2)
            peak = Math.max(peak, Math.abs((short) ((bytes[i] & 255) | (bytes[i + 1] << 8))));
        return peak;
    }

    /** Lets playback run to the end of the score. */
    void playToTheEnd() throws InterruptedException {
        // Gives playback 200 ms, then polls isStopped at most 100 times, 100 ms apart, then waits
        // a further 300 ms.
        run(200);
        for (int t = 0; t < 100 && editor().isStopped(); t++)
            run(100);
        run(300);
    }

    /** Picks the rhythm in the given row of the rhythm list and waits for it to load. */
    void pickRhythm(int row) throws InterruptedException {
        RecyclerView rhythms = main.findViewById(R.id.lst_rhythms);
        // Measured and laid out at 720 by 100 so the list binds its rows and a holder exists for
        // the picked row.
        rhythms.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        rhythms.layout(0, 0, 720, 100);
        rhythms.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Waits up to 5 s for the picked rhythm's sub track to load, then 200 ms more.
        for (int t = 0; t < 50 && !editor().getSubTrack().isLoaded(); t++)
            run(100);
        run(200);
    }

    @After
    public void close() {
        // Clears the shadow's audio state, including the listeners added by listen, so one test's
        // buffer doesn't collect another test's playback.
        ShadowAudioTrack.resetTest();
        // Null when the test never reached open.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void hummedTonesBecomeQuarterNotesAndSilenceOrAnEmptyTakeEndWithAnEmptyScore() throws Exception {
        // Two one-second tones become two quarter notes, A4 then B4. A dialog must have been shown
        // and closed again, because getLatestDialog returns null when no dialog was ever shown.
        open(new Song(hum("tones.mwf", 440, 494).getPath(), 404, 4, 60), "");
        assertTrue(editor().encodeScore(), editor().encodeScore().endsWith("%4/4P4,60A4B4"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // open reuses the same activity; two seconds of silence leave the score with no notes.
        open(new Song(hum("silence.mwf", 0, 0).getPath(), 404, 4, 60), "");
        assertTrue(editor().encodeScore(), editor().encodeScore().endsWith("%4/4P4,60"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // an empty take is not parsed; the screen stays ready for notes, and a leading rest
        // from the parser is dropped together with its duration
        File empty = new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.mwf");
        empty.createNewFile();
        // Opened directly and idled once, without open's waits, and the score is checked at once.
        main.openScoreFragment(new Song(empty.getPath(), 404, 4, 60), "");
        ShadowLooper.idleMainLooper();
        assertTrue(editor().encodeScore(), editor().encodeScore().endsWith("%4/4P4,60"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With 480 ticks to a quarter, key 69 at 480 gives A4 and key 71 at 960 gives B2.
        receive(editor(), new int[]{0, 69, 71}, new int[]{240, 480, 960});
        assertTrue(editor().encodeScore(), editor().encodeScore().endsWith("%4/4P4,60A4B2"));
    }

    @Test
    public void tappedNoteIsEditedFromThePitchPanelAndTheTitleIsRenamed() throws Exception {
        WorkScoreFragment score = open(new Song(hum("tones.mwf", 440, 494).getPath(), 404, 4, 60), "");
        ListView modes = main.findViewById(R.id.list_pitch);
        // up, down, longer, shorter, rest, each on the first note tapped anew
        int[] mode = {0, 1, 5, 6, 2};
        String[] expected = {"A+4B4", "A4B4", "A2B4", "A4R4B4", "R4R4B4"};
        for (int i = 0; i < mode.length; i++) {
            tapNote(0);
            // Tapping a note opens the pitch panel every time.
            assertTrue(score.pitchChangeView.getVisible());
            modes.performItemClick(null, mode[i], 0);
            assertTrue(editor().encodeScore(), editor().encodeScore().endsWith(expected[i]));
        }

        // A tap on the title reaches the view as onText; Robolectric's text widths are 0, so the
        // title can't be hit by a tap here.
        CASGraphicsView view = main.findViewById(R.id.cv_graphics);
        view.onText(editor().getTitle(), view.getEngine().getPainter());
        EditText title = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_edit);
        title.setText("Hi");
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        assertEquals("Hi", editor().getTitle());
    }

    @Test
    public void tappedNoteStaysPickedWhenTheViewRepeatsTheTouchASecondLater() throws Exception {
        // open with a null song loads the saved score file instead of parsing a take.
        open(null, saved("tune.msf", "MSF010@84$0#0%4/4P4,120A4B4"));
        tapNote(1);
        BranchNode note = editor().getStaves().getItem(0).getNote(1);
        assertEquals(note, editor().getSelectedChord());
        // the view replays the touch a second later
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(note, editor().getSelectedChord());
    }

    @Test
    public void restAndShorterOnATappedNoteDropEveryTieItHolds() throws Exception {
        // Tie markers follow the first and the third note. Each edit removes only the markers
        // after the edited note and leaves the others unchanged, and shortening C2 to C4 adds an
        // R4 for the freed beat.
        open(null, saved("ties.msf", "MSF010@84$0#0%4/4P4,120A4(1(2B4C2(1(2D2"));
        ListView modes = main.findViewById(R.id.list_pitch);
        // rest on the first note, then shorter on the half note
        tapNote(0);
        modes.performItemClick(null, 2, 0);
        assertTrue(editor().encodeScore(), editor().encodeScore().endsWith("R4B4C2(1(2D2"));
        tapNote(2);
        modes.performItemClick(null, 6, 0);
        assertTrue(editor().encodeScore(), editor().encodeScore().endsWith("R4B4C4R4D2"));
    }

    @Test
    public void rhythmListFollowsTheTimeSignatureAndThePickedRhythmPlaysOnTheBarsChord() throws Exception {
        // a file without an extension in the folder is passed over
        new File(HummingGoApplication.getRhythmsPath(), "4_4").mkdirs();
        new File(HummingGoApplication.getRhythmsPath(), "4_4/README").createNewFile();
        WorkScoreFragment score = open(null, saved("rest.msf", "MSF010@82$0#0%4/4P4,120R1R1"));
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < score.rhythmAdapter.getItemCount(); i++)
            names.add(((Rhythm) score.rhythmAdapter.getItem(i)).getName());
        assertEquals("[ballad_4_4, pop_4_4, rock_4_4]", names.toString());
        ByteArrayOutputStream pcm = listen();
        main.findViewById(R.id.play_pause).performClick();
        playToTheEnd();
        // The score has only rests, so the first playback is silent.
        assertEquals("a score of rests plays nothing", 0, peak(pcm, 0));

        pickRhythm(1);
        assertTrue(editor().getSubTrack().isLoaded());
        // Measured from here, so only the playback after picking the rhythm counts.
        int from = pcm.size();
        main.findViewById(R.id.play_pause).performClick();
        playToTheEnd();
        assertTrue("the rhythm plays", peak(pcm, from) > 1000);
    }

    @Test
    public void chordSymbolPickedForABarIsSetOnIt() throws Exception {
        WorkScoreFragment score = open(null, saved("c.msf", "MSF010@67$0#0%4/4P4,120C4E4G4E4"));
        pickRhythm(0);
        draw();
        // A tap at the first bar's x and at y -64 relative to the row opens the chord panel.
        tap(editor().getStaves().getItem(0).getBar(0).getX(), -64);
        assertTrue(score.chordView.getVisible());
        ((ListView) main.findViewById(R.id.list_chords)).performItemClick(null, 21, 0);
        // the bar's symbol is now A minor, which the page draws over the bar (ScoreEngineTest)
        assertEquals(21, editor().getStaves().getItem(0).getBar(0).getChordId());
    }

    /**
     * For the loudest 50 ms at or after the given byte, how far the left channel is from repeating
     * upside down half a period of 440 Hz later: near 0 for a wave of odd harmonics only (the
     * piano's triangle), about a half for one with even harmonics too (the strings' sawtooth).
     */
    static double evenHarmonics(ByteArrayOutputStream pcm, int from) {
        byte[] bytes;
        synchronized (pcm) {
            bytes = pcm.toByteArray();
        }
        // 8820 bytes are 50 ms of 16-bit stereo at 44100 Hz (2205 frames × 4 bytes). Only whole
        // chunks are scanned, and the chunk holding the loudest sample is kept.
        int loudest = from, most = 0;
        for (int chunk = from; chunk + 8820 <= bytes.length; chunk += 8820)
            for (int i = chunk; i < chunk + 8820; i += 2)
                if (Math.abs((short) ((bytes[i] & 255) | (bytes[i + 1] << 8))) > most) {
                    most = Math.abs((short) ((bytes[i] & 255) | (bytes[i + 1] << 8)));
                    loudest = chunk;
                }
        double apart = 0, level = 0;
        // Each frame is 4 bytes with the left sample first, so 200 bytes on is 50 frames later,
        // about half of 440 Hz's 100.2-frame period. Stopping 50 frames early keeps the later
        // sample inside the chunk.
        for (int frame = 0; frame + 50 < 2205; frame++) {
            int at = loudest + 4 * frame, later = at + 200;
            short x = (short) ((bytes[at] & 255) | (bytes[at + 1] << 8));
            short y = (short) ((bytes[later] & 255) | (bytes[later + 1] << 8));
            apart += Math.abs(x + y);
            level += Math.abs(x) + Math.abs(y);
        }
        // The result is the sum of |x + y| over the sum of |x| + |y|: a wave that flips sign half
        // a period later nearly cancels, giving close to 0. Silence gives 0 / 0, which is NaN and
        // fails both bounds used below.
        return apart / level;
    }

    @Test
    public void playSoundsTheNotesAndStopsAtTheEndOrOnPause() throws Exception {
        open(null, saved("tune.msf", "MSF010@84$0#0%4/4P4,120A4B4"));
        ByteArrayOutputStream pcm = listen();
        ToggleButton play = main.findViewById(R.id.play_pause);
        play.performClick();
        playToTheEnd();
        assertTrue(peak(pcm, 0) > 1000);
        // The toggle unchecks itself when playback reaches the end, and the last 50 ms captured
        // (8820 bytes) are silent.
        assertFalse("the toggle shows Play again at the end", play.isChecked());
        assertEquals(0, peak(pcm, pcm.size() - 8820));

        open(null, saved("long.msf", "MSF010@76$0#0%4/4P4,120A1A1A1A1A1A1A1A1A1A1"));
        play = main.findViewById(R.id.play_pause);
        play.performClick();
        // A second press right after the first pauses playback: the editor is not stopped, its
        // start tick is still before the end of ten whole notes (10 × 1920 ticks at 480 per
        // quarter), and the last 50 ms captured are silent.
        play.performClick();
        run(500);
        assertFalse(editor().isStopped());
        assertTrue(editor().getStartTick() < 10 * 1920);
        assertEquals(0, peak(pcm, pcm.size() - 8820));
    }

    @Test
    public void instrumentChosenInItsDialogIsNamedOnTheScoreAndChangesTheSound() throws Exception {
        open(null, saved("tune.msf", "MSF010@84$0#0%4/4P4,120A4"));
        ByteArrayOutputStream pcm = listen();
        main.findViewById(R.id.play_pause).performClick();
        playToTheEnd();
        // The default instrument scores under 0.15, meaning odd harmonics only.
        assertTrue(evenHarmonics(pcm, 0) < 0.15);

        main.findViewById(R.id.btn_instrument).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.violin).performClick();
        // Picks violin and confirms, then allows 1 s for the change to take effect.
        ShadowDialog.getLatestDialog().findViewById(R.id.create_finish).performClick();
        run(1000);
        // Installed after the change, so the next draw records the texts the page prints; the
        // instrument's name must be among them.
        app.chart.ScoreEngineTest.RecordingPainter painter = app.chart.ScoreEngineTest.RecordingPainter.install(((CASGraphicsView) main.findViewById(R.id.cv_graphics)).getEngine());
        draw();
        assertTrue(painter.texts.contains("violin"));
        int from = pcm.size();
        main.findViewById(R.id.play_pause).performClick();
        playToTheEnd();
        // Now the score is above 0.3, so even harmonics are present.
        assertTrue(evenHarmonics(pcm, from) > 0.3);
    }

    @Test
    public void shareSendsTheExportedMidiThroughTheFileProvider() throws Exception {
        open(null, saved("share.msf", "MSF010@83,104,97,114,101$0#0%4/4P4,120C4"));
        main.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        assertEquals("content://com.ixravel.humminggo.provider/midi/Share.mid", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        File midi = new File(app.storage.ExternalStorage.getBaseDirectory(), "HummingGo/Midi/Share.mid");
        // The exported file starts with the MIDI header chunk MThd.
        assertEquals("MThd", new String(java.nio.file.Files.readAllBytes(midi.toPath()), 0, 4));
    }

    @Test
    public void leavingTheScoreScreenSavesItOnceAndReopeningShowsTheSameNotes() throws Exception {
        WorkScoreFragment score = open(new Song(hum("tones.mwf", 440, 494).getPath(), 404, 4, 60), "");
        String text = editor().encodeScore();
        // The path of the file saved on leaving; its text must match the encoded score exactly.
        String path = score.scoreFilePath;
        main.findViewById(R.id.tab_scores).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(text, com.ixravel.humminggo.util.RecordFiles.readText(path));
        assertEquals(1, HummingGoApplication.getInstance().getScoreDatabase().getAllScores().size());

        // Reopening that file and leaving again updates the saved score rather than adding a
        // second one.
        open(null, path);
        assertEquals(text, editor().encodeScore());
        main.findViewById(R.id.tab_scores).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, HummingGoApplication.getInstance().getScoreDatabase().getAllScores().size());
    }
}
