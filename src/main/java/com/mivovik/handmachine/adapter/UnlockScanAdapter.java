/*
 * Shows BleDevExModel entries as scan rows with the wrapped device's name and address. A lock icon
 * and a state label reflect whether the entry is connected. Each row is rebuilt from the model on
 * every getView call, so updating isConnected and refreshing the list is enough to change the icon
 * and label.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.BleDevExModel;

public class UnlockScanAdapter extends MyBaseAdapter<BleDevExModel> {
	/**
	 * Holds the icon, name, address and state views of one inflated row, stored as its tag for
	 * recycling.
	 */
	public final class ViewHolder {
		public ImageView scanBleImg;
		public TextView scanBleName;
		public TextView scanBleMac;
		public TextView scanBleState;

		public ViewHolder(View view) {
			scanBleImg = (ImageView) view.findViewById(R.id.scanble_img);
			scanBleName = (TextView) view.findViewById(R.id.scanble_name);
			scanBleMac = (TextView) view.findViewById(R.id.scanble_mac);
			scanBleState = (TextView) view.findViewById(R.id.scanble_state);
		}
	}

	public UnlockScanAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		BleDevExModel item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater
					.inflate(R.layout.item_unlock_scan, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// getDevice must not return null here, since its name and address are read directly.
		viewHolder.scanBleName.setText(item.getDevice().getName());
		viewHolder.scanBleMac.setText(item.getDevice().getAddress());

		// A connected entry shows the "on" icon and the state label. Otherwise it shows the "off"
		// icon and hides the label with GONE. Both branches set both views, so a recycled row
		// never shows the previous device's state.
		if (item.isConnected()) {
			viewHolder.scanBleImg.setImageResource(R.drawable.icon_scan_lock_on);
			viewHolder.scanBleState.setVisibility(View.VISIBLE);
		} else {
			viewHolder.scanBleImg.setImageResource(R.drawable.icon_scan_lock_off);
			viewHolder.scanBleState.setVisibility(View.GONE);
		}

		return convertView;
	}
}
