/*
 * Adapter that shows each RecordModel from mDatas as an item_record row: a label chosen by the
 * record's type, with its name when it has one, and the record's date. Row views are recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.RecordModel;

public class RecordAdapter extends MyBaseAdapter<RecordModel> {
	public final class ViewHolder {
		public TextView name;
		public TextView date;
		public ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.record_name);
			date = (TextView) view.findViewById(R.id.record_date);
		}
	}

	public RecordAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		RecordModel item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_record, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Type label (0 card, 1 id, 2 and 3 without a name), then the name when there is one.
		String label = mContext.getResources().getStringArray(R.array.views_record_types)[item.getType()];
		// item.getType() indexes views_record_types directly, so it must lie within that array.
		// With the name "Lobby", the row reads the label followed by ": Lobby"; with a null name,
		// it shows only the label.
		viewHolder.name.setText(item.getName() == null ? label : label + ": " + item.getName());
		viewHolder.date.setText(item.getDate());
		return convertView;
	}
}
