/*
 * Shows LockModel values as rows with a lock text and a checkbox image, and supports a
 * multi-select edit mode through each item's isCheck flag. getView shows the checkbox only while
 * the inherited isEdit flag is set. setEdit clears all flags when edit mode starts, and allChoose
 * toggles the whole list. Neither notifies the list.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.LockModel;

public class LockAdapter extends MyBaseAdapter<LockModel>{
	/**
	 * Keeps the lock text and checkbox found at inflation, stored as the row tag for reuse.
	 */
	public final class ViewHolder {
		public TextView lock;
		public ImageView ck;
		public ViewHolder(View view){
			lock = (TextView) view.findViewById(R.id.lock);
			ck = (ImageView) view.findViewById(R.id.checkbox);
		}
	}

	public LockAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		LockModel item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_lock, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.lock.setText(item.getLock());
		
		// The checkbox is INVISIBLE outside edit mode rather than GONE, so the lock text keeps the
		// same position in both modes.
		if (isEdit) {
			viewHolder.ck.setVisibility(View.VISIBLE);
			if (item.isCheck) {
				viewHolder.ck.setImageResource(R.drawable.checked_checkbox);
			} else {
				viewHolder.ck.setImageResource(R.drawable.unchecked_checkbox);
			}
		} else {
			viewHolder.ck.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	@Override
	public void setEdit(boolean isEdit) {
		super.setEdit(isEdit);
		
		// Only entering edit mode resets selections; turning it off leaves the flags as they are.
		if (isEdit) {
			for (int i = 0; i < mDatas.size(); i++) {
				mDatas.get(i).isCheck = false;
			}
		}
	}
	
	public void allChoose() {
		// Example: [false, true] gives false, so both end up checked. [true, true] gives true, so
		// both end up unchecked. An empty list leaves nothing to change.
		boolean isAllChoose = true;
		for (int j = 0; j < mDatas.size(); j++) {
			if (mDatas.get(j).isCheck == false) {
				isAllChoose = false;
				break;
			}
		}
		
		for (int i = 0; i < mDatas.size(); i++) {
			LockModel item = mDatas.get(i);
			item.isCheck = !isAllChoose;
		}
	}
}
