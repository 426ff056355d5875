/*
 * Keeps the two alternative blocks of a settings row and its name text, found once by id so
 * SettingListBinder can toggle and fill them.
 */
package com.ixravel.humminggo.ui.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravel.humminggo.R;

public class SettingListHolder extends BaseViewHolder {
	public LinearLayout llLast;
	public LinearLayout llItem;
	public TextView tvName;
	
	public SettingListHolder(View view) {
		llLast = view.findViewById(R.id.llLast);
		llItem = view.findViewById(R.id.llItem);
		tvName = view.findViewById(R.id.tv_setting_name);
	}
}
