/*
 * Edits the system ID saved in Settings under "sys_id". The field shows the stored value, or
 * "12345678" if none is stored. Save accepts only exactly eight characters, stores them and closes
 * the screen.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.ToastHelper;

public class CplSettingActivity extends BaseActivity {

    private EditText sysidEd;
    private TextView btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView(){
        getToolbarTitle().setText(getString(R.string.text_setting));

        sysidEd = findViewById(R.id.sys_id);
        sysidEd.setText(Settings.getString("sys_id","12345678"));
        btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = sysidEd.getText().toString();

                // Empty and wrong-length input show the same text_sysid_8 message and store
                // nothing. Only length is checked, so "1234567" is rejected but "ABCDEFGH" is
                // accepted.
                if(id.isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.text_sysid_8));
                    return;
                }
                if(id.length() != 8){
                    ToastHelper.showString(mContext,getString(R.string.text_sysid_8));
                    return;
                }

                // The screen closes only after a successful store, so invalid input keeps it open
                // for correction.
                Settings.putString("sys_id",id);
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cpl_setting;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
