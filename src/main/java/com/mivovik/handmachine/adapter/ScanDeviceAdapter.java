package com.mivovik.handmachine.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;

/**
 * Lists BluetoothDevice objects as rows with a display name and the device address. When the name
 * starts with the literal prefix "Sy" and is longer than two characters, that prefix is removed
 * before display.
 */
public class ScanDeviceAdapter extends MyBaseAdapter<BluetoothDevice> {
	public final class ViewHolder {
		public TextView scanBleName;
		public TextView scanBleMac;

		public ViewHolder(View view) {
			scanBleName = (TextView) view.findViewById(R.id.scanble_name);
			scanBleMac = (TextView) view.findViewById(R.id.scanble_mac);
		}
	}

	public ScanDeviceAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		BluetoothDevice item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_scanble, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String name = item.getName();
		// The length check keeps a name of exactly "Sy" unchanged. A null name skips the check and
		// is passed to setText as it is. Example: "SyABC" is shown as "ABC".
		if (name != null && name.length() > 2
				&& name.substring(0, 2).equals("Sy")) {
			name = name.substring(2);
		}
		viewHolder.scanBleName.setText(name);
		// The address is shown as returned by getAddress, without changes.
		viewHolder.scanBleMac.setText(item.getAddress());
		

		return convertView;
	}
}
