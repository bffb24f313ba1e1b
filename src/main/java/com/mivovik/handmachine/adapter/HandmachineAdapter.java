/*
 * Fills grid cells with HandmachineFucModel button names and hides the name of any item whose
 * isEnable is false. It also overrides isEnabled with the same flag, so the grid treats disabled
 * cells as not selectable or clickable.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.HandmachineFucModel;

public class HandmachineAdapter extends MyBaseAdapter<HandmachineFucModel> {
	public final class ViewHolder {
		public TextView btnName;

		public ViewHolder(View view) {
			btnName = (TextView) view.findViewById(R.id.handmachine_btn_name);
		}
	}

	public HandmachineAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		HandmachineFucModel item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(
					R.layout.fragment_handmachine_gridview_item, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A disabled item's text is set to GONE, but the cell itself is still returned and keeps
		// its slot in the grid.
		viewHolder.btnName
				.setVisibility(item.isEnable() == true ? View.VISIBLE
						: View.GONE);
		viewHolder.btnName.setText(item.getBtnName());

		return convertView;
	}

	/**
	 * Reads the same flag as getView, so a hidden cell is also not clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return mDatas.get(position).isEnable();
	}
}
