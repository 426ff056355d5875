/*
 * Binds a PitchModeItem to a pitch tab row from item_pitchtab, setting its name and its mark image
 * from the item's drawable id. Unselected items also get the tab button background. The holder is
 * taken from the view tag that ViewBinder.createView sets.
 */
package com.ixravel.humminggo.ui.viewbinders;

import android.content.Context;
import android.view.View;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.model.PitchModeItem;
import com.ixravel.humminggo.ui.viewholders.BaseViewHolder;
import com.ixravel.humminggo.ui.viewholders.PitchListHolder;

public class PitchListBinder extends ViewBinder<PitchModeItem>{
	
	Context context;
	
	public PitchListBinder(Context context) {
		super(R.layout.item_pitchtab);
		this.context = context;
	}

	@Override
	public void bindView( PitchModeItem entity, int index, final int position, View view,  Context context) {
		final PitchListHolder holder;
		
		if (view.getTag() != null) {
			holder = (PitchListHolder) view.getTag();
		} else {
			holder = new PitchListHolder(view);
		}
		
		// Only unselected items get button_item_pitchtab; no background is set here for a selected
		// item.
		if(entity.getSelected() == false) {
			holder.llPitchItem.setBackgroundResource(R.drawable.button_item_pitchtab);
		}
		
		holder.tvText.setText(entity.getName());
		holder.ivMark.setBackgroundResource(entity.getDrawableId());
		
		
	}

	@Override
	public BaseViewHolder createViewHolder(View view) {
		return new PitchListHolder(view);
	}

}
