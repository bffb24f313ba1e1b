/*
 * Lets the user pick one of two transfer modes with a radio group and stores the choice through
 * Settings: 0 for the first button and 1 for the second. restartApp relaunches the app at
 * AppStartActivity in a new task and then kills the current process.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.app.BaseApplication;
import com.mivovik.handmachine.config.Settings;

public class SettingActivity extends BaseActivity
{
    private RadioGroup transferGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * 初始化
     */
    private void initView()
    {
        getToolbarTitle().setText(getString(R.string.text_setting));
        transferGroup = (RadioGroup) findViewById(R.id.group_transfer);

        // The saved value is checked before the listener is attached, so this initial check does
        // not write the setting back.
        transferGroup.check(Settings.getTransfer() == 0 ? R.id.radio_feature1 : R.id.radio_feature2);
        transferGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Any id other than radio_feature1 stores 1, so the group works as a two-way
                // switch.
                if (checkedId == R.id.radio_feature1) Settings.setTransfer(0);
                else Settings.setTransfer(1);
            }
        });
    }

    // 重启app
    public void restartApp()
    {
        Intent intent = new Intent(BaseApplication.context(), AppStartActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.context().startActivity(intent);
        // 杀死该应用进程 
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected boolean isShowBacking()
    {
        return true;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_setting;
    }

}
