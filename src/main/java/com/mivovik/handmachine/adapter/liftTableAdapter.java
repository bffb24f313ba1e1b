/*
 * Shows each LiftTableModel as one row inflated from item_lift: a TextView with the item's name,
 * on a red background when isControl() is true and green otherwise. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.mivovik.handmachine.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.model.LiftTableModel;

public class liftTableAdapter extends MyBaseAdapter<LiftTableModel>{

	public liftTableAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		final LiftTableModel model=mDatas.get(pos);
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in the tag, so findViewById runs only once
		// per inflated row.
		if(v==null){
			v=LayoutInflater.from(mContext).inflate(R.layout.item_lift, null, false);
			holder=new ViewHolder(v);
			v.setTag(holder);
		}else{
			holder=(ViewHolder) v.getTag();
		}
		holder.lift.setText(model.getName());
		Resources resources=mContext.getResources();
		holder.lift.setBackgroundColor(model.isControl()?resources.getColor(R.color.red)
				:resources.getColor(R.color.green));
		return v;
	}
	
	public final class ViewHolder{
		public TextView lift;
		
		public ViewHolder(View v){
			lift=(TextView) v.findViewById(R.id.itemlift);
		}
	}
}
