/*
 * Shows the settings tab, a list of five rows that each open an activity, except the update row,
 * which starts an upgrade check through the Bugly Beta library. The root view is inflated once and
 * reused, and one shared listener dispatches clicks by view id. The cache and QR rows are shown or
 * hidden in onResume from stored flags, so changes made on other screens take effect when the user
 * comes back.
 */
package com.mivovik.handmachine.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AboutActivity;
import com.mivovik.handmachine.activity.QrInputActivity;
import com.mivovik.handmachine.activity.SettingActivity;
import com.mivovik.handmachine.activity.SettingCacheActivity;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.fragment.base.BaseFragment;
import com.tencent.bugly.beta.Beta;

public class SettingFragment extends BaseFragment {
	
	private RelativeLayout mBtQr;
	private RelativeLayout mBtUpdate;
	private RelativeLayout mBtSetting;
	private RelativeLayout mBtAbout;
	private RelativeLayout mBtSettingCache;
	private View mRootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Build and wire the rows only on the first call; later calls return the cached tree.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_setting, container, false);
			creatViews();
		}
		// Detach the cached view from any earlier container, since a view with a parent cannot be
		// added again.
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}
		return mRootView;
	}

	private void creatViews() {
		mBtSettingCache = (RelativeLayout) mRootView.findViewById(R.id.bt_cache);
		mBtAbout = (RelativeLayout) mRootView.findViewById(R.id.bt_about);
		mBtQr = (RelativeLayout) mRootView.findViewById(R.id.bt_gen_qr);
		mBtUpdate = (RelativeLayout) mRootView.findViewById(R.id.bt_update);
		mBtSetting = (RelativeLayout) mRootView.findViewById(R.id.bt_setting);
		BtClickListener listener=new BtClickListener();
		mBtSettingCache.setOnClickListener(listener);
		mBtAbout.setOnClickListener(listener);
		mBtQr.setOnClickListener(listener);
		mBtUpdate.setOnClickListener(listener);
		mBtSetting.setOnClickListener(listener);

		// Hidden at first; onResume decides its final visibility from SHOW_CACHE.
		mBtSettingCache.setVisibility(View.GONE);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume; SHOW_CACHE defaults to false, so the row stays hidden until
		// true is stored.
		mBtSettingCache.setVisibility(Settings.getBoolean(Settings.SHOW_CACHE) ? View.VISIBLE : View.GONE);
		// The QR row is shown only when SHOW_GEN_QR is stored as true; a missing key hides it.
		mBtQr.setVisibility(!Settings.getBoolean(Settings.SHOW_GEN_QR) ? View.GONE : View.VISIBLE);
	}

	/**
	 * One instance serves all five rows and chooses the action from the clicked view's id.
	 */
	private class BtClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Ids other than the five rows fall through the switch with no action.
			switch (v.getId()) {
				case R.id.bt_setting:
					intent.setClass(mActivity, SettingActivity.class);
					startActivity(intent);
					break;
				case R.id.bt_about:
					intent.setClass(mActivity, AboutActivity.class);
					startActivity(intent);
					break;
				case R.id.bt_update:
					// Asks the Bugly Beta SDK to check for a newer app version instead of opening
					// a screen.
					Beta.checkUpgrade();
					break;
				case R.id.bt_gen_qr:
					intent.setClass(mActivity, QrInputActivity.class);
					startActivity(intent);
					break;
				case R.id.bt_cache:
					intent.setClass(mActivity, SettingCacheActivity.class);
					startActivity(intent);
					break;
			}
		}

	}
}
