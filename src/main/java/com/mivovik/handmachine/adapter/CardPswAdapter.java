/*
 * Shows CardPswModel entries as rows that are either a card entry or a password entry, chosen by
 * whether the password is empty. Beneath the main line, each row shows optional markers: an
 * encrypt marker, a counter-lock marker, seven weekday markers taken from the bits of getWeeks,
 * and a start/end date-time text. In edit mode that information area is replaced by a checkbox
 * backed by each item's isCheck flag. setEdit clears the flags when edit mode starts, and
 * allChoose toggles all of them. Neither method notifies the list.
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
import com.mivovik.handmachine.model.CardPswModel;

public class CardPswAdapter extends MyBaseAdapter<CardPswModel> {
	/**
	 * Caches the label, the main texts, the checkbox and every marker view of one inflated row, so
	 * a recycled row can be rebound without lookups.
	 */
	public final class ViewHolder {
		public TextView label;
		public TextView name;
		public TextView card;
		public ImageView ck;

		public LinearLayout info_area;
		public TextView id_encrypt;
		public TextView counter_lock;
		public TextView week1;
		public TextView week2;
		public TextView week3;
		public TextView week4;
		public TextView week5;
		public TextView week6;
		public TextView week7;
		public TextView s_e_dt;

		public ViewHolder(View view) {
			label = (TextView) view.findViewById(R.id.label);
			name = (TextView) view.findViewById(R.id.name);
			card = (TextView) view.findViewById(R.id.card);
			ck = (ImageView) view.findViewById(R.id.checkbox);

			info_area = (LinearLayout) view.findViewById(R.id.info_area);
			id_encrypt = (TextView) view.findViewById(R.id.id_encrypt);
			counter_lock = (TextView) view.findViewById(R.id.counter_lock);
			week1 = (TextView) view.findViewById(R.id.week1);
			week2 = (TextView) view.findViewById(R.id.week2);
			week3 = (TextView) view.findViewById(R.id.week3);
			week4 = (TextView) view.findViewById(R.id.week4);
			week5 = (TextView) view.findViewById(R.id.week5);
			week6 = (TextView) view.findViewById(R.id.week6);
			week7 = (TextView) view.findViewById(R.id.week7);
			s_e_dt = (TextView) view.findViewById(R.id.s_e_dt);
		}
	}

	public CardPswAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		CardPswModel item = mDatas.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_cardpsw, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// An empty password means a card entry: it gets the blue card label and shows both the
		// name and the card text. Otherwise the green password label is used, the password goes
		// into the name field, and the card text is hidden with GONE.
		if (item.getPassword().isEmpty()) {
			viewHolder.label.setText(mContext
					.getString(R.string.text_card_label_c));
			viewHolder.label.setBackgroundColor(mContext.getResources()
					.getColor(R.color.blue));
			viewHolder.name.setText(item.getName());
			viewHolder.card.setVisibility(View.VISIBLE);
			viewHolder.card.setText(item.getCard());
		} else {
			viewHolder.label.setText(mContext
					.getString(R.string.text_password_label_p));
			viewHolder.label.setBackgroundColor(mContext.getResources()
					.getColor(R.color.green));
			viewHolder.name.setText(item.getPassword());
			viewHolder.card.setVisibility(View.GONE);
		}

		// Each marker is shown only when its field equals exactly 1. Any other value hides it.
		viewHolder.id_encrypt.setVisibility(item.getEncrypt() == 1 ? View.VISIBLE:View.GONE);
		viewHolder.counter_lock.setVisibility(item.getCounter_lock() == 1 ? View.VISIBLE:View.GONE);
		// Each weekday marker N follows bit N-1 of getWeeks. For example, weeks 0x05 (binary 101)
		// shows week1 and week3 and hides the other five.
		viewHolder.week1.setVisibility(getWeek(1, item) ? View.VISIBLE:View.GONE);
		viewHolder.week2.setVisibility(getWeek(2, item) ? View.VISIBLE:View.GONE);
		viewHolder.week3.setVisibility(getWeek(3, item) ? View.VISIBLE:View.GONE);
		viewHolder.week4.setVisibility(getWeek(4, item) ? View.VISIBLE:View.GONE);
		viewHolder.week5.setVisibility(getWeek(5, item) ? View.VISIBLE:View.GONE);
		viewHolder.week6.setVisibility(getWeek(6, item) ? View.VISIBLE:View.GONE);
		viewHolder.week7.setVisibility(getWeek(7, item) ? View.VISIBLE:View.GONE);
		
		// A start value beginning with "00" hides the date range. Otherwise the range is shown as
		// start and end joined by "/".
		if (item.getStart_date_time().startsWith("00")) {
			viewHolder.s_e_dt.setVisibility(View.GONE);
		} else {
			viewHolder.s_e_dt.setVisibility(View.VISIBLE);
			viewHolder.s_e_dt.setText(item.getStart_date_time() + "/" + item.getEnd_date_time());
		}
		
		// This block must stay after the date-time block, because edit mode overrides the
		// visibility set there. Outside edit mode, that earlier visibility is left as it was set.
		if (isEdit) {
			viewHolder.ck.setVisibility(View.VISIBLE);
			viewHolder.info_area.setVisibility(View.GONE);
			viewHolder.s_e_dt.setVisibility(View.GONE);
			if (item.isCheck) {
				viewHolder.ck.setImageResource(R.drawable.checked_checkbox);
			} else {
				viewHolder.ck.setImageResource(R.drawable.unchecked_checkbox);
			}
		} else {
			viewHolder.ck.setVisibility(View.INVISIBLE);
			// The info area is set back to VISIBLE here because a recycled row may have been
			// hidden by edit mode.
			viewHolder.info_area.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public void setEdit(boolean isEdit) {
		super.setEdit(isEdit);
		if (isEdit) {
			// Selections are cleared only on entering edit mode, so leaving it keeps the flags.
			for (int i = 0; i < mDatas.size(); i++) {
				mDatas.get(i).isCheck = false;
			}
		}
	}

	public void allChoose() {
		// Every item checked means all are unchecked next; any unchecked item means all are
		// checked. An empty list changes nothing.
		boolean isAllChoose = true;
		for (int j = 0; j < mDatas.size(); j++) {
			if (!mDatas.get(j).isCheck) {
				isAllChoose = false;
				break;
			}
		}

		for (int i = 0; i < mDatas.size(); i++) {
			CardPswModel item = mDatas.get(i);
			item.isCheck = !isAllChoose;
		}
	}

	/**
	 * Returns bit (week - 1) of getWeeks, masked to 0 or 1, for week 1 to 7. Example: weeks 0x40
	 * with week 7 shifts by 6 and yields true. Any week outside 1 to 7 returns true.
	 */
	private boolean getWeek(int week, CardPswModel model) {
		boolean result = false;
		if (week == 1) {
			byte b = (byte) ((model.getWeeks()) & 0x1);
			result = (b == 0x01) ? true : false;
		} else if (week == 2) {
			byte b = (byte) (((model.getWeeks()) >> 1) & 0x1);
			result = (b == 0x01) ? true : false;
		} else if (week == 3) {
			byte b = (byte) (((model.getWeeks()) >> 2) & 0x1);
			result = (b == 0x01) ? true : false;
		} else if (week == 4) {
			byte b = (byte) (((model.getWeeks()) >> 3) & 0x1);
			result = (b == 0x01) ? true : false;
		} else if (week == 5) {
			byte b = (byte) (((model.getWeeks()) >> 4) & 0x1);
			result = (b == 0x01) ? true : false;
		} else if (week == 6) {
			byte b = (byte) (((model.getWeeks()) >> 5) & 0x1);
			result = (b == 0x01) ? true : false;
		} else if (week == 7) {
			byte b = (byte) (((model.getWeeks()) >> 6) & 0x1);
			result = (b == 0x01) ? true : false;
		} else {
			result = true;
		}
		return result;
	}
}
