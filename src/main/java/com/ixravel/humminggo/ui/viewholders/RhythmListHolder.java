/*
 * RecyclerView holder for a rhythm row, keeping the name text view that RhythmListBinder colors
 * and fills.
 */
package com.ixravel.humminggo.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.humminggo.R;

public class RhythmListHolder extends RecyclerView.ViewHolder{
	public TextView tvRhythmName;
	
	public RhythmListHolder(View itemView) {
		super(itemView);
		tvRhythmName = itemView.findViewById(R.id.tv_rhythm_name);
	}
}
