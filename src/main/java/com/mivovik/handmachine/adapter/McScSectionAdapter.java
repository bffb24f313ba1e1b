/*
 * Shows McScSectionModel entries as rows with three labelled texts. The MC and SC values are
 * formatted through StringUtil.intTo3Place behind fixed "MC:" and "SC:" prefixes, and the section
 * number follows a localized label and a colon. There is no edit or search handling, and every row
 * is read straight from the full list.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.McScSectionModel;
import com.mivovik.handmachine.utils.StringUtil;

public class McScSectionAdapter extends MyBaseAdapter<McScSectionModel> {
	public final class ViewHolder {
		public TextView mc;
		public TextView sc;
		public TextView section;

		public ViewHolder(View view) {
			mc = (TextView) view.findViewById(R.id.mc);
			sc = (TextView) view.findViewById(R.id.sc);
			section = (TextView) view.findViewById(R.id.section);
		}
	}

	public McScSectionAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		McScSectionModel item = mDatas.get(position);

		// A new row is inflated only when no recycled view is passed; otherwise the holder stored
		// in its tag is reused.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater
					.inflate(R.layout.item_mcscsection, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.mc.setText("MC:" + StringUtil.intTo3Place(item.getMc()));
		viewHolder.sc.setText("SC:" + StringUtil.intTo3Place(item.getSc()));
		// The label comes from string resources and is joined with ":" and the raw section value,
		// so the section text is not run through intTo3Place.
		viewHolder.section.setText(mContext
				.getString(R.string.general_section_num)
				+ ":" + item.getSection());
		return convertView;
	}
}
