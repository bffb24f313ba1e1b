/*
 * Edits the settings of one stored lock. It takes a LockModel from the launching intent, reloads
 * that lock from the database by id, fills the radio group, checkbox, text fields and seek bar
 * from it, and writes the edited values back on save. The seek bar listener and showEltTips share
 * the field elt, so whatever step the bar last reported is what gets saved. elt2Progress turns the
 * stored minutes back into a bar position when the screen opens. Saving validates the input,
 * updates the row, returns RESULT_OK with the launch intent and closes the screen.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.LockModel;
import com.mivovik.handmachine.utils.ToastHelper;

public class LockCpaSettingActivity extends BaseActivity {

    /**
     * Created in onCreate before initView, which needs it to reload the lock.
     */
    private DBHelper db;

    private LockModel mLm;
    private RadioGroup featureGroup;
    private CheckBox sound;
    private EditText section, e_password;
    private SeekBar sbElongtime;
    private LinearLayout elongtimeArea;
    private TextView eltTips_Tv;
    private TextView btnSave;
    /**
     * Chosen time in minutes, with 0 meaning infinite. showEltTips writes it on every bar change,
     * and it is read only when saving.
     */
    private int elt;

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lock_cp_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // db must exist before initView runs, because initView reads the lock from it.
        db = new DBHelper(mContext);
        initView();
    }

    private void initView() {
        mLm = (LockModel) getIntent().getSerializableExtra("lm");
        getToolbarTitle().setText(getString(R.string.text_setting));
        // Only the id of the intent extra is used, so the form shows what is stored now rather
        // than the model the caller passed.
        mLm = db.getLock(mLm.getId());

        featureGroup = (RadioGroup) findViewById(R.id.group_feature);
        // Feature 0 selects the first radio button and any other value selects the second. Saving
        // writes back only 0 or 1.
        featureGroup.check(mLm.getFeature() == 0 ? R.id.radio_feature1 : R.id.radio_feature2);

        sound = (CheckBox) findViewById(R.id.sound);
        sound.setChecked(mLm.getSound() == 1);

        section = (EditText) findViewById(R.id.section);
        section.setText(String.valueOf(mLm.getSection()));

        e_password = (EditText) findViewById(R.id.e_password);
        e_password.setText(mLm.getE_password());

        elongtimeArea = (LinearLayout) findViewById(R.id.elongtime_area);
        eltTips_Tv = (TextView) findViewById(R.id.elongtime_tips);
        sbElongtime = (SeekBar) findViewById(R.id.sb_e_long_time);
        sbElongtime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar is zero-based while showEltTips counts steps from 1, hence the +1.
                showEltTips(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        elt = mLm.getE_long_time();
        // A stored value between steps is rounded up. For example, 90 minutes gives (89/60)+59 =
        // 60, which is step 61; the listener shows that as 2 hours and rewrites elt to 120.
        sbElongtime.setProgress(elt2Progress(elt));
        // progress 0 does not fire the listener, so show the tips by hand
        if (elt == 1) {
            showEltTips(elt2Progress(elt) + 1);
        }

        btnSave = (TextView) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sec = section.getText().toString();
                String pwd = e_password.getText().toString();
                if (sec.isEmpty()) {
                    ToastHelper.showString(mContext, getString(R.string.text_section_1_15));
                    return;
                }
                // The accepted section range is 1 to 15 inclusive. A value of 0 or 16 shows the
                // same hint as an empty field.
                if (Integer.valueOf(sec) < 1 || Integer.valueOf(sec) > 15) {
                    ToastHelper.showString(mContext, getString(R.string.text_section_1_15));
                    return;
                }
                if (pwd.isEmpty()) {
                    ToastHelper.showString(mContext, getString(R.string.text_password_6));
                    return;
                }
                // The password must be exactly six characters; only its length is checked.
                if (pwd.length() != 6) {
                    ToastHelper.showString(mContext, getString(R.string.text_password_6));
                    return;
                }

                mLm.setFeature(featureGroup.getCheckedRadioButtonId() == R.id.radio_feature1 ? 0 : 1);
                mLm.setSound(sound.isChecked() ? 1 : 0);
                mLm.setSection(Integer.valueOf(sec));
                mLm.setE_password(pwd);
                // elt is saved rather than the stored value, so a rounded or moved bar position
                // replaces the old time.
                mLm.setE_long_time(elt);
                db.updateLock(mLm);
                // The launch intent is handed back as the result data.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }

    // step 1-59: minutes, 60-82: hours, 83-127: days, beyond: infinite (elt stored in minutes, 0 = infinite)
    private void showEltTips(int progress) {
        // Example steps: 30 gives 30 minutes, 61 gives 2 hours (elt 120), 84 gives 2 days (elt
        // 2880), and 128 or more gives infinite with elt 0.
        if (progress < 60) {
            eltTips_Tv.setText(getString(R.string.text_elongtime) + " " + progress + " " + getString(R.string.text_min));
            elt = progress;
        } else if (progress >= 60 && progress < 83) {
            eltTips_Tv.setText(getString(R.string.text_elongtime) + " " + (progress - 59) + " " + getString(R.string.text_hour));
            elt = (progress - 59) * 60;
        } else if (progress >= 83 && progress < 128) {
            eltTips_Tv.setText(getString(R.string.text_elongtime) + " " + (progress - 82) + " " + getString(R.string.text_day1));
            elt = (progress - 82) * 60 * 24;
        } else {
            eltTips_Tv.setText(getString(R.string.text_elongtime) + " " + getString(R.string.text_elt_infinite));
            elt = 0;
        }
    }

    // inverse of showEltTips: minutes -> seek bar progress
    private int elt2Progress(int elt) {
        // Each branch inverts one range of showEltTips. For example, 60 minutes maps to 59, which
        // is step 60 = 1 hour, and 1440 maps to (1439/60)+59 = 82, which is step 83 = 1 day.
        if (elt > 0 && elt <= 60) {
            return elt - 1;
        } else if (elt > 60 && elt <= (60 * 24)) {
            return ((elt - 1) / 60) + 59;
        } else if (elt == 0) {
            // Infinite maps to 127, which showEltTips reads as step 128.
            return 127;
        } else {
            // Longer times round up to whole days: 2000 minutes gives (1999/1440)+82 = 83, which
            // is shown as 2 days.
            return ((elt - 1) / (60 * 24)) + 82;
        }
    }
}
