/*
 * Drives a hum-recording screen with a visual metronome. The user sets the tempo (30 to 200, by
 * buttons or dial) and a time signature, then presses record. On view creation the views are
 * bound, the metronome circle starts ticking, the records folder is created, and an
 * AudioRecorderTask starts feeding the level meter and waveform without writing to disk. Pressing
 * record runs a countdown, then restarts the metronome, starts the elapsed-time display and
 * switches the recorder to write a timestamped .mwf file. Pressing record again stops everything,
 * packs the file path, tempo and time signature into a Song, and opens the score screen. Timer
 * threads post to Handlers for the countdown and the clock.
 */
package com.ixravel.humminggo.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import app.storage.ExternalStorage;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.model.Song;
import com.ixravel.humminggo.model.TimeSignature;
import com.ixravel.humminggo.util.AudioRecorderTask;
import com.ixravel.humminggo.util.PreferenceUtils;
import com.ixravel.humminggo.util.RecordFiles;
import com.ixravel.humminggo.views.EffectGraphView;
import com.ixravel.humminggo.views.IntensityGraphView;
import com.ixravel.humminggo.views.MetronomeView;
import com.ixravel.humminggo.views.SelectTimeSignView;
import com.ixravel.humminggo.views.TimingCircleView;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class HummingFragment extends BaseFragment implements View.OnClickListener, MetronomeView.OnMetroListener, SelectTimeSignView.TimingListener {

    ImageView btnPlus;

    ImageView btnMinus;

    private ToggleButton recordToggle;

    TextView tempoText;

    TextView timeSignText;

    TextView recordTimeText;

    TextView preTimingText;

    MainActivity mainActivity;

    MetronomeView metronomeView;

    IntensityGraphView intensityGraph;

    SelectTimeSignView timeSignSelector;

    TimingCircleView timingCircle;

    EffectGraphView effectGraph;

    View recordButton;

    boolean isRecording;

    Boolean isPlaying = false;
    int beatCount = 0;
    int tickCount = 0;
    int numerator = 4;
    int denominator = 4;

    private Timer metronomeTimer = null;
    private TimerTask metronomeTask = null;

    private AudioRecorderTask recorder = null;
    private String recordedFilePath = null;

    /**
     * Encoded time-signature value passed to TimeSignature. 404 is also the fallback read from
     * preferences when nothing has been saved.
     */
    private int timeSignValue = 404;

    /**
     * Counts 3, 2, 1, 0. It then goes below zero, which ends the countdown.
     */
    private int countdownValue = 3;

    private Timer recordTimer = null;
    private TimerTask recordTimerTask = null;

    private int elapsedSeconds = 0;

    /**
     * The no-argument Handler is bound to the thread that creates the fragment. Each message adds
     * one second, shown as mm:ss; for example, 75 seconds shows "01:15".
     */
    private Handler elapsedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            elapsedSeconds++;
            int min = elapsedSeconds / 60;
            int sec = elapsedSeconds % 60;

            recordTimeText.setText(String.format("%02d:%02d", min, sec));
        }
    };

    private Timer countdownTimer = null;
    private TimerTask countdownTask = null;

    /**
     * Ticks come at 0, 1, 2 and 3 seconds, showing "3", "2", "1" and the start text. The fifth
     * tick, at about 4 seconds, finds -1 and begins recording. The countdown is stopped first, so
     * no further ticks arrive, and the value is reset to 3 for the next run.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (countdownValue < 0) {
                preTimingText.clearAnimation();
                preTimingText.setVisibility(View.GONE);
                countdownValue = 3;

                stopCountdown();
                startMetronome();
                startRecordTimer();
                startRecording();
            } else {
                if (countdownValue < 1)
                    preTimingText.setText(getResources().getText(R.string.hum_pre_timing_start));
                else
                    preTimingText.setText(String.format("%d", countdownValue));
                preTimingText.setVisibility(View.VISIBLE);
                preTimingText.startAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.fade_out));

                countdownValue--;
            }
        }
    };

    /**
     * Builds path/baseName plus a YYYYMMDD_HHMMSS timestamp plus ".mwf". If that file exists,
     * numbered names with _1, _2 and so on are tried.
     */
    public static String createRecordFile(String path, String baseName) {

        String fileName = path + "/" + baseName;
        fileName += createTimestamp();

        fileName += ".mwf";

        if (new File(fileName).exists()) {
            return findAvailableFile(path, baseName, 1);
        }
        return fileName;
    }

    /**
     * The timestamp is taken again on each attempt. The name without its extension must be absent
     * or not a directory with entries, and the .mwf name must be free. Otherwise the search
     * recurses with the next index.
     */
    private static String findAvailableFile(String path, String baseName, int index) {
        String fileName = baseName;

        fileName += createTimestamp();
        fileName += String.format("_%d", index);

        fileName = path + "/" + fileName;

        File file = new File(fileName);
        if (!file.exists() || file.listFiles() == null || file.listFiles().length == 0) {
            fileName += ".mwf";
            if (!new File(fileName).exists()) {
                return fileName;
            }
        }

        return findAvailableFile(path, baseName, index + 1);
    }

    /**
     * Calendar months start at 0, hence the +1 so the month reads 01 to 12.
     */
    public static String createTimestamp() {
        Calendar c = Calendar.getInstance();
        return String.format("%04d%02d%02d_%02d%02d%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        );
    }

    /**
     * The recorder is already running for the live waveform. This only points it at a new file and
     * turns writing on; if it is not recording, or there is none, nothing is written.
     */
    private void startRecording() {
        if (recorder != null && recorder.isRecording()) {
            recordedFilePath = HummingFragment.createRecordFile(RecordFiles.recordsFolder, "Record");
            recorder.setOutputPath(recordedFilePath);
            recorder.setWriteEnabled(true);
        }
    }

    /**
     * The running recorder is stopped first, so the recorded file is finished before its path is
     * packed. A fresh recorder is then started to keep the live graphs going. The new path set
     * here is replaced again by startRecording before any writing.
     */
    private Song buildRecordData() {
        stopAudioRecording();

        Song record = new Song();
        record.setRecordedFilePath(recordedFilePath);
        record.setTempo(Integer.parseInt(tempoText.getText().toString()));
        record.setTimeSign(timeSignValue);

        recordedFilePath = HummingFragment.createRecordFile(RecordFiles.recordsFolder, "Record");

        startAudioRecording();

        return record;
    }

    /**
     * Each call replaces the recorder field. The start callback turns writing off, so a new
     * recorder only drives the graphs until startRecording enables output.
     */
    private void startAudioRecording() {
        recorder = new AudioRecorderTask();
        recorder.setListener(new AudioRecorderTask.RecordingListener() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onRecordingStarted() {
            }

            @Override
            public void onRecordingStopped() {
            }

            @Override
            public void onVolumeChanged(int value) {
                // The level is divided by 32767, the largest 16-bit sample, to give the graph a
                // fraction from 0 to 1.
                intensityGraph.setPercent((float) value / 32767.0f);
            }

            @Override
            public void onBufferReady(short[] data, int size) {
                Log.e("AudioRecord", String.format("Recording record"));

                effectGraph.updateWaveform(data, size);
            }

            @Override
            public void onRecordingError() {
                isRecording = false;
            }

            @Override
            public void start() {
                recorder.setWriteEnabled(false);
            }

            @Override
            public void stop() {
            }
        });

        recorder.execute();
    }

    /**
     * Returns true only when a recorder existed and was still recording.
     */
    private boolean stopAudioRecording() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
            return true;
        }

        return false;
    }

    /**
     * mainActivity must already be set, because it is used for preferences and clearMenu.
     * isPlaying is set to true before startMetronome, which returns at once while it is false.
     */
    public void bindViews(View layout) {
        btnPlus = layout.findViewById(R.id.btn_plus);
        btnMinus = layout.findViewById(R.id.btn_minus);

        recordToggle = layout.findViewById(R.id.btn_record_stop);
        recordToggle.setChecked(false);
        tempoText = layout.findViewById(R.id.tv_metronome);

        btnPlus.setOnClickListener(this);
        btnMinus.setOnClickListener(this);

        metronomeView = layout.findViewById(R.id.cv_metronome);
        metronomeView.reset();
        metronomeView.setOnMetroListener(this);
        metronomeView.setValue(80);
        metronomeView.setPlaying(false);

        recordButton = layout.findViewById(R.id.btn_record);
        recordButton.setOnClickListener(this);

        timingCircle = layout.findViewById(R.id.cv_timingcircle);
        intensityGraph = layout.findViewById(R.id.cv_intensity);
        intensityGraph.setPercent(0.01f);
        tempoText.setText("80");

        timeSignText = layout.findViewById(R.id.tv_timesign);
        timeSignText.setOnClickListener(this);

        timeSignSelector = layout.findViewById(R.id.cv_select_timesign);
        timeSignSelector.setOnTimingListener(this);
        timeSignSelector.setVisibility(View.GONE);

        // The saved time signature is restored here. Its numerator sets how many circles the beat
        // indicator has.
        timeSignValue = PreferenceUtils.getInt(mainActivity, "TIMESIGNATURE", 404);
        timeSignSelector.setCurrentTimeSignValue(timeSignValue);
        numerator = new TimeSignature(timeSignValue,false).getNumerator();
        denominator = new TimeSignature(timeSignValue,false).getDenominator();
        timingCircle.setCntCircle(new TimeSignature(timeSignValue,false).getNumerator());
        timeSignText.setText(new TimeSignature(timeSignValue,false).getTimeSignString());

        recordTimeText = layout.findViewById(R.id.tv_recordtime);
        elapsedSeconds = 0;
        recordTimeText.setText("00:00");

        preTimingText = layout.findViewById(R.id.tv_pre_timing);
        preTimingText.setVisibility(View.GONE);

        isPlaying = true;
        effectGraph = layout.findViewById(R.id.cv_effect_graph);

        mainActivity.clearMenu();

        startMetronome();
    }

    @Override
    public void onTimeSignSelected(TimeSignature timeSignature) {
        if (timeSignature != null) {
            timeSignText.setText(timeSignature.getTimeSignString());

            numerator = timeSignature.getNumerator();
            denominator = timeSignature.getDenominator();
            timingCircle.setCntCircle(numerator);

            timeSignValue = timeSignature.getTimesignValue();
            PreferenceUtils.setInt(mainActivity, "TIMESIGNATURE", timeSignature.getTimesignValue());
        }
    }

    @Override
    public void onAngleChanged(int value) {
        setTempoValue(value);
    }

    /**
     * Negative values get 201 added and others get 30. For example, 0 becomes 30, 50 becomes 80,
     * and -1 becomes 200.
     */
    public void setTempoValue(int value) {
        if (value < 0) value += 201;
        else value += 30;
        tempoText.setText(String.valueOf(value));
    }

    /**
     * The toggle has already been flipped by onClick. When checked, the metronome stops until the
     * countdown restarts it. When unchecked, isPlaying goes false, so startMetronome does nothing
     * until recording is toggled on again.
     */
    public void onRecordToggled() {
        if (recordToggle.isChecked()) {
            isPlaying = true;
            stopMetronome();
            metronomeView.setPlaying(true);
            recordTimeText.setTextColor(mainActivity.getResources().getColor(android.R.color.white));

            startCountdown();
        } else {
            isPlaying = false;
            stopMetronome();
            stopRecordTimer();

            metronomeView.setPlaying(false);
            recordTimeText.setTextColor(mainActivity.getResources().getColor(R.color.colorFont));

            Song song = buildRecordData();
            mainActivity.openScoreFragment(song, "");
        }
    }

    public void toggleTimeSignPanel() {
        if (timeSignSelector.getVisible())
            timeSignSelector.hide();
        else timeSignSelector.show();
    }

    /**
     * The record controls are disabled so that another press cannot start a second countdown. The
     * first tick fires immediately, then one fires every 1000 ms.
     */
    public void startCountdown() {
        countdownValue = 3;

        countdownTimer = new Timer();
        recordToggle.setEnabled(false);
        recordButton.setEnabled(false);

        countdownTask = new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain(countdownHandler, 1);
                countdownHandler.sendMessage(message);
            }
        };

        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    /**
     * Sets the shared RecordFiles.recordsFolder that createRecordFile reads. The live recorder
     * starts only when initRecorder succeeds, but the graph is switched to recording mode either
     * way.
     */
    public void prepareRecordingDir() {
        RecordFiles.recordsFolder = ExternalStorage.getBaseDirectory() + "/HummingGo/records";
        File file = new File(RecordFiles.recordsFolder);
        file.mkdirs();

        if (AudioRecorderTask.initRecorder())
            startAudioRecording();

        effectGraph.setRecording(true);
        effectGraph.updateWaveform(null, 0);
    }

    public void startRecordTimer() {
        // The count restarts at zero for each take.
        elapsedSeconds = 0;
        recordTimer = new Timer();

        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain(elapsedHandler, 1);
                elapsedHandler.sendMessage(message);
            }
        };

        // The first tick comes one second in, so the time shown counts whole seconds recorded.
        recordTimer.schedule(recordTimerTask, 1000, 1000);
    }

    public void startMetronome() {
        // Any earlier timer is cancelled, so only one metronome task runs at a time.
        if (!isPlaying) return;

        if (metronomeTimer != null) metronomeTimer.cancel();

        metronomeTimer = new Timer();

        metronomeTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs every 20 ms and rereads the tempo on each run, so tempo changes
                // apply at once. A beat fires after 12000 / (tempo × denominator) runs. For
                // example, tempo 80 with denominator 4 gives 37 runs, about 740 ms per beat.
                int tempo = Integer.parseInt(tempoText.getText().toString());
                int maxTickCount = 12000 / (tempo * denominator);
                tickCount ++;
                if (tickCount < maxTickCount) return;

                tickCount = 0;

                beatCount++;
                // Beats count 1 up to the numerator and then wrap. With numerator 4, the count
                // goes 1, 2, 3, 4, and then 5 % 4 = 1.
                if (numerator < beatCount) beatCount = beatCount % numerator;

                timingCircle.setClickTimingCircle(beatCount);
            }
        };

        metronomeTimer.schedule(metronomeTask, 0, 20);
    }

    @Override
    public void onClick(View v) {
        // Plus and minus fall through to the update below, unless the new value would leave 30 to
        // 200, in which case they return with nothing changed. The record button flips the toggle
        // itself and then handles it. Clicks on the toggle and unknown views do nothing.
        int tempo = Integer.parseInt(tempoText.getText().toString());

        if (v.getId() == R.id.btn_plus) {
            tempo++;
            if (tempo > 200) return;

        } else if (v.getId() == R.id.btn_minus) {
            tempo--;
            if (tempo < 30) return;
        } else if (v.getId() == R.id.tv_timesign) {
            toggleTimeSignPanel();
            return;
        } else if (v.getId() == R.id.btn_record_stop) {
            return;
        } else if (v.getId() != R.id.btn_record) {
            return;
        } else {
            if (recordToggle.isChecked()) recordToggle.setChecked(false);
            else recordToggle.setChecked(true);
            onRecordToggled();
            return;
        }

        tempoText.setText(String.valueOf(tempo));
        metronomeView.setValue(tempo);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_humming, null);
        // mainActivity is assigned before bindViews, which depends on it. The hint toast is shown
        // only once, tracked by a preference flag.
        mainActivity = (MainActivity) getActivity();

        bindViews(layout);

        prepareRecordingDir();

        if (!PreferenceUtils.getBoolean(mainActivity, "isShownMessage")) {
            Toast.makeText(mainActivity, R.string.please_press_record_button_and_sing, Toast.LENGTH_LONG).show();
            PreferenceUtils.setBoolean(mainActivity, "isShownMessage", true);
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        // Recording, countdown and metronome are stopped while the views they touch still exist.
        stopRecording();
        stopCountdown();
        stopMetronome();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // metronomeView is only set by bindViews, hence the null check.
        if(metronomeView != null)
            metronomeView.reset();
    }

    /**
     * The record controls are re-enabled even when no countdown was running.
     */
    public void stopCountdown() {
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = null;

        recordToggle.setEnabled(true);
        recordButton.setEnabled(true);
    }

    public void stopRecording() {
        if (recordTimer != null) recordTimer.cancel();

        // A recorder still running is stopped first; then the empty file is removed, the graph
        // reset and the recorder released.
        stopAudioRecording();

        // The recording file is deleted only if it is missing or has zero bytes, so takes that
        // contain audio are kept.
        if (recordedFilePath != null) {
            File file = new File(recordedFilePath);
            if (!file.exists() || file.length() == 0)
                file.delete();
        }
        effectGraph.setRecording(false);
        effectGraph.updateWaveform(null, 0);

        AudioRecorderTask.releaseRecorder();
    }

    public void stopRecordTimer() {
        if (recordTimer != null) recordTimer.cancel();
        recordTimer = null;
    }

    /**
     * Clearing the circle and the beat count makes the next start begin again at the first beat.
     */
    public void stopMetronome() {
        if (metronomeTimer != null)
            metronomeTimer.cancel();

        metronomeTimer = null;

        timingCircle.reset();
        beatCount = 0;
    }
}
