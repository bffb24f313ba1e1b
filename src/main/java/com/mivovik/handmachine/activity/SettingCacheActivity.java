/*
 * Edits the cache-overtime settings: an on/off switch and a duration in hours. The duration is
 * picked on a slider in 10-hour steps, and the last step opens a text box for a custom value.
 * bindData loads the saved switch state and hours (defaults: on and 48) and places the slider. The
 * slide listener keeps mHours in step with the slider, and the subtitle click checks the input,
 * saves the settings keys and closes the screen. mHours is the value that the slider, the text box
 * and the save all share.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sevenheaven.iosswitch.ShSwitchView;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.RangeSliderViewEx;

public class SettingCacheActivity extends BaseActivity
{
    /**
     * Only a typed custom duration is checked against this limit.
     */
    public static final int MAX_HOUR = 100;
    public static final int HOUR_STEP = 10;

    private RelativeLayout mHourSwichLayout;
    private TextView mLableHour;
    private EditText mEtHour;
    private RangeSliderViewEx mRsvHours;
    private int mHours;
    private ShSwitchView mCacheSwich;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        bindData();
    }

    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        //点击确定的时候，检查自定义的时长输入
        if(mEtHour.getVisibility() == View.VISIBLE) {
            String hours = mEtHour.getText().toString();
            if(TextUtils.isEmpty(hours)) {
               Toast.makeText(this, getString(R.string.no_cache_over_time), Toast.LENGTH_SHORT).show();
                return;
            } else {
                mHours = Integer.parseInt(hours);
            }

            if(mHours > MAX_HOUR) {
                ToastHelper.showString(mContext, getString(R.string.over_cache_over_time));
                return;
            }
        }

        // change not cache to cache ,reset time
        if(!Settings.isCacheOverEnable() && mCacheSwich.isOn()) {
            Settings.putString("cache_overtime_timestamp", DateHelper.getNowDateTimeAfterHours(mHours));
        }

        // The hours and the switch state are saved after the timestamp, so the isCacheOverEnable
        // check above still reads the previous state.
        Settings.putInt("cache_overtime_hours", mHours);
        Settings.putBoolean("cache_overtime", mCacheSwich.isOn());
        finish();
    }

    /**
     * 缓存设置界面的监听
     */
    private void initListener() {
        mCacheSwich.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean isOn) {
                showOrHideLayout(isOn);
            }
        });

        mRsvHours.setOnSlideListener(new RangeSliderViewEx.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                // Slider index i maps to (i+1)*10 hours, e.g. index 3 gives 40. The last index
                // also shows the text box, prefilled with its own value, for a custom entry.
                if(index == mRsvHours.getRangeCount()-1) {
                    mHours = (index+1)*HOUR_STEP;
                    mEtHour.setText(mHours+"");
                    mEtHour.setVisibility(View.VISIBLE);
                    mEtHour.requestFocus();
                    mLableHour.setText(getString(R.string.label_cache_hour)+getString(R.string.label_cache_define));
                } else {
                    mEtHour.setVisibility(View.GONE);
                    mHours = (index+1)*HOUR_STEP;
                    mLableHour.setText(mHours+getString(R.string.label_cache_hour));
                }
            }
        });
    }

    private void bindData() {

        boolean isCache = Settings.getBoolean("cache_overtime", true);
        showOrHideLayout(isCache);
        mCacheSwich.setOn(isCache);

        mHours = Settings.getInt("cache_overtime_hours", 48);
        bindWiFiRsv(mHours);
    }

    /**
     * 绑定时间rsv设定
     */
    private void bindWiFiRsv(int hours) {
        // This reverses the slider mapping: 48 hours gives 48/10-1 = 3, so the slider shows index
        // 3 (40 hours) while the label keeps the exact 48. It uses mHours, which bindData has just
        // set equal to hours.
        int rsvIndex = (mHours / HOUR_STEP) - 1;
        if(mHours <= mRsvHours.getRangeCount()*HOUR_STEP && rsvIndex >= 0){
            mRsvHours.setInitialIndex(rsvIndex);
            mLableHour.setText(hours+getString(R.string.label_cache_hour));
        } else {
            // Out-of-range values with an index over 10, e.g. 150 giving 14, move to the last step
            // and show the text box with the value. Lower ones, e.g. 5 giving -1, go to step 0
            // with the text set but the box's visibility unchanged.
            if(rsvIndex > 10) {
                mRsvHours.setInitialIndex(mRsvHours.getRangeCount() - 1);
                mEtHour.setVisibility(View.VISIBLE);
            } else {
                mRsvHours.setInitialIndex(0);
            }
            mEtHour.setText(""+mHours);
            mLableHour.setText(mHours+getString(R.string.label_cache_hour));
        }
    }

    /**
     * 初始化
     */
    private void initView() {
        getToolbarTitle().setText(getString(R.string.label_cache));
        getSubTitle().setText(getString(R.string.label_cache_subtitle));
        mHourSwichLayout = (RelativeLayout) findViewById(R.id.rl_wifi_cache);
        mLableHour = (TextView)findViewById(R.id.tv_label_min_wifi);
        mEtHour = (EditText) findViewById(R.id.et_label_min_wifi);
        mRsvHours = (RangeSliderViewEx) findViewById(R.id.rsv_wifi);
        mCacheSwich = (ShSwitchView) findViewById(R.id.switch_view);
    }

    // hide or show hour Layout
    private void showOrHideLayout(boolean isShow) {
        if(isShow) {
            mHourSwichLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the hour layout's space, so the screen does not
            // shift when the switch toggles.
            mHourSwichLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_cache;
    }

    @Override
    protected boolean isShowBacking()
    {
        return true;
    }
}
