/*
 * Menu screen whose five buttons each open a lift-related screen: lift numbers, control table,
 * lock action time, lift type and lift extension. None of the buttons pass extras, and this class
 * sends no BLE data itself.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;

public class LiftSettingActivity extends BaseBleActivity{

    @Override
    protected int getLayoutId() {
        return R.layout.activity_liftsetting;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView(){
        getToolbarTitle().setText(R.string.text_lift_manage);
        TextView btn_liftNum = findViewById(R.id.btn_liftnum);
        btn_liftNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,DownLiftNumDataActivity.class);
                startActivity(intent);
            }
        });
        TextView btn_controlTable = findViewById(R.id.btn_control_table);
        btn_controlTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened without the "liftTable" extra, the same way the download entry in
                // LiftControlTableActivity opens it; only that screen's read path passes a table
                // read from the device.
                Intent intent = new Intent(mContext,ShowLiftTableActivity.class);
                startActivity(intent);
            }
        });
        TextView btn_actionTime = findViewById(R.id.btn_action_time);
        btn_actionTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,LockActionTimeActivity.class);
                startActivity(intent);
            }
        });
        TextView btn_lifttype = findViewById(R.id.btn_lifttype);
        btn_lifttype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each target is started on top of this menu, so pressing back returns here.
                Intent intent = new Intent(mContext,LiftTypeActiviy.class);
                startActivity(intent);
            }
        });
        TextView btn_liftextend = findViewById(R.id.btn_lift_extend);
        btn_liftextend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,LiftExtendActiviy.class);
                startActivity(intent);
            }
        });

    }
}
