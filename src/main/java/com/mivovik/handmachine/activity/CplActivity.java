/*
 * Lock management hub: three buttons open the card, password and lock screens, and the toolbar
 * subtitle opens CplSettingActivity. Only the lock screen is started for a result, with request
 * code 1, so its result can also close this hub.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;

public class CplActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView(){
        getToolbarTitle().setText(R.string.text_lock_manage);
        getSubTitle().setText(getText(R.string.text_setting));

        ((TextView)findViewById(R.id.btn_card)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(mContext,CardManageActivity.class);
                startActivity(it);
            }
        });
        ((TextView)findViewById(R.id.btn_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(mContext,PasswordManageActivity.class);
                startActivity(it);
            }
        });
        ((TextView)findViewById(R.id.btn_lock)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is the one matched in onActivityResult.
                Intent it = new Intent(mContext,LockManageActivity.class);
                startActivityForResult(it,1);
            }
        });
    }

    /**
     * Runs the base handler first, then opens the settings screen on top of this one.
     */
    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();

        startActivity(new Intent(mContext,CplSettingActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the lock screen returns result code 3, this hub finishes as well. Any other code or
        // request leaves it open.
        if(requestCode == 1 && resultCode == 3){
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cpl;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
