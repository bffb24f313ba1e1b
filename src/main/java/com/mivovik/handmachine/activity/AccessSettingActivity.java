/*
 * Serves as the access-control menu: it sends no BLE data itself, and each of its five buttons
 * starts one screen through an Intent that carries no extras.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;

public class AccessSettingActivity extends BaseBleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {

        getToolbarTitle().setText(R.string.text_access_manage);

        TextView btnTime = (TextView) findViewById(R.id.btn_access_time);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the lock time-table screen. startActivity leaves this menu on the back
                // stack, so Back returns here.
                Intent it = new Intent(mContext, LockTimeTableActivity.class);
                startActivity(it);
            }
        });

        TextView btnSetTime = (TextView)findViewById(R.id.btn_action_time);
        btnSetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the lock action-time screen in the same way.
                Intent it = new Intent(mContext, LockActionTimeActivity.class);
                startActivity(it);
            }
        });

        TextView btnWork = (TextView) findViewById(R.id.btn_work);
        btnWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen that builds and sends the access-mode flag byte.
                Intent it = new Intent(mContext, AccessOperationModeActiviy.class);
                startActivity(it);
            }
        });

        TextView btnSetPwd = (TextView) findViewById(R.id.btn_set_pwd);
        btnSetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen that checks two password fields and sends a new access
                // password.
                Intent it = new Intent(mContext, AccessPasswordActivity.class);
                startActivity(it);
            }
        });

        TextView btnUnlock = (TextView) findViewById(R.id.btn_unlock);
        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen that sends an unlock command with a saved or typed password.
                Intent it = new Intent(mContext, AccessUnlockActivity.class);
                startActivity(it);
            }
        });


    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_accesssetting;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

}
