/*
 * Holds the check image and chord text views of a chord row, looked up once by id so
 * ChordListBinder can reuse them.
 */
package com.ixravel.humminggo.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravel.humminggo.R;

public class ChordListHolder extends BaseViewHolder {
	public ImageView ivSelected;
	public TextView tvValue;
	
	public ChordListHolder(View view) {
		ivSelected = view.findViewById(R.id.iv_selected);
		tvValue = view.findViewById(R.id.tv_chord_value);
	}
}
