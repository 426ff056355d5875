/*
 * Hosts an editable score view that draws a ChordView engine into an offscreen bitmap, turns
 * touches into selection and control-panel updates, and renders playback audio. Two timers started
 * by attachScrollViews drive it. A 50 ms tick runs updateHandler, which loads notes queued by
 * ReceiveParserData, follows the playhead and recomputes the per-control enable flags. A 100 ms
 * tick runs actionHandler for pending redo, undo or cancel. The shared SelectionState field links
 * the pieces: getStateFromSelObj fills it from the score, buildControlState encodes the selected
 * chord into an int list for ControlStateListener, and getStateFromControls decodes that list
 * back. Edits to a chord re-encode and reparse the whole score, and startPlayback streams rendered
 * 50 ms blocks to an AudioTrack from its own thread.
 */
package com.ixravel.humminggo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import app.chart.BranchNode;
import app.chart.ChartPainter;
import app.chart.ChordName;
import app.chart.ChordTokenizer;
import app.chart.ChordView;
import app.chart.Labels;
import app.chart.SelectionState;
import app.chart.Node;
import app.chart.Part;
import app.chart.ScoreEditor;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.NativeInterface;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.util.RecordFiles;
import com.ixravel.humminggo.util.TypeIds;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The gesture listener interfaces let the GestureDetector built in each constructor route double
 * taps here. ScoreEditor.Listener is registered in attachScrollViews, so the editor can call
 * onText.
 */
public class CASGraphicsView extends View implements ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScoreEditor.Listener
{

    /**
     * Parser results arrive here as parallel note and duration arrays, and null notes are ignored.
     * The arrays go to instance, the view most recently set up by initView, and are only queued
     * there. The next 50 ms update tick loads them into the editor.
     */
    public static void ReceiveParserData(int[] notes, int[] durations)
    {
        if (notes == null)
        {
            return;
        }

        instance.setPendingNotes(notes, durations);
    }

    private ScrollView scrollView = null;
    private Activity activity = null;
    /**
     * Receives the cursor key of a touched chord, or -1 when the touch lands on other content.
     * onTouchEvent calls it without a null check, so it must be set before touches arrive.
     */
    PitchSelectListener pitchListener;

    /**
     * Score model and renderer, created in initView. Almost every method here reaches the editor
     * through engine.getEditor().
     */
    private ChordView engine = null;
    /**
     * The part of this view that is visible on screen, read in onMeasure. refresh clears the
     * engine's redraw flag only once this rect has a width.
     */
    private Rect visibleRect = new Rect();
    /**
     * The scroll view's visible window in content coordinates, taken in onDraw. Its size sets the
     * bitmap size, and its top is where the frame is drawn.
     */
    private Rect drawingRect = new Rect();
    /**
     * Offscreen frame that the engine draws into. onDraw recycles it and sets it to null after
     * each draw.
     */
    private Bitmap bitmap = null;

    /**
     * initView sets this, so it refers to the last constructed view. ReceiveParserData depends on
     * it.
     */
    public static CASGraphicsView instance;

    /**
     * Latest touch copy, replayed to the engine by touchRunnable.
     */
    private MotionEvent lastEvent;

    private boolean touchPending;

    /**
     * Selection and control values shared by the touch path, the update tick and the control-list
     * decoders. It is reset on each touch-down and after undo, redo or cancel.
     */
    public SelectionState state = new SelectionState();


    /**
     * The update tick sets these playhead-follow positions while the full layout is stopped.
     */
    private int scrollTargetY = 0;

    private int scrollY = 0;
    private int scrollX = 0;

    /**
     * Holds one enable flag per control id, indexed by TypeIds constants. Every update tick
     * rebuilds the flags and passes them to ControlStateListener.
     */
    private boolean[] controlStates = new boolean[TypeIds.count];

    private ToggleButton toggleButton = null;

    /**
     * Starts true, so update ticks are posted even when the toggle is unchecked. disableAutoPlay
     * clears it, and so does the idle branch of the update tick once parsing has ended.
     */
    private boolean playbackActive = true;


