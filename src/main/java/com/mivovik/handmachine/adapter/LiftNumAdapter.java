/*
 * Adapter that shows each lift number string from mDatas, such as "3" from
 * DBHelper.getAllLiftNumL, placed into the views_lift format on an item_liftnum row. Row views are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;

public class LiftNumAdapter extends MyBaseAdapter<String> {
	public final class ViewHolder {
		public TextView liftNum;
		public ViewHolder(View view) {
			liftNum = (TextView) view.findViewById(R.id.liftnum);
		}
	}

	public LiftNumAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		String item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_liftnum, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.liftNum.setText(mContext.getString(R.string.views_lift, item));
		return convertView;
	}
}
