/*
 * Base for list row binders that keep their holder in the view tag. createView inflates the layout
 * resource with no parent and tags the view with the subclass's holder. bindView later fills that
 * view for one entity.
 */
package com.ixravel.humminggo.ui.viewbinders;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ixravel.humminggo.ui.viewholders.BaseViewHolder;

public abstract class ViewBinder<T>{
	
	private int mLayoutResId;
	
	public ViewBinder(int layoutResId){
		mLayoutResId = layoutResId;
	}
	
	/**
	 * Only views created after this call use the new layout.
	 */
	public void setLayoutResId(int resId) {
		mLayoutResId = resId;
	}
	
	public View createView(Activity activity){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
		View view = inflater.inflate(mLayoutResId, null);
		view.setTag(createViewHolder(view));
		
		return view;
	}
	
	public abstract BaseViewHolder createViewHolder(View view);
	
	public abstract void bindView(T entity, final int index, final int position, View view, Context context);
}
