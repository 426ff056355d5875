package com.ixravel.humminggo.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.humminggo.model.ScoreFile;
import com.ixravel.humminggo.ui.viewbinders.ScoreListBinder;

import java.util.ArrayList;

/**
 * RecyclerView adapter over the caller's own list of scores: the caller may remove items from that
 * list and call notifyDataSetChanged. Rows are item_score views made and filled by
 * ScoreListBinder, which reports the favourite and delete buttons; a tap or long press on a row
 * selects it.
 */
public class ScoreListAdapter extends RecyclerView.Adapter<ScoreListAdapter.RowHolder> {

	public interface OnClickItemListener extends ScoreListBinder.OnClickItemListener {
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		RowHolder(View itemView) {
			super(itemView);
		}
	}

	private Context mContext;
	private ArrayList<ScoreFile> mItems;
	private ScoreListBinder mBinder;
	private OnClickItemListener mListener;

	/**
	 * The context must be an Activity: ScoreListBinder inflates its rows through one.
	 */
	public ScoreListAdapter(Context context, ArrayList<ScoreFile> items) {
		mContext = context;
		mItems = items;
		mBinder = new ScoreListBinder(context);
	}

	public void setOnClickItemListener(OnClickItemListener listener) {
		mListener = listener;
		mBinder.setOnClickItemListener(listener);
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@NonNull
	@Override
	public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = mBinder.createView((Activity) mContext);
		// The binder inflates without a parent, so the row's full width is restored here.
		view.setLayoutParams(new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new RowHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RowHolder holder, final int position) {
		final ScoreFile item = mItems.get(position);
		mBinder.bindView(item, position, position, holder.itemView, mContext);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onSelectItem(position, item);
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mListener.onLongClickItem(position, item);
				return true;
			}
		});
	}
}
