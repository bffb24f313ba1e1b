/*
 * Shows CardModel items as rows with a name, a card value and a checkbox image, and supports a
 * multi-select edit mode through each item's isCheck flag. getView reads the inherited isEdit flag
 * to decide whether the checkbox appears. setEdit clears every selection when edit mode starts,
 * and allChoose toggles the whole list between all checked and all unchecked. Neither method calls
 * notifyDataSetChanged, so the caller must refresh the list afterwards.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.CardModel;

public class CardAdapter extends MyBaseAdapter<CardModel>{
	/**
	 * Holds the row's child views, found once at inflation and stored as the row's tag, so
	 * recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView name;
		public TextView card;
		public ImageView ck;
		public ViewHolder(View view){
			name = (TextView) view.findViewById(R.id.name);
			card = (TextView) view.findViewById(R.id.card);
			ck = (ImageView) view.findViewById(R.id.checkbox);
		}
	}

	public CardAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		CardModel item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_card, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.name.setText(item.getName());
		viewHolder.card.setText(item.getCard());
		
		// The checkbox is INVISIBLE outside edit mode rather than GONE, so the row keeps the
		// checkbox's space and its text does not shift when the mode changes.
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
		// Selections are reset only when edit mode is entered, so leaving edit mode keeps the last
		// flags until the next entry.
		if (isEdit) {
			for (int i = 0; i < mDatas.size(); i++) {
				mDatas.get(i).isCheck = false;
			}
		}
	}
	
	public void allChoose() {
		// Stays true only if no item is unchecked. For an empty list it stays true and the second
		// loop has nothing to change.
		boolean isAllChoose = true;
		for (int j = 0; j < mDatas.size(); j++) {
			if (mDatas.get(j).isCheck == false) {
				isAllChoose = false;
				break;
			}
		}
		
		// Example: flags [true, false] give isAllChoose false, so both become true. Flags [true,
		// true] give true, so both become false.
		for (int i = 0; i < mDatas.size(); i++) {
			CardModel item = mDatas.get(i);
			item.isCheck = !isAllChoose;
		}
	}
}
