/*
 * Keeps the views of a score row found by id: the llItem and llLast blocks that ScoreListBinder
 * switches between, the name text, and the play, stop, favorite and delete buttons.
 * ScoreListBinder sets handlers only on the favorite and delete buttons.
 */
package com.ixravel.humminggo.ui.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravel.humminggo.R;

public class ScoreListHolder extends BaseViewHolder {
	public LinearLayout llLast;
	public LinearLayout llItem;
	public TextView tvScoreName;
	public Button btnPlay;
	public Button btnFavorite;
	public Button btnPause;
	public Button btnStop;
	public Button btnDelete;
	
	public ScoreListHolder(View view) {
		llLast = view.findViewById(R.id.llLast);
		llItem = view.findViewById(R.id.llItem);
		tvScoreName = view.findViewById(R.id.tv_score_name);
		btnPlay = view.findViewById(R.id.btn_play);
		btnStop = view.findViewById(R.id.btn_stop);
		btnFavorite = view.findViewById(R.id.btn_favorite);
		btnDelete = view.findViewById(R.id.btn_delete);
	}
}
