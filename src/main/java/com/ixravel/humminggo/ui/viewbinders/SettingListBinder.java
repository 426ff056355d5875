/*
 * Binds a SettingEntity to a settings row from item_setting. The name is always written, and the
 * id decides which of the row's two blocks is visible. The holder comes from the view tag that
 * ViewBinder.createView sets.
 */
package com.ixravel.humminggo.ui.viewbinders;

import android.content.Context;
import android.view.View;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.model.SettingEntity;
import com.ixravel.humminggo.ui.viewholders.BaseViewHolder;
import com.ixravel.humminggo.ui.viewholders.SettingListHolder;

public class SettingListBinder extends ViewBinder<SettingEntity>{
	
	Context context;
	
	public SettingListBinder(Context context) {
		super(R.layout.item_setting);
		this.context = context;
	}

	@Override
	public void bindView( SettingEntity entity, int index, final int position, View view,  Context context) {
		final SettingListHolder holder;
		
		if (view.getTag() != null) {
			holder = (SettingListHolder) view.getTag();
		} else {
			holder = new SettingListHolder(view);
		}
		
		// An id of -1 shows llLast and hides llItem, and any other id does the reverse. Both are
		// set on every bind, so a reused row never keeps the previous row's choice.
		if(-1 == entity.getId()){
			holder.llItem.setVisibility(View.GONE);
			holder.llLast.setVisibility(View.VISIBLE);
		}else{
			holder.llItem.setVisibility(View.VISIBLE);
			holder.llLast.setVisibility(View.GONE);
		}
		
		holder.tvName.setText(entity.getName());
	}

	@Override
	public BaseViewHolder createViewHolder(View view) {
		return new SettingListHolder(view);
	}

}
