/*
 * Runs score generation through an AsyncTask: a progress message is shown, then the background
 * step refreshes the editor's staves and loads the text read from path into its sub-track, and
 * finally the progress is hidden and the callback runs.
 */
package com.ixravel.humminggo.task;

import android.content.Context;
import android.os.AsyncTask;

import app.chart.ScoreEditor;

import com.ixravel.humminggo.util.ProgressHelper;
import com.ixravel.humminggo.util.RecordFiles;

public class GenerateTask extends AsyncTask<Void, Void, Void>{

	Context context = null;
	ScoreEditor editor = null;
	GenerateCallback callback = null;
	String path = "";
	
	public GenerateTask(Context context, ScoreEditor editor, String path, GenerateCallback callback) {
		this.context = context;
		this.editor = editor;
		this.callback = callback;
		this.path = path;
	}
	@Override
	protected Void doInBackground(Void... params) {

		// With no editor the background work is skipped, but onPostExecute still hides the
		// progress and calls the callback.
		if (editor == null){
			return null;
		}
		
		editor.refreshStaves();
		String score = RecordFiles.readText(path);
		editor.getSubTrack().load(path, score, 0);
		return null;
	}

	
	@Override
	protected void onPostExecute(Void result) {
		ProgressHelper.hideProgress();

		callback.onDone();
		super.onPostExecute(result);
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ProgressHelper.showProgressMessage(context,"Generating..");
	}


	public static interface GenerateCallback{
		public void onDone();
	}
}
