/*
 * Binds a TimeSignature to a time signature row from item_timesign. The check image shows
 * humming_timing_chk_on when selected and humming_timing_chk otherwise, and the text shows
 * getTimeSignString. It reuses holders from the view tag in the same way as the other ViewBinder
 * subclasses.
 */
package com.ixravel.humminggo.ui.viewbinders;

import android.content.Context;
import android.view.View;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.model.TimeSignature;
import com.ixravel.humminggo.ui.viewholders.BaseViewHolder;
import com.ixravel.humminggo.ui.viewholders.TimeSignListHolder;

public class TimeSignListBinder extends ViewBinder<TimeSignature>{
	
	Context context;
	
	public TimeSignListBinder(Context context) {
		super(R.layout.item_timesign);
		this.context = context;
	}

	@Override
	public void bindView( TimeSignature entity, int index, final int position, View view,  Context context) {
		final TimeSignListHolder holder;
		
		// An untagged view gets a new holder that is not saved as its tag, so the lookups repeat
		// on that view's next bind.
		if (view.getTag() != null) {
			holder = (TimeSignListHolder) view.getTag();
		} else {
			holder = new TimeSignListHolder(view);
		}
		
		if(entity.isSelected() == true) {
			holder.ivSelected.setBackgroundResource(R.drawable.humming_timing_chk_on);
		}else
			holder.ivSelected.setBackgroundResource(R.drawable.humming_timing_chk);
		
		holder.tvValue.setText(entity.getTimeSignString());
	}

	@Override
	public BaseViewHolder createViewHolder(View view) {
		return new TimeSignListHolder(view);
	}

}
