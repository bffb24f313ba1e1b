/*
 * Provides the shared list storage and edit/search flags used by the adapters in this package.
 * Subclasses read mDatas, mSearch, isSearch and isEdit directly. getCount and getItem switch to
 * mSearch while isSearch is set. The data-changing methods differ in whether they call
 * notifyDataSetChanged.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas = new ArrayList<T>();
	/**
	 * Filtered subset used instead of mDatas by getCount and getItem while isSearch is true.
	 */
	protected List<T> mSearch = new ArrayList<T>();
	protected boolean isSearch = false;
	protected boolean isEdit = false;

	public MyBaseAdapter(Context context) {
		mContext = context;
	}

	public List<T> getDatas() {
		return mDatas;
	}

	@Override
	public int getCount() {
		return isSearch ? mSearch.size() : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return isSearch ? mSearch.get(position) : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change when items are inserted or removed.
		return position;
	}

	/**
	 * Empties the list without notifying, so the caller must refresh the view.
	 */
	public void clear() {
		if (mDatas != null && !mDatas.isEmpty()) {
			mDatas.clear();
		}
	}

	public void addItem(T data) {
		if (data != null) {
			mDatas.add(data);
		}
	}

	/**
	 * Notifies even when nothing was added, for example when datas is null or empty.
	 */
	public void addDatas(List<T> datas) {
		if (mDatas != null && datas != null && !datas.isEmpty()) {
			mDatas.addAll(datas);
		}

		 notifyDataSetChanged();
	}

	public void notifyAdapter(List<T> datas) {
		// Stores the caller's list reference, so later changes the caller makes to that list are
		// what the adapter shows.
		mDatas = datas;
		notifyDataSetChanged();
	}

	/**
	 * Same replacement as notifyAdapter but without notifying.
	 */
	public void setDatas(List<T> datas) {
		mDatas = datas;
	}
	
	public void setData(int position, T data){
		mDatas.set(position, data);
	}
	
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
	
	public boolean isEdit() {
		return isEdit;
	}
}
