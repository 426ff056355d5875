/*
 * Binds a Rhythm to a RecyclerView row from item_rhythm through HViewBinder. The rhythm name is
 * shown in white when selected and in the colorMetroBall resource color otherwise.
 */
package com.ixravel.humminggo.ui.viewbinders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.model.Rhythm;
import com.ixravel.humminggo.ui.viewholders.RhythmListHolder;

public class RhythmListBinder extends HViewBinder<Rhythm>{
	
	Context context;
	
	public RhythmListBinder(Context context) {
		super(R.layout.item_rhythm);
		this.context = context;
	}

	@Override
	public void bindViewHolder(Rhythm entity, int index, int position,
			RecyclerView.ViewHolder holder, Context context) {
		// createViewHolder builds a RhythmListHolder, so holders made by this binder pass this
		// cast.
		RhythmListHolder rhythmHolder = (RhythmListHolder) holder;
		
		if(entity.getSelected() == true){
			rhythmHolder.tvRhythmName.setTextColor(Color.WHITE);
		}else{
			// The color is read through the context passed to this call, not the one stored by the
			// constructor.
			rhythmHolder.tvRhythmName.setTextColor(context.getResources().getColor(R.color.colorMetroBall));
		}
		
		rhythmHolder.tvRhythmName.setText(entity.getName());
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(View view) {
		return new RhythmListHolder(view);
	}

}