    /**
     * onMeasure multiplies the measured size by this scale, and onDoubleTap switches it between 1
     * and 1.5.
     */
    private float zoom = 1.0f;
    private float pinchZoom = 1.0f;
    private float maxZoom = 3.0F;
    /**
     * onDoubleTap sets this flag and onDraw consumes it. onDraw scrolls to scrollToX and scrollToY
     * after drawing the frame.
     */
    private boolean scrollPending = false;
    HorizontalScrollView horizontalScroll = null;
    private int scrollToX = 0;
    private boolean zoomed = false;
    private int scrollToY = 0;
    /**
     * Bound to the looper of the thread that builds the view, and used only to delay
     * touchRunnable.
     */
    final Handler handler = new Handler();
    /**
     * Runs one second after a touch-down. It marks the engine dirty, feeds it the copied lastEvent
     * again, and then sets touchPending.
     */
    Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            engine.markDirty();
            engine.onTouch(lastEvent);
            touchPending = true;

        }
    };
    /**
     * The update tick subtracts touchStartTime from the current time and sends the held duration
     * together with sequenceIndex.
     */
    private long touchStartTime = 0;
    private long elapsedTime = 0;
    /**
     * Starts at -1, so the held-duration branch of the update tick stays off until this is above
     * 0.
     */
    private int sequenceIndex = -1;

    /**
     * Starts the two tick timers, stores the scroll containers used for auto-scroll and double-tap
     * scrolling, and registers this view as the editor's listener. Until this runs, toggleButton,
     * scrollView and horizontalScroll are null and no ticks are posted. Each call creates two new
     * timers.
     */
    public void attachScrollViews(ScrollView scrollView, HorizontalScrollView hscroll, ToggleButton toggleButton)
    {
        this.toggleButton = toggleButton;

        playTimer = new Timer();

        playTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // A message is obtained on every tick but sent only when the toggle is checked or
                // playbackActive holds. When both are false, the update pass stops running.
                Message msg = Message.obtain(updateHandler, 1);

                if (CASGraphicsView.this.toggleButton.isChecked() || CASGraphicsView.this.playbackActive)
                {
                    updateHandler.sendMessage(msg);
                }
            }
        };

        refreshTimer = new Timer();
        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Posted unconditionally; actionHandler decides whether anything is pending.
                Message msg = Message.obtain(actionHandler, 2);

                actionHandler.sendMessage(msg);
            }
        };

        // Both timers start after 100 ms and then repeat every 50 ms for updates and every 100 ms
        // for actions. TimerTask runs on a timer thread, so each task only posts a Message, and
        // the work happens in the Handlers on the view's thread.
        this.playTimer.schedule(playTask, 100, 50);
        this.refreshTimer.schedule(refreshTask, 100, 100);

        this.scrollView = scrollView;
        this.scrollView.setFadingEdgeLength(0);

        this.horizontalScroll = hscroll;
        this.horizontalScroll.setFadingEdgeLength(0);

        // ReceiveParserData returns at once for null, so nothing is queued by this call.
        ReceiveParserData(null, null);

        this.engine.getEditor().setListener(this);
    }

    /**
     * pendingNotes and pendingDurations hold the cleaned parser result, and pendingUpdate tells
     * the next update tick to load them.
     */
    private int[] pendingNotes = null;
    private int[] pendingDurations = null;
    private boolean pendingUpdate = false;
    private Timer playTimer = null;
    private TimerTask playTask = null;
    private Timer refreshTimer = null;
    private TimerTask refreshTask = null;
    /**
     * actionHandler consumes these requests with priority redo, then undo, then cancel.
     * updateHandler clears each one when the editor reports that the action cannot be done.
     */
    private boolean redoPending = false;
    private boolean undoPending = false;
    private boolean cancelPending = false;
    /**
     * Runs at most one pending action per 100 ms tick and refreshes only when an action ran. The
     * flag is not cleared here, so the same action repeats on later ticks until updateHandler
     * clears it because canRedo, canUndo or hasValidCursor has turned false.
     */
    private Handler actionHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (redoPending)
            {
                redo();
            }
            else if (undoPending)
            {
                undo();
            }
            else if (cancelPending)
            {
                cancelEdit();
            }
            else
            {
                return;
            }

            refresh(false);
        }
    };

    /**
     * Per-tick pass in two stages. First, a priority chain picks one job: loading pending notes,
     * following the playhead, redrawing, or sending the held duration. Then refresh runs and the
     * control flags are recomputed. Pending actions whose condition no longer holds are cleared,
     * and the flags are sent to the listener.
     */
    private Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // With no editor, the tick does nothing at all, not even a refresh.
            if (engine.getEditor() == null)
            {
                return;
            }

            boolean hasCursor = false;
            boolean canRedo = false;
            boolean canUndo = false;
            // Queued notes take priority over the other jobs of this tick.
            if (pendingUpdate)
            {
                // A result that comes before the first tick finds the empty score still in the
                // full layout's mode 0; like every tick, put an empty score in edit mode 2 first.
                if (!engine.getEditor().hasMoreAfterCursor())
                {
                    engine.getEditor().setEditMode(2);
                }
                // The queued notes are added to the editor with the octave from
                // RecordFiles.deriveOctave. The arrays stay in the fields until the next
                // setPendingNotes replaces them.
                getEngine().getEditor().addNotes(pendingNotes, pendingDurations, RecordFiles.deriveOctave, true);
                // Clearing parsing lets a later idle tick clear playbackActive once the
                // engine has content. That stops the ticks unless the toggle is checked.
                SelectionState.parsing = false;
                pendingUpdate = false;
            }
            else if (engine.getEditor().isFullLayout())
            {
                // Auto-scroll happens only while the engine is stopped in the full layout.
                if (engine.isStopped())
                {
                    Rect rect = engine.getEditor().getPlayheadRect();
                    scrollTargetY = rect.bottom;

                    // The playhead's bottom is scaled by the painter, and the view scrolls so that
                    // point sits 360 px below the window top. For example, a scaled bottom of 1000
                    // scrolls to 640. The horizontal scroll goes to the rect's unscaled left edge.
                    int scrollVal = engine.getPainter().scaleLength(scrollTargetY);
                    scrollY = scrollVal - 360;
                    scrollX = rect.left;
                    scrollView.smoothScrollTo(0, scrollY);
                    horizontalScroll.smoothScrollTo(scrollX, 0);
                }
            }
            else if (engine.isStopped() || engine.isRedrawPending())
            {
                // The redraw is posted instead of drawn here, so onDraw picks it up on the next
                // frame.
                postInvalidate();
            }
            else if (sequenceIndex > 0 && !state.rest)
            {
                // Example: a touch that started 750 ms ago sends 750 with sequenceIndex.
                long current = System.currentTimeMillis();
                long elapsed = current - touchStartTime;
                elapsedTime = elapsed;

                engine.setPendingNote(sequenceIndex, (int) elapsedTime);
                postInvalidate();
            }

            // Runs on every tick that has an editor, whichever job the chain picked.
            refresh(false);

            // A stopped editor checks the toggle and disables every control. canRedo,
            // canUndo and hasCursor stay false, so all the pending flags below are cleared.
            if (engine.getEditor().isStopped())
            {
                toggleButton.setChecked(true);
                notifyPianoEnabled(false);
                int i;
                for (i = 0; i < controlStates.length; i++)
                {
                    controlStates[i] = false;
                }
            }
            else
            {
                toggleButton.setChecked(false);

                notifyPianoEnabled(true);

                canRedo = engine.getEditor().canRedo();
                canUndo = engine.getEditor().canUndo();
                hasCursor = engine.getEditor().hasValidCursor();

                engine.getEditor().isSelectionEmpty();

                BranchNode sel = engine.getEditor().getSelectedChord();

                if (sel != null && !sel.startsUnset())
                {
                    sel.getCursor();
                    sel.countItems();
                }

                // Play state 4 or 5 enables only the matching level node control. This check comes
                // before state.level, so the play state wins over the selection.
                if (engine.getPlayState() == 4)
                {
                    int i;
                    for (i = 0; i < controlStates.length; i++)
                    {
                        controlStates[i] = false;
                    }

                    controlStates[TypeIds.level4Node] = true;
                }
                else if (engine.getPlayState() == 5)
                {
                    int i;
                    for (i = 0; i < controlStates.length; i++)
                    {
                        controlStates[i] = false;
                    }

                    controlStates[TypeIds.level5Node] = true;
                }
                else if (state.level == 4)
                {
                    int i;
                    for (i = 0; i < controlStates.length; i++)
                    {
                        controlStates[i] = false;
                    }

                    controlStates[TypeIds.level4Node] = true;
                }
                else if (state.level == 5)
                {
                    int i;
                    for (i = 0; i < controlStates.length; i++)
                    {
                        controlStates[i] = false;
                    }

                    controlStates[TypeIds.level5Node] = true;
                }
                else if (state.level == 10)
                {
                    int i;
                    for (i = 0; i < controlStates.length; i++)
                    {
                        controlStates[i] = true;
                    }

                    BranchNode chord = engine.getEditor().getSelectedChord();
                    if (chord != null)
                    {
                        // A first-item pitch below 0 is a rest, the same test that
                        // getStateFromSelObj uses for state.rest.
                        boolean noKey = !(chord.getFirstItem().getPitch() >= 0);
                        boolean hasName = chord.hasKind();
                        if (noKey)
                        {
                            controlStates[TypeIds.marksStart] = false;

                        }

                        if (!hasName)
                        {
                            controlStates[TypeIds.chordKind] = false;
                        }

                        // Same packing as buildControlState: width % 1000 is the note value. Above
                        // 32 it disables twoDots, and above 64 it also disables oneDot.
                        int beatDiv = chord.getItemWidth() % 1000;

                        if (beatDiv >= 0)
                        {
                            if (beatDiv > 32)
                            {
                                controlStates[TypeIds.twoDots] = false;

                            }

                            if (beatDiv > 64)
                            {
                                controlStates[TypeIds.oneDot] = false;

                            }
                        }
                    }
                }

                else
                {
                    // For any other level, every control is on except marks and chordKind. The
                    // decoded control list below may turn those two back on.
                    int i;
                    for (i = 0; i < controlStates.length; i++)
                    {
                        controlStates[i] = true;
                    }

                    controlStates[TypeIds.marksStart] = false;
                    controlStates[TypeIds.chordKind] = false;
                    // Decodes the listener's list into state and overwrites noteValue, dots,
                    // marks, rest and keyShift.
                    getStateFromControls();
                    // Once the engine reports a redraw and no parse is running, playbackActive is
                    // cleared, so ticks continue only while the toggle is checked.
                    if (engine.isRedrawNeeded())
                    {
                        if (!SelectionState.parsing)
                        {
                            playbackActive = false;
                        }
                    }

                    // Here noteValue and rest come from getStateFromControls above, not from the
                    // selection.
                    if (state.noteValue >= 0 && !state.rest)
                    {
                        controlStates[TypeIds.marksStart] = true;

                        // chordKind is offered only for note values above 1. Example: noteValue
                        // 128 turns on marks and chordKind but turns off both dot controls, while
                        // noteValue 1 turns on only marks.
                        if (state.noteValue > 1)
                        {
                            controlStates[TypeIds.chordKind] = true;

                        }

                        if (state.noteValue > 32)
                        {
                            controlStates[TypeIds.twoDots] = false;

                        }

                        if (state.noteValue > 64)
                        {
                            controlStates[TypeIds.oneDot] = false;
                        }
                    }
                }
            }

            // These clears make pending requests expire: a request whose condition is false at
            // this tick never reaches actionHandler.
            if (!canRedo)
            {
                clearRedoPending();
            }

            if (!canUndo)
            {
                clearUndoPending();
            }

            if (!hasCursor)
            {
                clearCancelPending();
            }

            // The toggle is usable only while content follows the cursor. With nothing after the
            // cursor, every tick forces the editor into edit mode 2.
            toggleButton.setEnabled(engine.getEditor().hasMoreAfterCursor());

            if (!engine.getEditor().hasMoreAfterCursor())
            {
                engine.getEditor().setEditMode(2);
            }

            // Sent on every tick, even when nothing changed, and the same array instance is passed
            // each time.
            notifyControlStates(controlStates);

        }
    };

    /**
     * Shared by all three constructors. It creates the engine, publishes this view as instance,
     * installs the long-click handler, and turns on every control until the first tick recomputes
     * them. The context is cast to Activity for the dialog in onText, so the view must live in an
     * Activity.
     */
    private void initView()
    {
        visibleRect.setEmpty();

        engine = new ChordView();

        instance = this;

        // The long click only reports whether playback is allowed for the current state, and it
        // always consumes the click.
        this.setOnLongClickListener(
                new OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // The playback control is enabled only for a pitched chord (level 10, rest
                        // false) while engine.canUndo() is false.
                        boolean enabled = state.level == 10 && !state.rest && !engine.canUndo();

                        notifyPlaybackChange(enabled);

                        return true;
                    }
                }

        );

        int i;
        for (i = 0; i < controlStates.length; i++)
        {
            controlStates[i] = true;
        }

        activity = (Activity) this.getContext();

    }

    /**
     * Fills state from the first selected node, or from the hover target when nothing is selected.
     * With neither, state is left unchanged. Only id 10 fills more than the level: a pitch below 0
     * sets rest, and the width is split into note value and tuplet.
     */
    public void getStateFromSelObj()
    {
        Node sel = engine.getEditor().getFirstSelected();

        if (sel == null)
        {
            sel = engine.getEditor().getHoverTarget();
        }

        if (sel == null)
        {
            return;
        }
        else
        {

            // Ids 4 and 5 set only the level, and any other id is copied into level as it is.
            switch (sel.getId())
            {
                case 4:
                    state.level = 4;
                    break;
                case 5:
                    state.level = 5;
                    break;
                case 10:
                    state.level = 10;
                    BranchNode chord = (BranchNode) sel;
                    state.rest = !(chord.getFirstItem().getPitch() >= 0);
                    // Width packs dots in the thousands and the note value below them. Example:
                    // width 2016 gives noteValue 16 and dots 2.
                    state.noteValue = chord.getItemWidth() % 1000;
                    state.dots = chord.getItemWidth() / 1000;
                    state.marks = chord.marks;
                    state.hasKind = chord.hasKind();
                    break;
                default:
                    state.level = sel.getId();
                    break;
            }

        }
    }

    /**
     * Presets every slot to -1 so callers can treat unused entries as empty, then lets the
     * listener fill the list. The return value is the number of leading entries filled. With no
     * listener it is 0, so getStateFromControls sees an empty list and setControlKey writes its
     * marker into slot 0.
     */
    public int fillNoteBuffer(int[] data)
    {
        int i;
        for (i = 0; i < data.length; i++)
        {
            data[i] = -1;
        }

        if (controlListener != null)
        {
            return controlListener.fillNoteState(data);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Expects the first selected node to be a bar's chord symbol (Labels). With no selection it only redraws.
     */
    public void setChordSymbol(int id)
    {
        // A selection of another node type throws ClassCastException on this cast, while a null
        // selection only skips to the redraw.
        Labels symbol = (Labels) engine.getEditor().getFirstSelected();

        if (symbol != null)
        {
            symbol.setChordIndex(id);
            // The symbol is rebuilt after its index changes and before the invalidate redraws it.
            symbol.build();
        }

        invalidate();
    }

    /**
     * The editor calls this as its listener. It shows a dialog prefilled with text, and on a
     * result it stores the entry as the score title, redraws the score with the painter passed in,
     * and refreshes. Without a result nothing changes.
     */
    @Override
    public void onText(String text, final ChartPainter painter)
    {
        InputDialog dlg = new InputDialog(activity, 0, "No", "Yes", text, R.layout.dlg_titlescore);
        dlg.setResultListener(new InputDialog.ResultListener()
        {
            @Override
            public void onResult(Editable result)
            {
                getEngine().getEditor().title = result.toString();

                getEngine().getEditor().drawScore(painter);

                refresh(false);
            }
        });
        dlg.show();
    }

    /**
     * stepUp, stepDown, resetPitchNow and scaleNoteLengthNow each run their edit at once on the
     * calling thread.
     */
    public void stepUp()
    {
        shiftUp();
    }

    public void stepDown()
    {
        shiftDown();
    }

    /**
     * Rebuilds the control value list so it holds at most one key-shift marker. The three markers
     * keyShiftOne, keyShiftMinusOne and keyShiftZero are blanked to -1. keyEvent is then written
     * back into the last slot that held it, or, if it was absent, into the slot right after the
     * listener's count. Example: [a, keyShiftOne, b] with keyEvent keyShiftMinusOne becomes
     * [a, -1, b, keyShiftMinusOne]. Passing -1 only blanks the markers.
     */
    public void setControlKey(int keyEvent)
    {
        // Sized to hold every control id, so the slot after the listener's count exists as long as
        // the listener fills fewer than TypeIds.count entries.
        int[] values = new int[TypeIds.count];
        int valueCount = fillNoteBuffer(values);
        int keyIndex = -1;

        int i;
        for (i = 0; i < valueCount; i++)
        {
            // keyIndex records the last match before blanking, so a marker equal to keyEvent is
            // blanked and then written back into the same slot.
            if (values[i] == keyEvent)
            {
                keyIndex = i;
            }

            if (values[i] == TypeIds.keyShiftOne)
            {
                values[i] = -1;
            }

            if (values[i] == TypeIds.keyShiftMinusOne)
            {
                values[i] = -1;
            }

            if (values[i] == TypeIds.keyShiftZero)
            {
                values[i] = -1;
            }
        }

        if (keyIndex >= 0)
        {
            valueCount = keyIndex;
        }

        if (keyEvent != -1)
        {
            values[valueCount] = keyEvent;
        }

        notifyNotesChanged(values, false);
    }

    /**
     * Maps the cursor note's accidental -1, 0 or 1 to one of the three shift markers. Any other
     * value gives -1, meaning no marker.
     */
    public int getMidiKeyShiftCurNote()
    {
        // The accidental comes from the engine's cursor note, not from the selected chord.
        int accidental = engine.getCurrentNoteAccidental();
        int note = -1;

        switch (accidental)
        {
            case -1:
                note = TypeIds.keyShiftMinusOne;
                break;
            case 0:
                note = TypeIds.keyShiftZero;
                break;
            case 1:
                note = TypeIds.keyShiftOne;
                break;
        }

        return note;
    }

    public void resetPitchNow()
    {
        resetPitch();
    }

    public void scaleNoteLengthNow(boolean shorten)
    {
        scaleNoteLength(shorten);
    }

    /**
     * Works on the chord that findFirstAtStart returns for the selection in the first staff, not
     * on the selection itself. When that chord's cursor value is a positive key, its pitch is set
     * to -10 and all its values are removed. The score is then encoded, reparsed and reloaded so
     * the layout picks up the change. With no selection, a hover target with id 16 gets
     * applyVersionChange(1) and a forced refresh.
     */
    public void resetPitch()
    {
        BranchNode selected = engine.getEditor().getSelectedChord();
        Part staves = engine.getEditor().getStaves();

        if (selected != null)
        {
            // Null when no chord matches, and then nothing changes and no refresh runs.
            BranchNode next = staves.getItem(0).findFirstAtStart(selected);
            if (next != null)
            {
                int[] values = next.getValues();
                int cursor = next.getCursor();

                int key;
                // A cursor outside values, including -1, gives key -1, so the edit is skipped but
                // the key marker is still resent.
                if (cursor >= 0 && cursor < values.length)
                {
                    key = values[cursor];
                }
                else
                {
                    key = -1;
                }

                if (key > 0)
                {
                    next.getFirstItem().setPitch(-10);

                    // Values are removed from the end so the lower indices stay valid during
                    // removal.
                    for (int i = next.getValueCount() - 1; i >= 0; --i)
                    {
                        next.removeValueAt(i);
                    }

                    // Round trip through text: the encoded score is parsed into a fresh tokenizer,
                    // loaded back, and laid out from measure 0. A failed parse leaves the edited
                    // model in place without reloading it.
                    String notationString = engine.getEditor().encodeScore();
                    ChordTokenizer parser = new ChordTokenizer();
                    boolean ok = parser.parse(notationString);

                    if (ok)
                    {
                        engine.getEditor().loadScore(parser);
                        engine.getEditor().layoutMeasures(0, true, true);
                        engine.getEditor().relayout(false);
                    }
                }

                // Resends the control list with the marker for the cursor note's accidental.
                int keyShift = getMidiKeyShiftCurNote();
                setControlKey(keyShift);
                refresh(false);
            }
        }
        else
        {
            Node hover = engine.getEditor().getHoverTarget();
            if (hover != null && hover.getId() == 16)
            {
                engine.getEditor().applyVersionChange(1);
                refresh(true);
            }
        }
    }

    /**
     * Same flow as resetPitch, but transposes the following chord by +1 in the first staff's key
     * and passes key + 1 to playPitch.
     */
    public void shiftUp()
    {
        BranchNode selected = engine.getEditor().getSelectedChord();
        Part staves = engine.getEditor().getStaves();

        if (selected != null)
        {
            BranchNode next = staves.getItem(0).findFirstAtStart(selected);
            if (next != null)
            {
                int[] values = next.getValues();
                int cursor = next.getCursor();

                int key;
                if (cursor >= 0 && cursor < values.length)
                {
                    key = values[cursor];
                }
                else
                {
                    key = -1;
                }

                if (key > 0)
                {
                    // The shift uses the first staff's key offset, and the first item is marked
                    // changed before the new pitch key + 1 is previewed for 100.
                    next.shiftItems(1, staves.getItem(0).getKeyOffset());
                    next.getFirstItem().setChanged(true);


                    // The preview uses the key read before the shift plus one, so for key 60 it
                    // plays 61.
                    engine.getEditor().playPitch(key + 1, 100);
                    String notationString = engine.getEditor().encodeScore();
                    ChordTokenizer parser = new ChordTokenizer();
                    boolean ok = parser.parse(notationString);

                    if (ok)
                    {
                        engine.getEditor().loadScore(parser);
                        engine.getEditor().layoutMeasures(0, true, true);
                        engine.getEditor().relayout(false);
                    }
                }

                int keyShift = getMidiKeyShiftCurNote();
                setControlKey(keyShift);
                refresh(false);
            }
        }
        else
        {
            Node hover = engine.getEditor().getHoverTarget();
            if (hover != null && hover.getId() == 16)
            {
                engine.getEditor().applyVersionChange(1);
                this.refresh(true);
            }
        }

    }

    /**
     * Mirror of shiftUp with -1: it shifts down, previews key - 1, and applies version change -1
     * to a hover target with id 16. It refreshes afterwards without resending the key marker.
     */
    public void shiftDown()
    {
        BranchNode selected = engine.getEditor().getSelectedChord();
        Part staves = engine.getEditor().getStaves();

        if (selected != null)
        {
            BranchNode next = staves.getItem(0).findFirstAtStart(selected);
            if (next != null)
            {
                int[] values = next.getValues();
                int cursor = next.getCursor();

                int key;
                if (cursor >= 0 && cursor < values.length)
                {
                    key = values[cursor];
                }
                else
                {
                    key = -1;
                }

                if (key > 0)
                {
                    // Example: a cursor key of 62 shifts down one step and previews 61.
                    next.shiftItems(-1, staves.getItem(0).getKeyOffset());
                    next.getFirstItem().setChanged(true);


                    engine.getEditor().playPitch(key - 1, 100);
                    String notationString = engine.getEditor().encodeScore();
                    ChordTokenizer parser = new ChordTokenizer();
                    boolean ok = parser.parse(notationString);

                    if (ok)
                    {
                        engine.getEditor().loadScore(parser);
                        engine.getEditor().layoutMeasures(0, true, true);
                        engine.getEditor().relayout(false);
                    }

                }

                this.refresh(false);
            }
        }
        else
        {
            Node hover = engine.getEditor().getHoverTarget();
            if (hover != null && hover.getId() == 16)
            {
                engine.getEditor().applyVersionChange(-1);
                this.refresh(true);
            }
        }
    }

    /**
     * Receives the control panel's data: flag arrays from the update tick, encoded value lists
     * from buildControlState, setControlKey and selectNote, and enable or playback switches.
     * fillNoteState lets the view read the current list back.
     */
    public interface ControlStateListener
    {
        public void onControlStatesChanged(boolean[] states);

        public int fillNoteState(int[] data);

        public void onNotesChanged(int[] data, boolean sendEOF);

        public void setControlEnabled(boolean enabled);

        public void onPlaybackChanged(boolean enabled);
    }

    public void setOnControlStateChangeListener(ControlStateListener l)
    {
        controlListener = l;
    }

    /**
     * Sends a one-item list that holds only the given control id, with the cursor flag off.
     */
    public void selectNote(int i)
    {
        if (controlListener != null)
        {
            controlListener.onNotesChanged(new int[]{i}, false);
        }
    }

    public void notifyControlStates(boolean[] states)
    {
        if (controlListener != null)
        {
            controlListener.onControlStatesChanged(states);
        }
    }

    /**
     * The recording parameters are passed to the native parser unchanged.
     */
    public void startParser(String source, int tempo, int beats, int beatUnit, int recordCount)
    {
        NativeInterface.ParserStart(source, tempo, beats, beatUnit, recordCount);
    }

    public void notifyNotesChanged(int[] data, boolean showCursor)
    {

        if (controlListener != null)
        {
            controlListener.onNotesChanged(data, showCursor);
        }

    }

    /**
     * pendingUpdate is set first. The arrays are replaced only when notes is non-empty and has the
     * same length as durations.
     */
    public void setPendingNotes(int[] notes, int[] durations)
    {
        pendingUpdate = true;
        if (notes.length > 0 && notes.length == durations.length)
        {
            int count = notes.length;
            int skipFirst = 0;
            // A leading 0 is dropped with its duration and every other 0 becomes -1. Example: notes
            // [0, 60, 0, 62] give pendingNotes [60, -1, 62] with the last three durations.
            if (notes[0] == 0)
            {
                --count;
                skipFirst = 1;
            }

            pendingNotes = new int[count];
            pendingDurations = new int[count];
            int source = 0;

            if (skipFirst == 1)
            {
                source = 1;
            }

            // source runs one ahead of i when the leading 0 was skipped, so each kept note stays
            // paired with its own duration.
            for (int i = 0; i < count; ++i)
            {
                int note = notes[source];
                if (note == 0)
                {
                    pendingNotes[i] = -1;
                }
                else
                {
                    pendingNotes[i] = note;
                }

                pendingDurations[i] = durations[source];
                ++source;
            }
        }

    }

    public void cancelParser()
    {
        NativeInterface.ParserCancel();
    }

    /**
     * The measured size is the larger of the visible area and the engine's content extent,
     * multiplied by zoom. Example: a visible 720x1200 with engine values 900 and 1000 at zoom 1.5
     * measures 900x1200 scaled to 1350x1800.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        getLocalVisibleRect(visibleRect);

        if (visibleRect.height() > 0)
        {
            int width = Math.max(visibleRect.width(), engine.getRowY(visibleRect.height()));
            int height = Math.max(visibleRect.height(), engine.getColumnX(visibleRect.width()));
            this.setMeasuredDimension((int) ((float) width * zoom), (int) ((float) height * zoom));
        }
        else
        {
            // Before the view has a visible height, a fixed 2048x2048 is used so there is room to
            // scroll once it is visible.
            this.setMeasuredDimension(2048, 2048);
        }
    }

    /**
     * Requests a new layout only after onDraw has filled drawingRect, so onMeasure can pick up
     * zoom or content changes. When the engine has a pending redraw and the view has a visible
     * width, the editor's cursor and view rects are computed and the flag is cleared. invalidate
     * always runs last.
     */
    public void refresh(boolean force)
    {
        if (drawingRect.height() > 0)
        {
            requestLayout();
        }

        if (engine.isRedrawPending() && visibleRect.width() > 0)
        {
            ScoreEditor editor = engine.getEditor();

            if (editor != null)
            {
                editor.getCursorRect();

                editor.getViewRect();
            }

            engine.clearRedrawNeeded();
        }

        invalidate();
    }

    /**
     * Scaling returns false or does nothing, so pinch gestures change neither zoom nor scroll.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }

    /**
     * These callbacks report their events as not consumed, and onTouchEvent ignores the detector's
     * result anyway.
     */
    @Override
    public boolean onDown(MotionEvent event)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    /**
     * Switches between zoom 1 and 1.5. Zooming in also queues a scroll for onDraw. Example: a tap
     * at (400, 600) gives targets 1.5×400−360 = 240 and 1.5×600−429 = 471. Zooming out queues no
     * scroll, and the new zoom takes effect when a later refresh requests layout and onMeasure
     * runs.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        boolean isZoomed = zoomed;

        if (isZoomed)
        {
            zoomed = false;
            zoom = 1;
            return true;
        }
        else
        {
            zoomed = true;
            zoom = 1.5f;
            scrollPending = true;
            // center the tapped point in the enlarged view
            scrollToX = (int) (event.getX() * 1.5) - 360;
            scrollToY = (int) (event.getY() * 1.5) - 429;
            return true;
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event)
    {
        // On the second tap's down both containers start scrolling to the origin. After a zoom-in,
        // onDraw then starts the queued scroll.
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN)
        {
            scrollView.smoothScrollTo(0, 0);
            horizontalScroll.smoothScrollTo(0, 0);
        }

        return false;
    }


    /**
     * Every event goes to the gesture detector first so double taps are seen, but only ACTION_DOWN
     * changes the selection. Returning true keeps the rest of each gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        gestureDetector.onTouchEvent(event);

        // A copy: the system recycles the event after this returns, and touchRunnable replays it.
        lastEvent = MotionEvent.obtain(event);

        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN)
        {
            // touchCount rises by 10 on each down.
            touchCount += 10;

            // Posted on every down, so one second later touchRunnable replays whatever event was
            // copied last.
            handler.postDelayed(touchRunnable, 1000);

            // The engine updates its selection from the touch before state is read back from it.
            engine.onTouch(event);

            boolean rebuild = true;

            // While the editor is stopped, the touch only reaches the engine and triggers a
            // refresh.
            if (!engine.getEditor().isStopped())
            {

                state.reset();

                getStateFromSelObj();

                boolean returning = false;

                boolean controlsEnabled = false;

                // While the engine can undo, the level dispatch is skipped and the listeners get
                // only the piano, playback and control updates below.
                if (!engine.canUndo())
                {
                    if (state.level == 4)
                    {
                        selectNote(TypeIds.level4Node);
                    }
                    else if (state.level == 5)
                    {
                        selectNote(TypeIds.level5Node);
                    }
                    else if (state.level == 17)
                    {

                        // Level 17 is read as a Labels chord symbol, and its chord id goes to
                        // chordListener.
                        Labels sel = (Labels) engine.getEditor().getFirstSelected();

                        if (sel != null)
                        {
                            chordListener.onChordSymbolSelected(sel.getChordId());
                        }
                    }
                    else if (state.level == 10)
                    {

                        // For a chord, the encoded control list is sent, the cursor key is sounded
                        // and reported when positive, and playback is enabled for a pitched chord
                        // with more than one item.
                        buildControlState(rebuild);

                        BranchNode chord = engine.getEditor().getSelectedChord();

                        int key = -1;

                        // With no selected chord, an empty array and cursor -1 leave key at -1.
                        int[] notes = chord != null ? chord.getValues() : new int[0];

                        int cursor = chord != null ? chord.getCursor() : -1;

                        if (cursor >= 0 && cursor < notes.length)
                        {
                            key = notes[cursor];
                        }


                        if (key > 0)
                        {
                            engine.getEditor().playPitch(key, 100);
                            pitchListener.onPitchSelected(key);
                        }

                        if (chord != null && chord.getFirstItem().getPitch() >= 0)
                        {

                            if (chord.countItems() > 1)
                            {
                                returning = true;
                            }
                        }
                    }

                    else if (state.level == 16)
                    {
                        // Level 16 clears the control list and enables the controls.
                        notifyNotesChanged(null, rebuild);
                        controlsEnabled = true;
                    }
                    else
                    {
                        // Any other level clears the control list, puts the editor in edit mode 2,
                        // and resets both the pitch and chord-symbol listeners with -1.
                        engine.getEditor().setEditMode(2);
                        notifyNotesChanged(null, rebuild);
                        pitchListener.onPitchSelected(-1);
                        chordListener.onChordSymbolSelected(-1);
                    }
                }

                // These three updates run after every touch-down on a running editor, whatever the
                // level.
                notifyPianoKeyState();

                notifyPlaybackChange(returning);

                notifyPlaybackState(controlsEnabled);
            }

            refresh(false);
        }

        // The touch is always consumed, whether or not the editor is stopped.
        return true;
    }

    /**
     * Encodes the selected chord into the control value list in a fixed order. Slot 0 holds the
     * note value, from the rest or note range. After it come the tuplet if any, the marks if any,
     * the key-shift marker if any, and chordKind if the chord has a kind. Unused slots stay -1.
     * getStateFromControls reads this list back.
     */
    public void buildControlState(boolean showCursor)
    {
        // With no selected chord, nothing is sent.
        BranchNode chord = engine.getEditor().getSelectedChord();

        if (chord != null)
        {
            int noteValue = chord.getItemWidth() % 1000;
            int tuplet = chord.getItemWidth() / 1000;
            int marks = chord.marks;
            boolean isRest = !(chord.getFirstItem().getPitch() >= 0);
            boolean hasKind = chord.hasKind();

            int[] values = new int[TypeIds.count];

            // Slots are preset to -1 so getStateFromControls ignores them; the list length is
            // TypeIds.count.
            for (int i = 0; i < values.length; ++i)
            {
                values[i] = -1;
            }

            // The note value becomes its power-of-two exponent plus one: 1 gives 1, 4 gives 3, 8
            // gives 4, 64 gives 7, and 0 stays 0. Math.getExponent floors, so 3 gives 2, the same
            // as 2. Example: width 2008 with marks 1, no key marker and a kind gives [noteStart+4,
            // oneDot+1, marksStart, chordKind, -1, …].
            if (noteValue != 0)
            {
                noteValue = Math.getExponent(noteValue) + 1;
            }

            if (isRest)
            {
                values[0] = TypeIds.restStart + noteValue;
            }
            else
            {
                values[0] = TypeIds.noteStart + noteValue;
            }

            int index;
            if (tuplet > 0)
            {
                // Tuplet 1 maps to oneDot, tuplet 2 to the id after it, and so on. Marks are
                // offset from marksStart the same way.
                values[1] = TypeIds.oneDot + tuplet - 1;
                index = 2;
            }
            else
            {
                index = 1;
            }

            if (marks > 0)
            {
                values[index] = TypeIds.marksStart + marks - 1;
                index += 1;
            }

            // The marker from the accidental under the cursor, or -1 when there is none, so this
            // slot is then skipped.
            int keyShift = this.getMidiKeyShiftCurNote();

            if (keyShift != -1)
            {
                values[index] = keyShift;
                index += 1;
            }

            if (hasKind)
            {
                values[index] = TypeIds.chordKind;
            }

            // The list is sent even when only slot 0 is filled.
            notifyNotesChanged(values, showCursor);

        }

    }

    /**
     * Starts the native engine with the application's user name.
     */
    public void initEngine()
    {
        String username = HummingGoApplication.getUserName();

        NativeInterface.InitEngine(username);
    }

    /**
     * Ticks then run only while the toggle is checked.
     */
    public void disableAutoPlay()
    {
        playbackActive = false;
    }

    public void exitEngine()
    {
        NativeInterface.ExitEngine();
    }

    /**
     * playTimer and refreshTimer are created in attachScrollViews, so this must follow that call.
     * A cancelled Timer cannot schedule again, so restarting the ticks needs a new
     * attachScrollViews. The editor is shut down last.
     */
    public void stopTimers()
    {
        playTimer.cancel();
        refreshTimer.cancel();
        timeoutTimer.cancel();
        getEngine().getEditor().shutdown();
    }

    /**
     * Halves the note value of the chord after the selection when shorten is true, and doubles it
     * when false. The duration comes from the selected chord, and its tuplet thousands are kept.
     * Example: 3008 halves to 3004 and doubles to 3016. The score is then re-encoded and reparsed
     * to rebuild the layout. With nothing selected, a hover target with id 16 only triggers a
     * redraw.
     */
    public void scaleNoteLength(boolean shorten)
    {
        BranchNode chord = engine.getEditor().getSelectedChord();
        Part parts = engine.getEditor().getStaves();

        int[] values = new int[1];
        values[0] = 50;

        if (chord != null)
        {
            // The length is applied to the chord that findFirstAtStart returns, and its cursor key
            // must be positive.
            BranchNode next = parts.getItem(0).findFirstAtStart(chord);
            // index belongs to the selected chord, not next, so the copy is inserted at index +
            // 1.
            int index = parts.getItem(0).indexOfNote(chord);

            if (next != null)
            {

                int[] keys = next.getValues();
                int cursor = next.getCursor();
                int key = -1;
                if (cursor >= 0 && cursor < keys.length)
                {
                    key = keys[cursor];
                }

                // A cursor outside keys leaves key at -1, so nothing is edited and only the
                // refresh below runs.
                if (key > 0)
                {
                    chord.getFirstItem();
                    next.getFirstItem();

                    if (shorten)
                    {
                        // Integer halving of the lower three digits keeps the thousands. Example:
                        // 3 halves to 1, and 2001 gives 2000, a zero note value that still carries
                        // 2 in the thousands.
                        next.depth = chord.getFirstItem().getDuration() % 1000 / 2 + chord.getFirstItem().getDuration() / 1000 * 1000;
                        next.setItemsValue(next.depth);
                        next.setSpan(Node.durationTicks(next.depth));
                    }
                    else
                    {
                        next.depth = chord.getFirstItem().getDuration() % 1000 * 2 + chord.getFirstItem().getDuration() / 1000 * 1000;
                        next.setItemsValue(next.depth);
                        next.setSpan(Node.durationTicks(next.depth));
                        // Lengthening also inserts a copy of next right after the selected chord
                        // with pitch -10, and then removes every value from next.
                        BranchNode copy = new BranchNode(parts.getItem(0));
                        copy.copyFrom(next, true, false);

                        // A pitch below 0 is read elsewhere in this class as pitch-less, since it
                        // sets state.rest.
                        copy.getFirstItem().setPitch(-10);
                        parts.getItem(0).insertNote(index + 1, copy);

                        // Removing from the end keeps the lower indices valid.
                        for (int j = next.getValueCount() - 1; j >= 0; --j)
                        {
                            next.removeValueAt(j);
                        }

                    }

                    // Re-encoding and reparsing rebuilds measures from the edited model, and a
                    // failed parse skips the reload.
                    String notationString = engine.getEditor().encodeScore();
                    ChordTokenizer parser = new ChordTokenizer();
                    boolean ok = parser.parse(notationString);

                    if (ok)
                    {
                        engine.getEditor().loadScore(parser);
                        engine.getEditor().layoutMeasures(0, true, true);
                        engine.getEditor().relayout(false);
                    }
                }

                refresh(false);
            }
        }
        else
        {
            // With no selection, only a hover target with id 16 causes a forced refresh, and
            // nothing is changed.
            Node hover = engine.getEditor().getHoverTarget();
            if (hover != null && hover.getId() == 16)
            {
                this.refresh(true);
            }
        }
    }

    /**
     * Draws only the visible window. A bitmap the size of the scroll view's window is filled by
     * the engine and drawn at that window's top. It holds the overview when the editor is not in
     * full layout, and the selection view offset by the scroll position otherwise. Because the
     * bitmap is recycled and set to null at the end, a new one is allocated on every frame. A
     * pending double-tap scroll starts after the frame is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        // Requires attachScrollViews to have run, since scrollView is read on every draw.
        scrollView.getDrawingRect(drawingRect);

        int w = drawingRect.width();

        int h = drawingRect.height();

        // Bitmap.createBitmap rejects a zero width or height, so this relies on the scroll view
        // having a laid-out size.
        if (bitmap == null || bitmap.getHeight() != h || bitmap.getWidth() != w)
        {
            bitmap = Bitmap.createBitmap(drawingRect.width(), drawingRect.height(), Bitmap.Config.ARGB_8888);
        }

        int top = drawingRect.top;

        int left = drawingRect.left;

        if (engine != null)
        {
            if (bitmap != null)
            {
                // Not in full layout, the overview is drawn with only the horizontal offset; in
                // full layout, the top offset is passed negated as well.
                if (!engine.getEditor().isFullLayout())
                {
                    engine.drawOverview(left, bitmap);
                }
                else
                {
                    engine.drawSelection(left, -top, bitmap);
                }

                engine.getEditor();
            }
        }

        Paint p = new Paint();

        p.setAntiAlias(true);

        p.setStyle(Paint.Style.FILL);

        // The local keeps the reference while the field is cleared after recycling.
        Bitmap frame = bitmap;
        if (frame != null)
        {
            canvas.drawBitmap(frame, 0, top, p);
            bitmap.recycle();
            bitmap = null;
        }

        // Scrolling here, after layout and drawing at the new zoom, lets the containers reach the
        // enlarged extent.
        if (scrollPending)
        {
            horizontalScroll.smoothScrollTo(scrollToX, 0);
            scrollView.smoothScrollTo(0, scrollToY);
            scrollPending = false;
        }


    }

    @Override
    public void onDrawForeground(Canvas canvas)
    {
        super.onDrawForeground(canvas);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        int[] state = super.onCreateDrawableState(extraSpace);
        return state;
    }

    /**
     * Inverse of buildControlState: reads the listener's control list back into state. noteValue
     * stays -1 until a note or rest value is seen, and a rest value also sets rest. keyShift
     * defaults to 110 and becomes 1, -1 or 0 when keyShiftOne, keyShiftMinusOne or keyShiftZero
     * is present.
     */
    public void getStateFromControls()
    {
        int[] buffer = new int[TypeIds.count];

        int count = fillNoteBuffer(buffer);

        // Every field is reset first, so values missing from the list fall back to these defaults.
        state.noteValue = -1;
        state.dots = 0;
        state.marks = 0;
        state.rest = false;
        state.keyShift = 110;

        for (int i = 0; i < count; i++)
        {
            int item = buffer[i];

            if (TypeIds.noteStart <= item && item <= TypeIds.noteEnd)
            {
                if (item == TypeIds.noteStart)
                {
                    state.noteValue = 0;
                }
                else
                {
                    // Example: an item three above noteOne gives 2^3 = 8.
                    double d = item - TypeIds.noteOne;

                    state.noteValue = (int) (Math.pow(2, d));
                }
            }

            if (TypeIds.restStart <= item && item <= TypeIds.restEnd)
            {
                state.rest = true;

                if (item == TypeIds.restStart)
                {
                    state.noteValue = 0;
                }
                else
                {
                    // Rest values use the same power-of-two mapping relative to restOne.
                    double e = Math.pow(2, item - TypeIds.restOne);

                    state.noteValue = (int) e;
                }
            }

            // Tuplet and marks count only once a note value has set noteValue, so they must
            // follow it in the list.
            if (state.noteValue >= 0)
            {
                if (TypeIds.oneDot == item || TypeIds.twoDots == item)
                {
                    // oneDot gives 1 and twoDots gives 2.
                    state.dots = (item - TypeIds.oneDot + 1);
                }

                if (TypeIds.marksStart <= item && item <= TypeIds.marksEnd)
                {
                    // Marks count from 1: marksStart gives 1, and the next id gives 2.
                    state.marks = (item - TypeIds.marksStart + 1);
                }
            }

            // The key markers are read wherever they appear in the list, without needing a note
            // value first.
            if (item == TypeIds.keyShiftOne)
            {
                state.keyShift = 1;
            }

            if (item == TypeIds.keyShiftMinusOne)
            {
                state.keyShift = -1;
            }

            if (item == TypeIds.keyShiftZero)
            {
                state.keyShift = 0;
            }

        }

    }

    /**
     * redo, undo and cancelEdit each run one engine history or clear step and then reloadState,
     * which drops the selection-derived state and resets what the listeners show.
     */
    public void redo()
    {
        engine.undo();

        reloadState(true);
    }

    public void undo()
    {
        engine.redo();

        reloadState(true);
    }

    public void cancelEdit()
    {
        engine.onClear();

        reloadState(true);
    }

    /**
     * Resets the shared state and the engine's play state, clears the control list with the cursor
     * flag on, refreshes the piano keys, and turns both playback switches off.
     */
    public void reloadState(boolean showCursor)
    {

        state.reset();

        engine.resetPlayState();

        notifyNotesChanged(null, true);

        notifyPianoKeyState();

        notifyPlaybackChange(false);

        notifyPlaybackState(false);
    }

    /**
     * Forwards value to setControlEnabled when a listener is set.
     */
    public void notifyPlaybackState(boolean value)
    {
        if (controlListener != null)
        {
            controlListener.setControlEnabled(value);
        }
    }

    /**
     * Forwards value to onPlaybackChanged when a listener is set.
     */
    public void notifyPlaybackChange(boolean value)
    {
        if (controlListener != null)
        {
            controlListener.onPlaybackChanged(value);
        }
    }

    /**
     * The update tick sends false while the editor is stopped and true otherwise.
     */
    public void notifyPianoEnabled(boolean value)
    {
        if (pianoKeyListener != null)
        {
            pianoKeyListener.onPianoEnabledChanged(value);
        }
    }

    public ChordView getEngine()
    {
        return engine;
    }

    /**
     * Returns true at once when the editor already holds an audio track, so a second call starts
     * no second render thread. Otherwise it opens a muted streaming track and returns false if the
     * track fails to initialise or to enter playing. It then hands the track to the editor and
     * starts a thread that renders 50 ms blocks until the editor's playback state becomes 3.
     */
    public boolean startPlayback()
    {
        boolean playing = getEngine().getEditor().getAudioTrack() != null;
        if (playing)
        {
            return true;
        }

        // 8820 bytes at 44100 Hz stereo 16-bit is 2205 frames, or 50 ms, which matches the tick
        // window the loop collects on each pass.
        int sampleRate = 44100;

        // music stream, stereo 16-bit PCM, streaming mode
        AudioTrack track = new AudioTrack(3, sampleRate, 12, 2, 8820, 1);
        // The track starts at zero volume on both channels.
        track.setStereoVolume(0.0F, 0.0F);

        // 1 is STATE_INITIALIZED. A track that failed to initialise is released, and no render
        // thread is started.
        if (track.getState() != 1)
        {
            track.release();
            return false;
        }
        else
        {
            track.play();
            int playState = track.getPlayState();
            // 3 is PLAYSTATE_PLAYING, and a track that does not reach it is released.
            if (playState != 3)
            {
                track.release();
                return false;
            }
            else
            {
                // Position starts at tick 0, and state 2 is set before the render thread starts.
                getEngine().getEditor().setStartTick(0);
                getEngine().getEditor().setPlaybackState(2);
                ScoreEditor scoreEditor = getEngine().getEditor();

                scoreEditor.setAudioTrack(track);

                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The editor is read once, so the loop keeps working on this instance even
                        // if the engine later gets another editor.
                        ScoreEditor editor = CASGraphicsView.this.getEngine().getEditor();
                        int idleCount = 0;

                        // Only state 0 advances the position. Any other state except 3 renders the
                        // current window again without advancing. State 4 is first turned into 0,
                        // with the selection cleared on the editor and on a loaded sub track.
                        while (editor != null && editor.getPlaybackState() != 3)
                        {
                            double startTick = editor.getStartTick();
                            // The window spans 50 ms of ticks. Example: 960 ticks per second gives
                            // 48, so a start of 480 collects events from 480 to 528.
                            double bufferTicks = editor.getTicksPerSecond() * 50.0 / 1000.0;
                            int endTick = (int) (startTick + bufferTicks);

                            int[] events = editor.collectMidiEvents(0, editor.getStartTick(), endTick, true);

                            if (events.length > 0)
                            {
                                ((Buffer) ScoreEditor.headerBuffer).position(0);
                                IntBuffer eventBuffer = ScoreEditor.headerBuffer.asIntBuffer();

                                // Events are copied only when they fit in the int view of
                                // headerBuffer; ProcessingEvents receives the count in either
                                // case.
                                if (events.length < eventBuffer.remaining())
                                {
                                    eventBuffer.put(events);
                                }

                                idleCount = 0;
                            }
                            else
                            {
                                idleCount++;
                            }

                            // after a long run without events, stop the track and idle
                            if (idleCount >= 2400)
                            {
                                // At exactly 2400 empty passes the track is stopped and muted
                                // once. After that idleCount is held at 2401 so it does not grow,
                                // and each pass sleeps 20 ms. The first pass with events resets
                                // the count to 0.
                                if (idleCount == 2400)
                                {
                                    editor.getAudioTrack().stop();
                                    editor.getAudioTrack().setStereoVolume(0.0F, 0.0F);
                                }
                                else
                                {
                                    idleCount = 2401;
                                }

                                try
                                {
                                    Thread.sleep(20L);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                // 1 is PLAYSTATE_STOPPED, so a track stopped by the idle branch is
                                // restarted before new audio is written.
                                if (editor.getAudioTrack().getPlayState() == 1)
                                {
                                    editor.getAudioTrack().play();
                                }

                                // Native code renders the events into trackBuffer, and its bytes
                                // are copied out through trackBytes.
                                NativeInterface.ProcessingEvents(events.length, ScoreEditor.headerBuffer, ScoreEditor.trackBuffer);
                                ((Buffer) ScoreEditor.trackBuffer).position(0);
                                ScoreEditor.trackBuffer.get(ScoreEditor.trackBytes);
                                // One 50 ms block per pass; in streaming mode the write blocks
                                // until the track has room, which paces the loop.
                                editor.getAudioTrack().write(ScoreEditor.trackBytes, 0, 8820);
                            }

                            int playbackState = editor.getPlaybackState();

                            if (playbackState != 0)
                            {
                                if (playbackState == 4)
                                {
                                    editor.setPlaybackState(0);
                                    editor.clearStaffSelection(editor.getStartTick());
                                    if (editor.getSubTrack().isLoaded())
                                    {
                                        editor.getSubTrack().getContent().setPlaybackState(0);
                                        editor.getSubTrack().getContent().clearStaffSelection(0);
                                    }
                                }

                                continue;
                            }

                            // At or past the timeline's last tick, the editor is silenced and the
                            // cursor is parked at the last start tick without advancing, so the
                            // loop keeps rendering that spot until the state changes.
                            if (editor.getStartTick() >= editor.getTimeline().getLastTick())
                            {
                                editor.silence();
                                editor.moveCursorTo(editor.getLastStartTick());
                                continue;
                            }

                            // The cursor follows the window start, and the next window begins
                            // where this one ends.
                            editor.moveCursorTo(editor.getStartTick());
                            editor.setStartTick(endTick);
                        }

                        // After the state becomes 3, pending notes are flushed and their events
                        // rendered as one final block.
                        editor.flushNotes();

                        // A zero-width window at tick 0 collects only what the flush produced.
                        int[] events = editor.collectMidiEvents(0, 0, 0, true);

                        if (events.length > 0)
                        {
                            ((Buffer) ScoreEditor.headerBuffer).position(0);
                            IntBuffer eventBuffer = ScoreEditor.headerBuffer.asIntBuffer();

                            if (events.length < eventBuffer.remaining())
                            {
                                eventBuffer.put(events);
                            }
                        }

                        NativeInterface.ProcessingEvents(events.length, ScoreEditor.headerBuffer, ScoreEditor.trackBuffer);
                        ((Buffer) ScoreEditor.trackBuffer).position(0);
                        ScoreEditor.trackBuffer.get(ScoreEditor.trackBytes);
                        editor.getAudioTrack().write(ScoreEditor.trackBytes, 0, 8820);

                        int[] noEvents = new int[0];

                        // Ten empty render passes run, and only the first two are written to the
                        // track.
                        for (int i = 0; i < 10; ++i)
                        {
                            NativeInterface.ProcessingEvents(noEvents.length, ScoreEditor.headerBuffer, ScoreEditor.trackBuffer);
                            if (i < 2)
                            {
                                ((Buffer) ScoreEditor.trackBuffer).position(0);
                                ScoreEditor.trackBuffer.get(ScoreEditor.trackBytes);
                                editor.getAudioTrack().write(ScoreEditor.trackBytes, 0, 8820);
                            }
                        }

                        // State 2 is restored on the editor and on a loaded sub track. The audio
                        // track stays attached to the editor.
                        editor.setPlaybackState(2);

                        if (editor.getSubTrack().isLoaded())
                        {
                            editor.getSubTrack().getContent().setPlaybackState(2);
                        }
                    }
                })).start();
                return true;
            }
        }
    }

    /**
     * Cancelled in stopTimers along with the two tick timers.
     */
    private Timer timeoutTimer = new Timer();
    private int touchCount;
    public PianoKeyListener pianoKeyListener;
    public ControlStateListener controlListener;


    /**
     * Each constructor clears the listeners, runs initView, and builds the GestureDetector that
     * onTouchEvent feeds. attachScrollViews is still needed before any ticks run.
     */
    public CASGraphicsView(Context context)
    {
        super(context);

        new TimerTask()
        {
            @Override
            public void run()
            {
                engine.markDirty();

                timeoutTimer.cancel();
            }
        };

        this.touchCount = 0;
        this.pianoKeyListener = null;
        this.controlListener = null;

        initView();

        new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
    }

    public CASGraphicsView(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);

        new TimerTask()
        {
            @Override
            public void run()
            {
                engine.markDirty();

                timeoutTimer.cancel();
            }
        };

        this.touchCount = 0;
        this.pianoKeyListener = null;
        this.controlListener = null;

        initView();

        new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
    }

    public CASGraphicsView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        new TimerTask()
        {
            @Override
            public void run()
            {
                engine.markDirty();

                timeoutTimer.cancel();
            }
        };

        this.touchCount = 0;
        this.pianoKeyListener = null;
        this.controlListener = null;

        initView();
        gestureDetector = new GestureDetector(context, this);


        new ScaleGestureDetector(context, this);
    }

    public void setOnPianoKeyListener(PianoKeyListener l)
    {
        pianoKeyListener = l;
    }

    /**
     * The keys of the selected chord and its cursor are sent only while the engine cannot undo;
     * otherwise the listener gets null and -1.
     */
    public void notifyPianoKeyState()
    {
        if (pianoKeyListener != null)
        {
            BranchNode chord = engine.getEditor().getSelectedChord();

            if (chord != null && !engine.canUndo())
            {
                pianoKeyListener.onPianoKeysChanged(chord.getValues(), chord.getCursor());
            }
            else
            {
                pianoKeyListener.onPianoKeysChanged(null, -1);
            }

        }
    }

    public void setOnSelectPitchListener(PitchSelectListener l)
    {
        pitchListener = l;
    }

    ChordSelectListener chordListener;

    /**
     * The touch path calls onPitchSelected with the cursor key when it is positive, and with -1
     * for unhandled levels.
     */
    public interface PitchSelectListener
    {
        public void onPitchSelected(int id);
    }

    /**
     * onPianoKeysChanged gets the selected chord's values and cursor, and onPianoEnabledChanged
     * follows the editor's stopped state on each tick.
     */
    public interface PianoKeyListener
    {
        public void onPianoKeysChanged(int[] keys, int selectedKey);

        public void onPianoEnabledChanged(boolean value);
    }

    private GestureDetector gestureDetector;

    public void setOnSelectChordListener(ChordSelectListener l)
    {
        chordListener = l;
    }

    /**
     * onChordSymbolSelected gets a Labels chord id for level 17, and -1 for unhandled levels.
     */
    public interface ChordSelectListener
    {
        public void onChordSymbolSelected(int id);
    }

    /**
     * The update tick calls these clear methods when the editor reports the action unavailable, so
     * stale requests never reach actionHandler.
     */
    public void clearRedoPending()
    {
        redoPending = false;
    }

    public void clearUndoPending()
    {
        undoPending = false;
    }

    public void clearCancelPending()
    {
        cancelPending = false;
    }

    /**
     * Serialises file info into the chord-sheet header in this order: @ name, ! lyricist, & composer, ?
     * arranger, $ clef, # key offset, % time signature, then P followed by meter,tempo.
     * Example: keyLevel 9 with timeSign 608 adds "#2%6/8".
     */
    public void setFileInfo(RecordFiles file)
    {
        RecordFiles fileInfo = file;
        String data = "";
        // Text fields are prefixed with their marker through ChordName.encodeChars, and the clef
        // is appended as plain text after $.
        data += ChordName.encodeChars("@", fileInfo.name);
        data += ChordName.encodeChars("!", fileInfo.lyricist);
        data += ChordName.encodeChars("&", fileInfo.composer);
        data += ChordName.encodeChars("?", fileInfo.arranger);
        data += "$" + fileInfo.clef;
        // keyLevel 0..14 maps to -7..+7, that is level - 7, the same offset setModifyInfo
        // uses. Other values add nothing.
        switch (fileInfo.keyLevel)
        {
            case 0:
                data += "#-7";
                break;
            case 1:
                data += "#-6";
                break;
            case 2:
                data += "#-5";
                break;
            case 3:
                data += "#-4";
                break;
            case 4:
                data += "#-3";
                break;
            case 5:
                data += "#-2";
                break;
            case 6:
                data += "#-1";
                break;
            case 7:
                data += "#0";
                break;
            case 8:
                data += "#1";
                break;
            case 9:
                data += "#2";
                break;
            case 10:
                data += "#3";
                break;
            case 11:
                data += "#4";
                break;
            case 12:
                data += "#5";
                break;
            case 13:
                data += "#6";
                break;
            case 14:
                data += "#7";
                break;
            default:
                break;
        }
        // timeSign packs the time signature as numerator × 100 + denominator, split the same way in
        // setModifyInfo. Only the listed meters are written.
        switch (fileInfo.timeSign)
        {
            case 202:
                data += "%2/2";
                break;
            case 204:
                data += "%2/4";
                break;
            case 304:
                data += "%3/4";
                break;
            case 308:
                data += "%3/8";
                break;
            case 404:
                data += "%4/4";
                break;
            case 504:
                data += "%5/4";
                break;
            case 604:
                data += "%6/4";
                break;
            case 608:
                data += "%6/8";
                break;
            case 708:
                data += "%7/8";
                break;
            case 908:
                data += "%9/8";
                break;
            case 1108:
                data += "%11/8";
                break;
            case 1208:
                data += "%12/8";
                break;
            default:
                break;
        }
        // Example: meter 4 and tempo 120 end the header with P4,120.
        data += "P";
        data += fileInfo.meter + "," + fileInfo.tempo;
        // The assembled header replaces the sheet through the engine.
        getEngine().loadChordSheet(data);

    }

    /**
     * Loads a stored sheet as it is, and a null read leaves the engine unchanged.
     */
    public void setFileInfo(String fileName)
    {
        String scoreData = RecordFiles.readText(fileName);
        if (scoreData != null)
        {
            engine.loadChordSheet(scoreData);
        }
    }

    /**
     * Applies the same header fields directly to the editor's first staff instead of reloading a
     * sheet, then lays out again and refreshes. With no editor nothing changes.
     */
    public void setModifyInfo(RecordFiles p)
    {
        ScoreEditor editor = getEngine().getEditor();
        if (editor != null)
        {
            editor.setTitle(p.name);
            editor.setLyricist(p.lyricist);
            editor.setComposer(p.composer);
            editor.setArranger(p.arranger);
            editor.setStaffClef(0, p.clef);
            // Example: keyLevel 9 gives key offset 2.
            editor.setStaffKeyOffset(0, p.keyLevel - 7);
            editor.setMeterAndTempo(p.meter, p.tempo);
            // Example: timeSign 608 gives a time signature of 6 over 8.
            editor.setTimeSignature(0, p.timeSign / 100, p.timeSign % 100);
            // The playback update comes before the layout, so the new tempo and meter are in place
            // when the measures are rebuilt.
            editor.onPlaybackUpdated(true);
            editor.layoutMeasures(0, true, true);
            editor.relayout(false);
            refresh(false);
        }
    }

}
