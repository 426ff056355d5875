/*
 * Hosts the score editor for one score. It binds a graphics view with its playback engine, a
 * rhythm list, pitch and chord panels and action buttons, then fills the score's metadata from
 * either a fresh recording or an existing file. onCreateView runs bindViews before initScore,
 * because initScore reads the engine's editor and loadRhythms fills the adapter that bindViews
 * creates. The host picks the source with setRecordedInfo or setPendingFilePath before the view is
 * created, and a recording wins when both are set. Selections in the graphics view open the pitch
 * and chord panels, whose choices flow back into the editor, and onDestroyView encodes the score
 * and writes it to the score's path.
 */
package com.ixravel.humminggo.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.SelectionState;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.model.Rhythm;
import com.ixravel.humminggo.model.Song;
import com.ixravel.humminggo.task.GenerateTask;
import com.ixravel.humminggo.ui.adapters.ArrayHListAdapter;
import com.ixravel.humminggo.ui.viewholders.CASDialog_Instrument;
import com.ixravel.humminggo.ui.viewbinders.RhythmListBinder;
import com.ixravel.humminggo.util.PreferenceUtils;
import com.ixravel.humminggo.util.ProgressHelper;
import com.ixravel.humminggo.util.RecordFiles;
import com.ixravel.humminggo.views.CASGraphicsPanel;
import com.ixravel.humminggo.views.CASGraphicsView;
import com.ixravel.humminggo.views.SelectChordView;
import com.ixravel.humminggo.views.SelectPitchChangeView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class WorkScoreFragment extends BaseFragment implements View.OnClickListener, ArrayHListAdapter.OnItemClickListener,
        CASGraphicsView.PitchSelectListener, CASGraphicsView.ChordSelectListener, SelectPitchChangeView.OnPitchChangeListener,
        SelectChordView.OnSelectChordListener {

    MainActivity activity;

    CASGraphicsPanel panel;
    CASGraphicsView graphicsView;
    HorizontalScrollView scrollView;
    ToggleButton playPauseButton;
    ImageView shareButton;
    RecyclerView rhythmList;

    ArrayHListAdapter rhythmAdapter;
    SelectPitchChangeView pitchChangeView;
    SelectChordView chordView;

    /**
     * Metadata for the score being edited, built anew in initScore. loadRecording reads its time
     * signature, and saveScore reads its path, name and isNew flag.
     */
    protected RecordFiles scoreInfo = null;
    protected String scoreFilePath = null;
    Song recordedInfo = null;
    /**
     * Empty means no existing file is to be opened. initScore calls isEmpty on it, so it must stay
     * non-null.
     */
    String pendingFilePath = "";

    public void bindViews(View v) {
        panel = v.findViewById(R.id.cv_graphicspanel);
        graphicsView = v.findViewById(R.id.cv_graphics);
        scrollView = v.findViewById(R.id.graphichorizon);
        playPauseButton = v.findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(this);
        shareButton = v.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        v.findViewById(R.id.btn_instrument).setOnClickListener(this);

        // The panel and scroll views are attached and the engine initialised before playback
        // starts.
        if (graphicsView != null) {
            panel.setScrollingView(graphicsView);
            graphicsView.attachScrollViews(panel, scrollView, playPauseButton);
            graphicsView.initEngine();
            graphicsView.startPlayback();
        }

        graphicsView.setOnSelectPitchListener(this);
        pitchChangeView = v.findViewById(R.id.cv_select_pitchchage);
        pitchChangeView.setOnPitchChangeListener(this);

        rhythmList = v.findViewById(R.id.lst_rhythms);
        rhythmList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rhythmAdapter = new ArrayHListAdapter(activity, new RhythmListBinder(activity), this);
        rhythmList.setAdapter(rhythmAdapter);

        graphicsView.setOnSelectChordListener(this);
        chordView = v.findViewById(R.id.cv_select_chord);
        chordView.setOnSelectChordListener(this);
    }

    public void setRecordedInfo(Song info) {
        recordedInfo = info;
    }

    @Override
    public void onPitchSelected(int step) {
        // A step of -1 or below means no note is selected. Visibility is checked first so that
        // show or hide runs only on a change.
        if (step > -1) {
            if (!pitchChangeView.getVisible()) pitchChangeView.show();
        } else {
            if (pitchChangeView.getVisible()) pitchChangeView.hide();
        }
    }

    @Override
    public void onPitchModeChanged(int mode) {
        // Modes 1 and 2 call stepUp and stepDown, 3 resets the pitch, and 6 and 7 call
        // scaleNoteLengthNow with true and false; any other mode is ignored.
        if (mode == 1) {
            graphicsView.stepUp();
        } else if (mode == 2) {
            graphicsView.stepDown();
        } else if (mode == 3) {
            graphicsView.resetPitchNow();
        } else if (mode == 6) {
            graphicsView.scaleNoteLengthNow(true);
        } else if (mode == 7) {
            graphicsView.scaleNoteLengthNow(false);
        }
    }

    @Override
    public void onChordSymbolSelected(int chordOffset) {
        // Uses the same pattern as onPitchSelected for the chord panel: show on an offset of 0 or
        // more, hide on -1 or below.
        if (chordOffset > -1) {
            if (!chordView.getVisible()) {
                chordView.show();
            }
        } else {
            if (chordView.getVisible()) {
                chordView.hide();
            }
        }
    }

    @Override
    public void onChordSelected(int chordOffset) {
        graphicsView.setChordSymbol(chordOffset);
    }

    // The signature is encoded as numerator * 100 + denominator
    public void loadRhythms(int signature) {
        // Fallback folder for any code not listed below. Several codes share a folder: 308 and 604
        // both load "3_4", and 1208 loads "6_8".
        String fileRhythmPath = "4_4";

        switch (signature) {
            case 204:
                fileRhythmPath = "2_4";
                break;
            case 404:
                fileRhythmPath = "4_4";
                break;
            case 304:
                fileRhythmPath = "3_4";
                break;
            case 308:
                fileRhythmPath = "3_4";
                break;
            case 604:
                fileRhythmPath = "3_4";
                break;
            case 608:
                fileRhythmPath = "6_8";
                break;
            case 908:
                fileRhythmPath = "9_8";
                break;
            case 1208:
                fileRhythmPath = "6_8";
                break;
            default:
                break;
        }

        // With no rhythms path the current list is left unchanged. Otherwise the list is cleared
        // and rebuilt from the folder; for example, code 608 lists the "6_8" subfolder.
        if (!HummingGoApplication.getRhythmsPath().isEmpty()) {
            File[] files = (new File(HummingGoApplication.getRhythmsPath() + "/" + fileRhythmPath)).listFiles();
            rhythmAdapter.clear();
            for (File file : files) {
                // Only plain files whose text after the last dot is "msf" become rhythms, named
                // without that extension. "Waltz.msf" gives the name "Waltz", and "a.b.msf" gives
                // "a.b".
                if (!file.isDirectory() && file.getName().contains(".")) {
                    String absolutePath = file.getAbsolutePath();
                    String name = file.getName();
                    int dotIndex = name.lastIndexOf(".");
                    String extension = name.substring(dotIndex + 1);
                    String realName = name.substring(0, dotIndex);
                    if ("msf".equals(extension)) {
                        Rhythm rhythm = new Rhythm(realName, absolutePath);
                        rhythmAdapter.add(rhythm);
                    }
                }
            }
            rhythmAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A recording gets a new name from the unknown-title string and a fresh path, takes its
     * metadata from the recording and the engine's first staff, then has its audio parsed. An
     * existing path instead takes all metadata back from the file loaded into the editor. Either
     * way, the folder for the path is created and the rhythm list is loaded for the time
     * signature.
     */
    public void initScore() {
        scoreInfo = new RecordFiles();

        if (recordedInfo != null) {
            scoreInfo.name = RecordFiles.findRecordName(getResources().getString(R.string.unknown_title));
            scoreInfo.path = RecordFiles.newRecordPath(scoreInfo.name);
            scoreInfo.composer = "";
            scoreInfo.lyricist = "";
            scoreInfo.arranger = "";
            scoreInfo.clef = graphicsView.getEngine().getEditor().getStaffClef(0);
            // The first staff's key offset is shifted up by 7, so an offset of -7 is stored as 0
            // and an offset of 2 as 9.
            scoreInfo.keyLevel = graphicsView.getEngine().getEditor().getStaffKeyOffset(0) + 7;
            scoreInfo.meter = recordedInfo.getTempoKey();
            scoreInfo.tempo = recordedInfo.getTempo();
            // timeSign holds the time signature code, in the same form loadRhythms takes and
            // loadRecording splits back.
            scoreInfo.timeSign = recordedInfo.getTimeSign();
            graphicsView.setFileInfo(scoreInfo);
            graphicsView.getEngine().getEditor().setFullLayout(true);
            loadRecording(recordedInfo.getRecordedFilePath(), recordedInfo.getTempoKey(), recordedInfo.getTempo());
        } else if (!pendingFilePath.isEmpty()) {
            scoreInfo.path = pendingFilePath;
            // saveScore inserts into the database only when isNew is true, so reopening a file
            // adds no second row.
            scoreInfo.isNew = false;
            graphicsView.setFileInfo(scoreInfo.path);
            graphicsView.getEngine().getEditor().setFullLayout(true);
            scoreInfo.name = graphicsView.getEngine().getEditor().getTitle();
            scoreInfo.composer = graphicsView.getEngine().getEditor().getComposer();
            scoreInfo.lyricist = graphicsView.getEngine().getEditor().getLyricist();
            scoreInfo.arranger = graphicsView.getEngine().getEditor().getArranger();
            scoreInfo.clef = graphicsView.getEngine().getEditor().getStaffClef(0);
            scoreInfo.keyLevel = graphicsView.getEngine().getEditor().getStaffKeyOffset(0) + 7;
            scoreInfo.meter = graphicsView.getEngine().getEditor().getMeter();
            scoreInfo.tempo = graphicsView.getEngine().getEditor().getTempo();
            // Packs the first staff's time signature as numerator times 100 plus denominator, so 6
            // over 8 becomes 608.
            scoreInfo.timeSign = 100 * graphicsView.getEngine().getEditor().getStaffTimeNumerator(0) + graphicsView.getEngine().getEditor().getStaffTimeDenominator(0);
            // A file with an empty title falls back to the base name of its path.
            if (scoreInfo.name.isEmpty()) {
                scoreInfo.name = RecordFiles.getBaseName(scoreInfo.path);
            }
        }
        scoreFilePath = scoreInfo.path;
        RecordFiles.createFolder(scoreFilePath);
        loadRhythms(scoreInfo.timeSign);
    }

    public void togglePlayback() {
        // A ToggleButton flips its checked state before the click reaches onClick, so checked
        // means start playing. The pitch panel is hidden first.
        if (playPauseButton.isChecked()) {
            if (pitchChangeView.getVisible()) pitchChangeView.hide();
            graphicsView.getEngine().getEditor().startPlayback(-1);
            graphicsView.reloadState(false);
        } else {
            // Stopping silences the editor, sets edit mode 2 and redraws the view.
            graphicsView.getEngine().getEditor().silence();
            graphicsView.getEngine().getEditor().setEditMode(2);
            graphicsView.refresh(false);
        }
    }

    private void loadRecording(String recordFilePath, int chunks, int duration) {
        // A take made without a microphone has no path.
        if (recordFilePath == null) return;
        // A missing or zero-length recording is skipped, which leaves the score without parsed
        // notes.
        File file = new File(recordFilePath);
        if (file.exists()) {
            if (file.length() == 0) return;
        } else {
            return;
        }

        // chunks is the recording's tempo key. Four times the duration is divided by its last
        // three digits, and a key from 1000 to 1999 scales the result by 3/2. For example,
        // duration 120 with key 1004 gives 120*4/4 = 120, then 180. Integer division truncates, so
        // duration 100 with key 3 gives 133.
        int tempo = duration * 4 / (chunks % 1000);
        if (chunks / 1000 == 1) tempo = tempo * 3 / 2;
        // The packed time signature is split back apart, so 608 passes numerator 6 and denominator
        // 8.
        graphicsView.startParser(
                recordFilePath, tempo,
                scoreInfo.timeSign / 100,
                scoreInfo.timeSign % 100,
                RecordFiles.recordCount
        );
        ProgressHelper.showProgress(activity);
        // Set before the timer starts, so the first tick, which runs at once, does not see a stale
        // false value.
        SelectionState.parsing = true;
        // Poll until the parser clears the parsing flag
        Timer timer = new Timer();
        // Checks the flag every 500 ms, starting immediately, on the Timer's own thread. Once
        // parsing is false, the timer cancels itself and the progress display, parser and auto
        // play are shut down.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!SelectionState.parsing) {
                    timer.cancel();
                    ProgressHelper.hideProgress();
                    graphicsView.cancelParser();
                    graphicsView.disableAutoPlay();
                }
            }
        }, 0, 500);
    }

    @Override
    public void onItemClicked(int index) {
        // Rhythm clicks are ignored while the editor reports stopped, when the list is empty, or
        // when the index has no item.
        if (graphicsView.getEngine().getEditor().isStopped())
            return;
        if (rhythmAdapter.getItemCount() == 0)
            return;
        Rhythm item = (Rhythm)rhythmAdapter.getItem(index);
        if (item == null) {
            return;
        }
        // Clears every selection first, so exactly one rhythm ends up marked.
        for (int i = 0; i < rhythmAdapter.getItemCount(); i++) {
            ((Rhythm) rhythmAdapter.getItem(i)).setSelected(false);
        }
        item.setSelected(true);
        if (!graphicsView.getEngine().getEditor().isStopped()) {
            // Generation runs as a task against the editor with the chosen rhythm file, and the
            // graphics view is redrawn only in the task's done callback.
            new GenerateTask(activity, graphicsView.getEngine().getEditor(), item.getRhythmPath(),
                    new GenerateTask.GenerateCallback() {
                @Override
                public void onDone() {
                    graphicsView.invalidate();
                }
            }).execute();
        }
        // Refreshes the list so the new selection marking shows.
        rhythmAdapter.notifyDataSetChanged();
    }

    public void setPendingFilePath(String filePath) {
        pendingFilePath = filePath;
    }

    public void saveScore(String scoreText) {
        // Called from onDestroyView with the encoded score, so the path set in initScore must be
        // usable by then.
        RecordFiles.writeText(scoreInfo.path, scoreText);
        RecordFiles.scanFile(activity, scoreInfo.path);
        RecordFiles.deleteEmptyFiles(scoreInfo.path);
        // The text write and media scan always run. The database row is added only for a non-empty
        // score text on a new score.
        if (!scoreText.isEmpty() && scoreInfo.isNew) {
            HummingGoApplication.getInstance().getScoreDatabase().insertScore(
                    scoreInfo.path, scoreInfo.name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_pause:
                togglePlayback();
                break;
            case R.id.btn_share:
                // The "isMidiMessage" flag is stored before the MIDI export and the chooser run.
                PreferenceUtils.setBoolean(activity, "isMidiMessage", true);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                String songPath = graphicsView.getEngine().getEditor().exportMidi();
                File musicFile = new File(songPath);
                sharingIntent.setType("audio/*");
                Uri uriShare = Uri.EMPTY;
                // From API 24 (N) on, a content URI from the FileProvider authority is shared;
                // older versions share the plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uriShare = FileProvider.getUriForFile(activity, "com.ixravel.humminggo.provider", musicFile);
                } else {
                    uriShare = Uri.fromFile(musicFile);
                }
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uriShare);
                startActivity(Intent.createChooser(sharingIntent, "Share..."));

                break;
            case R.id.btn_instrument:
                CASDialog_Instrument dialog = new CASDialog_Instrument(activity, graphicsView.getEngine().getEditor());
                dialog.setListener(new CASDialog_Instrument.BtnFinishClickListener() {
                    @Override
                    public void BtnFinishClick(int instrument) {
                        // The dialog's index picks the program number from the InstrValueList
                        // array, so it must lie within that array. Both the index and the program
                        // are passed to the editor.
                        int program = getResources().getIntArray(R.array.InstrValueList)[instrument];
                        graphicsView.getEngine().getEditor().setInstrument(instrument, program);
                        graphicsView.refresh(false);
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workscore, null);

        // Must be set before bindViews, which passes it to the layout manager and the rhythm
        // adapter.
        activity = (MainActivity) getActivity();

        bindViews(view);
        initScore();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (graphicsView != null) {
            // The score text is taken before the audio track is released, the editor reset and the
            // engine exited. It is saved only after this teardown, and only when the graphics view
            // exists.
            String scoreText = graphicsView.getEngine().getEditor().encodeScore();
            graphicsView.getEngine().getEditor().releaseAudioTrack();
            graphicsView.getEngine().getEditor().resetAll();
            graphicsView.exitEngine();
            graphicsView.stopTimers();
            saveScore(scoreText);
        }

        super.onDestroyView();
    }
}
