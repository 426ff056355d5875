/*
 * Binds a Chord to a chord list row inflated from item_chord: a check image shows whether the
 * chord is selected, and a text view shows the chord text. The row's holder comes from the view
 * tag that ViewBinder.createView sets.
 */
package com.ixravel.humminggo.ui.viewbinders;

import android.content.Context;
import android.view.View;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.model.Chord;
import com.ixravel.humminggo.ui.viewholders.BaseViewHolder;
import com.ixravel.humminggo.ui.viewholders.ChordListHolder;

public class ChordListBinder extends ViewBinder<Chord>{
	
	Context context;
	
	public ChordListBinder(Context context) {
		super(R.layout.item_chord);
		this.context = context;
	}

	@Override
	public void bindView( Chord entity, int index, final int position, View view,  Context context) {
		final ChordListHolder holder;
		
		// Rows made by createView carry their holder as a tag. An untagged view gets a fresh
		// holder, which is not stored back as the tag.
		if (view.getTag() != null) {
			holder = (ChordListHolder) view.getTag();
		} else {
			holder = new ChordListHolder(view);
		}
		
		if(entity.isSelected() == true) {
			holder.ivSelected.setBackgroundResource(R.drawable.humming_timing_chk_on);
		}else
			holder.ivSelected.setBackgroundResource(R.drawable.humming_timing_chk);
		
		holder.tvValue.setText(entity.getChordText());
	}

	@Override
	public BaseViewHolder createViewHolder(View view) {
		return new ChordListHolder(view);
	}

}
