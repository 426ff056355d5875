/*
 * Full-screen dialog for choosing one of ten instruments for a ScoreEditor. onCreate wires each
 * instrument button to a shared click listener. That listener records the choice in mInstrument,
 * highlights only that button and, while the score is not stopped, plays a preview note. The
 * finish button hands mInstrument to the BtnFinishClickListener, if one is set, and then dismisses
 * the dialog. Dismissal clears the static sInstrDlg that onCreate set.
 */
package com.ixravel.humminggo.ui.viewholders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.chart.ScoreEditor;

import com.ixravel.humminggo.R;

import java.util.Vector;

public class CASDialog_Instrument extends CASDialog implements DialogInterface.OnDismissListener {
	
	public static final String SLECT_INSTRUMENT = "SLECT_INSTRUMENT";
	
	private final Context mContext;
	private Vector<View> mButtons = new Vector<View>();
	/**
	 * Set in onCreate and cleared in onDismiss; it is null before a dialog is created and after
	 * one is dismissed.
	 */
	public static CASDialog_Instrument sInstrDlg;
	/**
	 * Index into both mButtons and the InstrValueList array. The second constructor can preset it,
	 * and createUI resets any value outside 0 to 9 to 0.
	 */
	private int mInstrument = 0;
	ScoreEditor mScore;
	BtnFinishClickListener listener;
	
	public CASDialog_Instrument(Context context, ScoreEditor score) {
        super(context,  android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mContext = context;
        mScore = score;
    }
	
	public CASDialog_Instrument(Context context, ScoreEditor score, int instrument) {
        super(context,  android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mContext = context;
        mScore = score;
        mInstrument = instrument;
    }

	/**
	 * Selects the button at index and clears all others; an out-of-range index leaves no button
	 * selected.
	 */
	private void setChecked(int index) {
			for (int n = 0; n < mButtons.size(); n++)
				mButtons.get(n).setSelected(index == n);
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each case value matches the button's position in mButtons, so setChecked highlights
			// the clicked button. An id not listed keeps the previous choice.
			switch (v.getId()) {
			case R.id.piano:
				mInstrument = 0;
				break;
			case R.id.accordion:
				mInstrument = 1;
				break;
			case R.id.guitar:
				mInstrument = 2;
				break;
			case R.id.violin:
				mInstrument = 3;
				break;
			case R.id.cello:
				mInstrument = 4;
				break;
			case R.id.trumpet:
				mInstrument = 5;
				break;
			case R.id.trombone:
				mInstrument = 6;
				break;
			case R.id.flute:
				mInstrument = 7;
				break;
			case R.id.oboe:
				mInstrument = 8;
				break;
			case R.id.choir_aahs:
				mInstrument = 9;
				break;
			}
			// The preview maps the index through the InstrValueList integer array to get the value
			// passed to playNote.
			if(!mScore.isStopped())
				mScore.playNote(getContext().getResources().getIntArray(R.array.InstrValueList)[mInstrument],69 , 220);
			setChecked(mInstrument);
		}
	};
	
	public void createUI(){
		
		setContentView(R.layout.activity_intrument);
		
		// Cleared first because onConfigurationChanged calls createUI again, which would otherwise
		// append a second set of buttons.
		mButtons.clear();
		mButtons.add(findViewById(R.id.piano));
		mButtons.add(findViewById(R.id.accordion));
		mButtons.add(findViewById(R.id.guitar));
		mButtons.add(findViewById(R.id.violin));
		mButtons.add(findViewById(R.id.cello));
		mButtons.add(findViewById(R.id.trumpet));
		mButtons.add(findViewById(R.id.trombone));
		mButtons.add(findViewById(R.id.flute));
		mButtons.add(findViewById(R.id.oboe));
		mButtons.add(findViewById(R.id.choir_aahs));
		for (int n = 0; n < mButtons.size(); n++) {
			View v = mButtons.get(n);
			v.setOnClickListener(mClickListener);
			v.setSoundEffectsEnabled(false);
		}
		
		// For example, a preset of 12 or -1 becomes 0, which selects the first button.
		if (mInstrument >= mButtons.size() || mInstrument < 0)
			mInstrument = 0;
		setChecked(mInstrument);
		
		Button button = findViewById(R.id.create_finish);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.BtnFinishClick(mInstrument);
				dismiss();
			}
		});
		
	}
	
	public  void onConfigurationChanged(Configuration newConfig) {
		createUI();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		if (savedInstanceState != null)	return;
		createUI();
		sInstrDlg = this;
		setOnDismissListener(this);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		sInstrDlg = null;
	}
	
	public void setListener(BtnFinishClickListener listener){
		this.listener = listener;
	}
	
	public interface BtnFinishClickListener{
		public void BtnFinishClick(int instrument);
	}
}
