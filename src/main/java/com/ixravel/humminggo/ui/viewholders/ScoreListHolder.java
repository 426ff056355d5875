package com.ixravel.humminggo.ui.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravel.humminggo.R;

/**
 * Holds the views of a score row. llItem contains the score controls, and llLast is the row used
 * for id -1.
 */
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
		llLast = (LinearLayout) view.findViewById(R.id.llLast);
		llItem = (LinearLayout) view.findViewById(R.id.llItem);
		tvScoreName = (TextView) view.findViewById(R.id.tv_score_name);
		btnPlay = (Button) view.findViewById(R.id.btn_play);
		btnStop = (Button) view.findViewById(R.id.btn_stop);
		btnFavorite = (Button) view.findViewById(R.id.btn_favorite);
		btnDelete = (Button) view.findViewById(R.id.btn_delete);
	}
}
