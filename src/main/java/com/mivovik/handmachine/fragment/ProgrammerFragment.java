/*
 * Shows a grid of five function tiles and opens a different screen for each tile clicked.
 * creatViews builds the adapter, fills it with tiles numbered 0 to 4, and registers a click
 * handler that maps each tile's button id, not its grid position, to the activity it starts. The
 * root view is inflated once and kept across view re-creations. showDebug later rewrites the
 * enabled flag of the tile with id 4 from the SHOW_MCSC preference, so it needs creatViews to have
 * run first.
 */
package com.mivovik.handmachine.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AdditionalFeatureActivity;
import com.mivovik.handmachine.activity.AppModeActivity;
import com.mivovik.handmachine.activity.HotelManageActivity;
import com.mivovik.handmachine.activity.LockModeActiviy;
import com.mivovik.handmachine.activity.ModifyMcScActivity;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.ProgrammerAdapter;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.fragment.base.BaseFragment;
import com.mivovik.handmachine.model.HandmachineFucModel;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.view.HeaderGridView;

public class ProgrammerFragment extends BaseFragment{
	
	private HeaderGridView gridView;
	private ProgrammerAdapter adapter;
	private BaseBleActivity bleActivity;
	/**
	 * Kept across onCreateView calls so the grid and its adapter are built only once per fragment
	 * instance.
	 */
	private View mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a BaseBleActivity, otherwise this cast throws
		// ClassCastException.
		bleActivity = (BaseBleActivity) mActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate and populate only on the first call; later calls reuse the same tree, so
		// creatViews never adds the five tiles twice.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragement_programmer, container, false);
			creatViews(mRootView);
		}
		// A reused view may still be attached to the container from a previous onCreateView;
		// Android throws IllegalStateException when adding a view that already has a parent, so it
		// is detached before being returned.
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}

		return mRootView;
	}

	private void creatViews(View view) {
		gridView = (HeaderGridView) view.findViewById(R.id.gridview);
		adapter = new ProgrammerAdapter(mActivity);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
		     public void onItemClick(
		             AdapterView<?> parent, View view, int position, long id) {
				 // A null item is ignored; otherwise the tile's own button id picks the target, so
				 // reordering tiles in the adapter does not change which screen a tile opens.
				 HandmachineFucModel fucModel = (HandmachineFucModel) parent.getAdapter().getItem(position);
				if (fucModel == null) {
					return;
				}
	            // The case values must match the ids set on the tiles below: 0 hotel, 1 app mode,
	            // 2 card mode, 3 additional features, 4 mc/sc editing; any other id does nothing.
	            switch (fucModel.getBtnId()) {
					case 0: {
						Intent intent=new Intent(mActivity,HotelManageActivity.class);
						startActivity(intent);
						break;
					}
					case 1:{
						Intent intent=new Intent(mActivity,AppModeActivity.class);
						startActivity(intent);
						break;
					}
					case 2:{
						Intent intent=new Intent(mActivity,LockModeActiviy.class);
						startActivity(intent);
						break;
					}
					case 3:{
						Intent intent=new Intent(mActivity,AdditionalFeatureActivity.class);
						startActivity(intent);
					}
					break;
					case 4:
						Intent intent=new Intent(mActivity,ModifyMcScActivity.class);
						startActivity(intent);
					break;
					default:
					break;
				}
	        }
	     }
	    );

		// Each tile gets an id, a localized label, an icon and an enabled flag; all five start
		// enabled and are added in id order 0 to 4.
		HandmachineFucModel fucModelHotel = new HandmachineFucModel();
		fucModelHotel.setBtnId(0);
		fucModelHotel.setBtnName(mActivity.getResources().getString(R.string.text_hotel_mode));
		fucModelHotel.setBtnImg(R.drawable.icon_hotel);
		fucModelHotel.setEnable(true);
		adapter.addItem(fucModelHotel);

		HandmachineFucModel fucModelPhone = new HandmachineFucModel();
		fucModelPhone.setBtnId(1);
		fucModelPhone.setBtnName(mActivity.getResources().getString(R.string.text_app_mode));
		fucModelPhone.setBtnImg(R.drawable.icon_mobile);
		fucModelPhone.setEnable(true);
		adapter.addItem(fucModelPhone);

		HandmachineFucModel fucModelCard = new HandmachineFucModel();
		fucModelCard.setBtnId(2);
		fucModelCard.setBtnName(mActivity.getResources().getString(R.string.text_cardself_mode));
		fucModelCard.setBtnImg(R.drawable.icon_card);
		fucModelCard.setEnable(true);
		adapter.addItem(fucModelCard);

		HandmachineFucModel fucModelAdd = new HandmachineFucModel();
		fucModelAdd.setBtnId(3);
		fucModelAdd.setBtnName(mActivity.getResources().getString(R.string.text_additional_features));
		fucModelAdd.setBtnImg(R.drawable.icon_addition);
		fucModelAdd.setEnable(true);
		adapter.addItem(fucModelAdd);

		HandmachineFucModel fucModelDbg = new HandmachineFucModel();
		fucModelDbg.setBtnId(4);
		fucModelDbg.setBtnName(mActivity.getResources().getString(R.string.modifymcsc_title));
		fucModelDbg.setBtnImg(R.drawable.icon_debug);
		fucModelDbg.setEnable(true);
		adapter.addItem(fucModelDbg);

		// Refreshes the grid once after all five tiles have been added.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Expects the item at position 4 to be the id-4 tile added last in creatViews; calling this
	 * before creatViews has run leaves adapter null and throws NullPointerException.
	 */
	public void showDebug() {
		HandmachineFucModel fucModelDbg  = (HandmachineFucModel) adapter.getItem(4);
		// SHOW_MCSC defaults to false, so the tile becomes disabled unless true has been stored.
		fucModelDbg.setEnable(Settings.getBoolean(Settings.SHOW_MCSC));
		adapter.setData(4,fucModelDbg);
		adapter.notifyDataSetChanged();
	}

	private void checkDataOverTime() {
		if (Settings.getBoolean(Settings.SHOW_MCSC)) {
			if (Settings.getString(Settings.SHOW_MCSC_TIME).isEmpty()) return;
			if(DateHelper.compareDateWithNow(Settings.getString(Settings.SHOW_MCSC_TIME))) {
				Settings.putBoolean(Settings.SHOW_MCSC,false);
				Settings.putString(Settings.SHOW_MCSC_TIME,"");
				Settings.putInt(Settings.CACHE_OVERTIME_HOURS,48);
				Settings.putString(Settings.CACHE_OVERTIME_TIMESTAMP,DateHelper.getNowDateTimeAfterHours(Settings.getCacheHours()));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
