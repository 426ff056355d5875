package com.ixravel.humminggo.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixravel.humminggo.ui.viewbinders.ViewBinder;

import java.util.ArrayList;

/**
 * ListView adapter over a list of entities; rows are made and filled by a ViewBinder.
 */
public class ArrayListAdapter<T> extends BaseAdapter {

	private Activity mActivity;
	private ViewBinder<T> mBinder;
	private ArrayList<T> mItems = new ArrayList<>();

	public ArrayListAdapter(Activity activity, ViewBinder<T> binder) {
		mActivity = activity;
		mBinder = binder;
	}

	public void add(T item) {
		mItems.add(item);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row keeps the holder createView tagged it with, so the binder can reuse it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mBinder.createView(mActivity);
		}
		mBinder.bindView(getItem(position), position, position, view, mActivity);
		return view;
	}
}
