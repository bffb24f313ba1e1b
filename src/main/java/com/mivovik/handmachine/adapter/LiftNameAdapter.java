/*
 * Adapter that shows each stored lift-name entry as an item_liftname row, recycling row views
 * through a ViewHolder kept in the view's tag. Items come from MyBaseAdapter's mDatas.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.LiftNameModel;

public class LiftNameAdapter extends MyBaseAdapter<LiftNameModel> {
	public final class ViewHolder {
		public TextView liftName;
		public ViewHolder(View view) {
			liftName = (TextView) view.findViewById(R.id.liftname);
		}
	}

	public LiftNameAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		LiftNameModel item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflated without a parent. The holder goes into the tag so that recycled rows skip
			// findViewById.
			convertView = inflater.inflate(R.layout.item_liftname, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Only the lift number is shown, put into the views_lift format; the model's name data is
		// not displayed.
		viewHolder.liftName.setText(mContext.getString(R.string.views_lift, String.valueOf(item.getLiftnum())));
		return convertView;
	}
}
