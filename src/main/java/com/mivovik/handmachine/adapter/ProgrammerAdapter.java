/*
 * Builds grid cells for HandmachineFucModel items, each with an icon from getBtnImg and a text
 * from getBtnName. The whole button layout is hidden for items whose isEnable is false. isEnabled
 * reports the same flag, so those cells do not respond to clicks either.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.HandmachineFucModel;

public class ProgrammerAdapter extends MyBaseAdapter<HandmachineFucModel> {
	public final class ViewHolder {
		public LinearLayout btn;
		public TextView text;
		public ImageView img;

		public ViewHolder(View view) {
			btn = (LinearLayout) view.findViewById(R.id.btn);
			text = (TextView) view.findViewById(R.id.text);
			img = (ImageView) view.findViewById(R.id.icon);
		}
	}

	public ProgrammerAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		HandmachineFucModel item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater
					.inflate(R.layout.item_programmer, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The icon and text are still bound for a disabled item, but they sit inside the hidden
		// button layout.
		viewHolder.btn.setVisibility(item.isEnable() == true ? View.VISIBLE
				: View.GONE);
		// getBtnImg must return a drawable resource id, because it is passed to setImageResource.
		viewHolder.img.setImageResource(item.getBtnImg());
		viewHolder.text.setText(item.getBtnName());

		return convertView;
	}

	/**
	 * Kept in step with the visibility in getView, so a hidden button also cannot be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return mDatas.get(position).isEnable();
	}
}
