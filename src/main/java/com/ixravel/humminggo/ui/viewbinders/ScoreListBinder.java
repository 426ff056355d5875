/*
 * Binds a ScoreFile to a score list row from item_score. An entity with id -1 shows the row's
 * llLast block instead of a score. Any other entity shows its name and gets fresh favorite and
 * delete click handlers. A favorite toggle is written to the application's score database before
 * the OnClickItemListener set through setOnClickItemListener is told; a delete is only forwarded
 * to that listener.
 */
package com.ixravel.humminggo.ui.viewbinders;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.model.ScoreFile;
import com.ixravel.humminggo.ui.viewholders.BaseViewHolder;
import com.ixravel.humminggo.ui.viewholders.ScoreListHolder;

public class ScoreListBinder extends ViewBinder<ScoreFile>{
	/**
	 * Optional. When it is null, favorite toggles are still persisted but no callback fires, and
	 * delete does nothing.
	 */
	private OnClickItemListener mListener;
	Context context;
	
	public ScoreListBinder(Context context) {
		super(R.layout.item_score);
		this.context = context;
	}

	@Override
	public void bindView( final ScoreFile entity, int index, final int position, View view,  Context context) {
		final ScoreListHolder holder;
		
		if (view.getTag() != null) {
			holder = (ScoreListHolder) view.getTag();
		} else {
			holder = new ScoreListHolder(view);
		}
		
		if(-1 == entity.getId()){
			holder.llItem.setVisibility(View.GONE);
			holder.llLast.setVisibility(View.VISIBLE);
			
		}else{
			holder.llItem.setVisibility(View.VISIBLE);
			holder.llLast.setVisibility(View.GONE);
			holder.tvScoreName.setText(entity.getScoreName());
			
			// Handlers are replaced on every bind, so a reused row acts on the entity and position
			// it currently shows rather than on an earlier one.
			holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					entity.setFavorited(!entity.isFavorited());
					HummingGoApplication.getInstance().getScoreDatabase().updateScore(entity);
					if(entity.isFavorited()== true){
						// The toast uses the context stored by the constructor, not the one passed
						// to bindView.
						Toast.makeText(ScoreListBinder.this.context, R.string.added_this_score_to_favorites, Toast.LENGTH_SHORT).show();
					}
					if( mListener != null){
						mListener.onFavoriteItem(position, entity);
					}
				}
			});
			
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( mListener == null){
						return ;
					}
					mListener.onDeleteItem(position, entity);
				}
			});
		}
	}

	@Override
	public BaseViewHolder createViewHolder(View view) {
		return new ScoreListHolder(view);
	}

	public void setOnClickItemListener(OnClickItemListener listener){
		mListener = listener;
	}
	
	/**
	 * Row action callbacks. Of these, this binder calls onFavoriteItem and onDeleteItem.
	 */
	public interface OnClickItemListener{
		public void onSelectItem(int position, ScoreFile item);
		public void onLongClickItem(int position, ScoreFile item);
		public void onFavoriteItem(int position, ScoreFile item);
		public void onDeleteItem(int position, ScoreFile item);
	}
}
