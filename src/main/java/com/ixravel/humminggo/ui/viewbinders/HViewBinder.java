/*
 * RecyclerView counterpart of ViewBinder, where a subclass supplies createViewHolder and
 * bindViewHolder. createView inflates the layout in mLayoutResId with no parent and wraps it in a
 * holder. That holder is passed straight to bindViewHolder instead of being read back from a view
 * tag.
 */
package com.ixravel.humminggo.ui.viewbinders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class HViewBinder<T>{
	
	private int mLayoutResId;
	
	public HViewBinder(int layoutResId){
		mLayoutResId = layoutResId;
	}
	
	public void setLayoutResId(int resId) {
		mLayoutResId = resId;
	}
	
	public RecyclerView.ViewHolder createView(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		View view = inflater.inflate(mLayoutResId, null);
		view.setTag(createViewHolder(view));
		
		return createViewHolder(view);
	}
	
	public abstract RecyclerView.ViewHolder createViewHolder(View view);
	
	public abstract void bindViewHolder(T entity, final int index, final int position, RecyclerView.ViewHolder holder, Context context);
}
