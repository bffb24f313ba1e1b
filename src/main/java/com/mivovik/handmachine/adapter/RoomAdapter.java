/*
 * Shows RoomModel names as rows and adds prefix search over them. search fills the inherited
 * mSearch list and sets isSearch, which switches getCount and getItem in the base class and the
 * item lookup in getView to the filtered list.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.RoomModel;

public class RoomAdapter extends MyBaseAdapter<RoomModel> {
	public final class ViewHolder {
		public TextView roomName;
		public ViewHolder(View view) {
			roomName = (TextView) view.findViewById(R.id.roomName);
		}
	}
	
	public RoomAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The row must be taken from the same list that getCount uses, or positions would not
		// match while a search is active.
		RoomModel item = isSearch ? mSearch.get(position) : mDatas.get(position);
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_room, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.roomName.setText(item.getRoomName());
		return convertView;
	}
	
	public void search(String s) {
		// With no rooms loaded, the search state is left unchanged.
		if (mDatas == null || mDatas.size() == 0) {
			return;
		}
		
		// An empty query ends an active search. If no search is active, an empty query falls
		// through and every name matches startsWith(""), so mSearch becomes a full copy.
		if (s.isEmpty() && isSearch) {
			isSearch = false;
			notifyDataSetChanged();
			return;
		}
		
		isSearch = true;
		mSearch.clear();
		
		for (RoomModel room : mDatas) {
			// Case-sensitive prefix match. For example, "10" matches "101" and "10A" but not
			// "A10".
			if (room.getRoomName().startsWith(s)) {
				mSearch.add(room);
			}
		}
		
		notifyDataSetChanged();
	}
}
