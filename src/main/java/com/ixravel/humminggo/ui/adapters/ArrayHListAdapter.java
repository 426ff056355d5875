/*
 * Shows a list of untyped items in a RecyclerView, with one HViewBinder both creating each row's
 * holder and filling it, and reports taps as adapter positions to an optional listener.
 */
package com.ixravel.humminggo.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.humminggo.ui.viewbinders.HViewBinder;

import java.util.ArrayList;

/**
 * RecyclerView adapter over a list of entities; rows are made and filled by an HViewBinder, and
 * a tap on a row reports its position.
 */
public class ArrayHListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnItemClickListener {
		public void onItemClicked(int index);
	}

	private Context mContext;
	/**
	 * Raw because items are stored as Object; bindViewHolder is called unchecked, so each item
	 * must match the binder's type.
	 */
	@SuppressWarnings("rawtypes")
	private HViewBinder mBinder;
	private OnItemClickListener mListener;
	private ArrayList<Object> mItems = new ArrayList<>();

	public ArrayHListAdapter(Context context, HViewBinder<?> binder, OnItemClickListener listener) {
		mContext = context;
		mBinder = binder;
		mListener = listener;
	}

	/**
	 * Neither clear nor add notifies the RecyclerView; the caller calls a notify method after
	 * changing the items.
	 */
	public void clear() {
		mItems.clear();
	}

	/**
	 * The item must be of the type the binder binds.
	 */
	public void add(Object item) {
		mItems.add(item);
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		final RecyclerView.ViewHolder holder = mBinder.createView(mContext);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, not captured at creation, because the holder
				// is reused for other rows; NO_POSITION during a pending layout change is ignored.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION && mListener != null) {
					mListener.onItemClicked(position);
				}
			}
		});
		return holder;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		mBinder.bindViewHolder(mItems.get(position), position, position, holder, mContext);
	}
}
