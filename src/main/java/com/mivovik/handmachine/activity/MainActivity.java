/*
 * Main menu screen that builds a tab host with one tab per Indicator value and keeps the toolbar
 * title in step with the selected tab. It also asks for coarse location access and starts
 * MivovikUsbService if it is not already running. The back key is handed to DoubleClickExitHelper,
 * and the loading dialog is closed whenever the activity stops or is destroyed.
 */
package com.mivovik.handmachine.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.fragment.Indicator;
import com.mivovik.handmachine.service.MivovikUsbService;
import com.mivovik.handmachine.utils.DoubleClickExitHelper;
import com.mivovik.handmachine.utils.ServiceUitl;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

/*************************
 程序主菜单
 *************************/
public class MainActivity extends BaseBleActivity {
    /**
     * Set up in initView against the realtabcontent container, with tabs added in Indicator
     * declaration order.
     */
    private FragmentTabHost mFragmentTabHost;

    // 双击退出
    private DoubleClickExitHelper mDoubleClickExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        isBleScan = true;
        setStatusBarCompat();
        requestPermission();
        // Starts MivovikUsbService only if it is not already running, so reopening the menu does not
        // start it again.
        if(!ServiceUitl.isServiceRunning(this,MivovikUsbService.class.getName())){
            Intent startService = new Intent(this,MivovikUsbService.class);
            startService(startService);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing on stop as well as on destroy means no progress dialog stays up once the screen
        // is hidden.
        closeDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDialog();
    }

    private void requestPermission(){
        // Asks for ACCESS_COARSE_LOCATION only when it is not granted yet, using request code
        // 9897.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 9897);
        }
        ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CONTACTS);
    }

    private void initView() {
        getToolbarTitle().setText(R.string.main_tab_name_handmachine);
        mDoubleClickExit = new DoubleClickExitHelper(this);
        Indicator[] indicators = Indicator.values();
        mFragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mFragmentTabHost.setup(getApplicationContext(), this.getSupportFragmentManager(), R.id.realtabcontent);
        // Each tab's tag is its Indicator's resource string, which the tab-change listener
        // compares to choose the title. The fragment class comes from getClz and is given no
        // arguments.
        for (int i = 0; i < indicators.length; i++) {
            TabHost.TabSpec tabSpec = mFragmentTabHost
                    .newTabSpec(getString(indicators[i].getResName()));
            tabSpec.setIndicator(getIndicatorView(indicators[i]));
            mFragmentTabHost.addTab(tabSpec, indicators[i].getClz(), null);
        }
        // Dividers and the title listener are set only above API level 10; on older versions the
        // title stays at the handmachine text set first.
        if (Build.VERSION.SDK_INT > 10) {
            mFragmentTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            mFragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    // Each tab shows its own name as the title; any other tab shows the settings title.
                    if (tabId.equals(getString(Indicator.HANDMACHINE.getResName()))) {
                        getToolbarTitle().setText(R.string.main_tab_name_handmachine);
                    } else if (tabId.equals(getString(Indicator.PROGRAMMER.getResName()))) {
                        getToolbarTitle().setText(R.string.main_tab_name_programmer);
                    } else {
                        getToolbarTitle().setText(R.string.main_tab_name_setting);
                    }
                }
            });
        }
    }

    private View getIndicatorView(Indicator indicator) {
        // Inflates a new tab_indicator view for each tab. The label is 10sp with the icon drawn
        // above it, and the padding and drawable spacing are in raw pixels.
        View view = LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, null);
        TextView textView = (TextView) view.findViewById(R.id.tab_title);
        textView.setText(getString(indicator.getResName()));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        Drawable drawable = getResources().getDrawable(indicator.getResIcon());
        textView.setCompoundDrawablePadding(3);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null,
                null);
        textView.setPadding(0, 8, 0, 5);
        return view;
    }


    /**
     * 处理开启蓝牙请求的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 1 is handled: a cancelled result shows a toast and ends the
            // activity, and every other result is left to the base call above.
            case 1:
                if (resultCode == RESULT_CANCELED) {
                    ToastHelper.showString(this, getString(R.string.ble_not_allow_on_finish));
                    finish();
                }
                break;
        }
    }

    @Override
    protected void bleDiscovered(String name) {
        super.bleDiscovered(name);
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
        Close();
    }

    /**
     * Reuses one lazily created dialog; if it is already showing, only its message changes.
     */
    private void showDialog(String string) {
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(this);
        }
        if(!loadDialog.isShowing()){
            loadDialog.setMessage(string);
            loadDialog.show();
        }else {
            loadDialog.setMessage(string);
        }
    }

    /**
     * Cancels and drops the dialog so the next showDialog creates a new one.
     */
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    private CustomProgressDialog loadDialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always goes to mDoubleClickExit, whose return value decides whether the
        // event is consumed; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return mDoubleClickExit.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }


    private static final int SCANNIN_GREQUEST_CODE = 11;

}
