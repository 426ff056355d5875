/*
 * Exercises the humming screen of MainActivity: the tempo buttons and dial, the time signature
 * panel with its saved preference, and recording from the countdown to the hand-over to
 * WorkScoreFragment. run() pairs real sleeps with looper idling, so the screen's timers advance in
 * real time and their posted updates reach the views. Microphone input comes from a
 * ShadowAudioRecord source or, in one test, from a shadow that makes AudioRecord's buffer query
 * fail. Views are laid out and drawn onto bitmap canvases so ShadowCanvas can report the circles
 * and lines they drew.
 */
package com.ixravel.humminggo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.model.TimeSignature;
import com.ixravel.humminggo.util.PreferenceUtils;
import com.ixravel.humminggo.views.IntensityGraphView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HummingTest {
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Lets the screen's timers run for the given time, handling what they post. */
    static void run(long millis) throws InterruptedException {
        // Works in 50 ms steps, so the time is rounded up to a multiple of 50: run(75) sleeps 100
        // ms and idles twice, and run(0) does nothing.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The main screen after the splash has copied the app's data and rhythms. */
    static ActivityController<MainActivity> startWithAssets() {
        // The splash is only created, not set up; the copy calls are made directly so the data and
        // rhythm files exist before MainActivity starts.
        com.ixravel.humminggo.activity.SplashActivity splash = Robolectric.buildActivity(com.ixravel.humminggo.activity.SplashActivity.class).create().get();
        splash.copyDataAssets();
        splash.copyRhythmAssets();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Canvas draw(View view) {
        // The bitmap and the layout bounds are both 300 by 60, so the view draws at exactly the
        // canvas size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 300, 60);
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void tempoStaysIn30To200AndTheTimeSignaturePanelSetsLabelBeatsAndPreference() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        HummingFragment humming = (HummingFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // 130 presses up and 180 down are more than the range needs, so the readings show the
        // tempo held at 200 and at 30 rather than wrapping.
        for (int i = 0; i < 130; i++)
            main.findViewById(R.id.btn_plus).performClick();
        assertEquals("200", text(main, R.id.tv_metronome));
        for (int i = 0; i < 180; i++)
            main.findViewById(R.id.btn_minus).performClick();
        assertEquals("30", text(main, R.id.tv_metronome));
        // the dial's first draw keeps the tempo set before it: at 30 the ball is at the top
        Canvas dial = new Canvas(Bitmap.createBitmap(260, 260, Bitmap.Config.ARGB_8888));
        main.findViewById(R.id.cv_metronome).layout(0, 0, 260, 260);
        main.findViewById(R.id.cv_metronome).draw(dial);
        // The dial has not been drawn before this; laid out at 260 by 260, its first circle at
        // tempo 30 is centred at y 35, within 1.
        assertEquals(35, shadowOf(dial).getDrawnCircle(0).centerY, 1);
        // These are the two ends of the dial: an angle of -1 reads as 200 and an angle of 0 reads
        // as 30.
        humming.onAngleChanged(-1);
        assertEquals("200", text(main, R.id.tv_metronome));
        humming.onAngleChanged(0);
        assertEquals("30", text(main, R.id.tv_metronome));

        main.findViewById(R.id.tv_timesign).performClick();
        ListView signatures = main.findViewById(R.id.list_timesigns);
        signatures.performItemClick(null, 1, 0);
        assertEquals("3/4", text(main, R.id.tv_timesign));
        // 404 is only the fallback for a missing key, so reading 304 shows that the pick of row 1
        // was stored.
        assertEquals(304, PreferenceUtils.getInt(main, "TIMESIGNATURE", 404));
        ShadowCanvas circles = shadowOf(draw(main.findViewById(R.id.cv_timingcircle)));
        // The timing circle now draws one circle for each beat of 3/4.
        assertEquals(3, circles.getCirclePaintHistoryCount());
        // coming back, the panel marks the saved 3/4
        main.findViewById(R.id.tab_scores).performClick();
        main.findViewById(R.id.tab_humming).performClick();
        ShadowLooper.idleMainLooper();
        signatures = main.findViewById(R.id.list_timesigns);
        assertTrue(((TimeSignature) signatures.getAdapter().getItem(1)).isSelected());
        assertEquals("3/4", text(main, R.id.tv_timesign));
        controller.pause().stop().destroy();
    }

    @Test
    public void recordCountsInRunsMetronomeTimerAndGraphsThenHandsTheTakeToTheScoreScreen() throws Exception {
        // the microphone hears a 440 Hz tone at about a third of full scale
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The running frame count keeps the sine's phase continuous across reads; at 44100
            // samples per second and amplitude 12000 of 32767, the level is about 0.37 of full
            // scale.
            long frame = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, frame++)
                    data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * frame / 44100.0));
                return size;
            }
        });
        ActivityController<MainActivity> controller = startWithAssets();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_record).performClick();
        List<String> countdown = new ArrayList<>();
        // Samples the countdown label every 50 ms for 4.2 s and records a value only while it is
        // visible and differs from the last one, so each number appears once however long it
        // stays.
        for (int t = 0; t < 4200; t += 50) {
            run(50);
            String shown = text(main, R.id.tv_pre_timing);
            if (main.findViewById(R.id.tv_pre_timing).getVisibility() == View.VISIBLE && (countdown.isEmpty() || !countdown.get(countdown.size() - 1).equals(shown)))
                countdown.add(shown);
        }
        assertEquals(List.of("3", "2", "1", main.getString(R.string.hum_pre_timing_start)), countdown);
        run(1000);
        String time = text(main, R.id.tv_recordtime);
        run(1100);
        // The record time is captured 1 s into recording and again 1.1 s later, then compared as
        // strings, which orders "MM:SS" labels by time; the message shows both values.
        assertTrue(time + " then " + text(main, R.id.tv_recordtime), !time.equals("00:00") && text(main, R.id.tv_recordtime).compareTo(time) > 0);
        // The bound is 0.3 because the tone sits at about 0.37 of full scale.
        assertTrue(((IntensityGraphView) main.findViewById(R.id.cv_intensity)).getPercent() > 0.3f);
        assertTrue(shadowOf(draw(main.findViewById(R.id.cv_intensity))).getDescription().contains("intensity_level"));
        ShadowCanvas waveform = shadowOf(draw(main.findViewById(R.id.cv_effect_graph)));
        assertTrue(waveform.getDrawnLine(10).startY != waveform.getDrawnLine(10).stopY);
        ShadowCanvas beats = shadowOf(draw(main.findViewById(R.id.cv_timingcircle)));
        // the current beat is the one filled circle, a little larger than the outlined ones
        float smallest = Float.MAX_VALUE, largest = 0;
        for (int i = 0; i < beats.getCirclePaintHistoryCount(); i++) {
            smallest = Math.min(smallest, beats.getDrawnCircle(i).radius);
            largest = Math.max(largest, beats.getDrawnCircle(i).radius);
        }
        assertTrue(largest > smallest);

        // The second press stops recording and puts the score screen in the container.
        main.findViewById(R.id.btn_record).performClick();
        ShadowLooper.idleMainLooper();
        WorkScoreFragment score = (WorkScoreFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        File take = new File(score.recordedInfo.getRecordedFilePath());
        // The saved take is larger than 44 + 44100 bytes, so samples from the recording reached
        // the file named by the score screen's recorded info.
        assertTrue(take.length() > 44 + 44100);
        controller.pause().stop().destroy();
    }

    /** A device whose microphone can't be opened. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int getMinBufferSize(int rate, int channels, int format) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void withoutAMicrophoneTheCountdownEndsInARunningTimerAndStopOpensTheScoreScreen() throws Exception {
        ActivityController<MainActivity> controller = startWithAssets();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_record).performClick();
        // 5.5 s covers the countdown and leaves time for the record timer to move past 00:00.
        run(5500);
        assertTrue(text(main, R.id.tv_recordtime), text(main, R.id.tv_recordtime).compareTo("00:00") > 0);
        main.findViewById(R.id.btn_record).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof WorkScoreFragment);
        controller.pause().stop().destroy();
    }
}
