/*
 * Holds the check image and value text of a time signature row, looked up once by id so
 * TimeSignListBinder can reuse them.
 */
package com.ixravel.humminggo.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravel.humminggo.R;

public class TimeSignListHolder extends BaseViewHolder {
	public ImageView ivSelected;
	public TextView tvValue;
	
	public TimeSignListHolder(View view) {
		ivSelected = view.findViewById(R.id.iv_selected);
		tvValue = view.findViewById(R.id.tv_value);
	}
}
