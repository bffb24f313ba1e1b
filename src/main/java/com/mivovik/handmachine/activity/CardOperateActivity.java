/*
 * Menu screen with two buttons: one opens the card encryption screen and the other opens the card
 * recovery screen. The layout comes from getLayoutId, and isShowBacking returns true, which asks
 * BaseActivity for a back arrow.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;

public class CardOperateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    /**
     * Runs after super.onCreate. Each click starts its screen with a plain intent and does not
     * finish this menu, so Back returns here.
     */
    private void initView(){
        getToolbarTitle().setText(getString(R.string.text_card_operate));

        ((TextView)findViewById(R.id.btn_encrypt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(mContext,CardEncryptActivity.class);
                startActivity(it);
            }
        });

        ((TextView)findViewById(R.id.btn_recovery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(mContext,CardRecoveryActivity.class);
                startActivity(it);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card_operate;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
