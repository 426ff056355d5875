/*
 * Holds the mark image, name text and item layout of a pitch tab row. They are found once by id so
 * PitchListBinder can set the background, text and mark each time the row is reused.
 */
package com.ixravel.humminggo.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravel.humminggo.R;

public class PitchListHolder extends BaseViewHolder {
	public ImageView ivMark;
	public TextView tvText;
	public LinearLayout llPitchItem;
	
	public PitchListHolder(View view) {
		ivMark = view.findViewById(R.id.ivPitchMark);
		tvText = view.findViewById(R.id.tvPitchText);
		llPitchItem = view.findViewById(R.id.llPitchItem);
	}
}
