/*
 * Renames the connected BLE device and then forces a reconnect through the scan screen. A click
 * reads the new name, shows a progress dialog and hands the name to bleRename from the base class.
 * After 1.5 s, a Runnable on the main-thread Handler closes the dialog, disconnects, pauses 500 ms
 * and opens BleScanActivity. If the link drops first, bleDisconnect closes the dialog and finishes
 * this screen, so only the dialog field is shared between these paths.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class ModifyDevNameActivity extends BaseBleActivity {
    private CardView modifyBtn;
    private EditText devNameET;
    private CustomProgressDialog loadDialog;
    private Handler mHandler;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modifydevname;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // The Handler is bound to the main looper so the delayed Runnable can touch the dialog and
        // start an activity. It is created after initView, which is enough because the listener
        // only reads it when a click arrives after onCreate returns.
        mHandler=new Handler(this.getMainLooper());
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.modifyblename_title));
        devNameET=(EditText)findViewById(R.id.bledevname);
        modifyBtn=(CardView) findViewById(R.id.ModifyBtn);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String devName=devNameET.getText().toString();
                // Only an empty string is rejected here; a name of spaces passes on to bleRename.
                if(devName.isEmpty()){//检查名称
                    ToastHelper.showString(mContext,getString(R.string.modifyblename_txt_hint));
                    return;
                }
                showDialog(getString(R.string.general_operating));
                bleRename(devName);
                //延时1.5s，关闭dialog并断开蓝牙，之后重新进入扫描页面
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before disconnecting. If bleDisconnect also runs,
                        // closeDialog finds the field null and does nothing.
                        closeDialog();
                        Disconnect();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent scanIt = new Intent(mContext, BleScanActivity.class);
                        startActivity(scanIt);
                    }
                },1500);
            }
        });

    }
    /**
     * 显示系统loading
     */
    private void showDialog(String str) {
        // The dialog is created lazily and reused; when it is already visible only its message
        // changes, so repeated calls never stack dialogs.
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(this);
        }
        if (!loadDialog.isShowing()){
            loadDialog.setMessage(str);
            loadDialog.show();
        } else {
            loadDialog.setMessage(str);
        }
    }


    /**
     * 关闭系统loading
     */
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()){
            loadDialog.cancel();
            // Nulling the field makes the next showDialog build a fresh dialog instead of
            // reshowing a cancelled one.
            loadDialog = null;
        }
    }
    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
        // When the link is lost, any pending spinner is removed and the screen closes.
        closeDialog();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDialog();
    }
}
