/*
 * Takes a password and a duration chosen on a slider and sends both to the connected device as one
 * CMD_DOWNLOAD_EKEY frame over BLE. The slider position maps to a minute count kept in elt.
 * showEltTips turns a position into minutes and a label, and elt2Progress goes the other way to
 * restore the slider from the saved value. Both values are saved to Settings on each send.
 * bleReciverData closes the progress dialog and reports success when the matching status reply
 * arrives.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.IOException;

public class EkeyActivity extends BaseBleActivity {
    private EditText e_password;

    private LinearLayout elongtimeArea;
    private TextView eltTips_Tv;
    private SeekBar sbElongtime;

    private TextView btnDownload;

    private CustomProgressDialog loadDialog;

    /**
     * Duration in minutes, as last set by showEltTips or read from Settings; 0 stands for the
     * infinite setting.
     */
    private int elt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        getToolbarTitle().setText(R.string.text_e_key);

        e_password = (EditText) findViewById(R.id.e_password);
        // Pre-filled with the last saved password, or with the default when none is stored.
        e_password.setText(Settings.getString("ekey", "123456"));

        elongtimeArea = (LinearLayout) findViewById(R.id.elongtime_area);
        eltTips_Tv = (TextView) findViewById(R.id.elongtime_tips);
        sbElongtime = (SeekBar) findViewById(R.id.sb_e_long_time);

        sbElongtime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider position p is shown as p + 1, so position 0 means 1 minute.
                showEltTips(progress + 1);
            }
        });
        // With nothing saved, elt is 0, which elt2Progress maps to position 127, the infinite
        // setting.
        elt = Settings.getInt("ekey_long_time", 0);
        sbElongtime.setProgress(elt2Progress(elt));
        // If position 0 equals the bar's current value, setProgress fires no change callback. For
        // a saved value of 1 minute the label is therefore set directly.
        if (elt == 1) {
            showEltTips(elt2Progress(elt) + 1);
        }

        btnDownload = (TextView) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                String password = e_password.getText().toString();
                // Accepted passwords are 4 to 8 characters long; anything else is rejected before
                // any value is saved.
                if (password.isEmpty()) {
                    ToastHelper.showString(mContext, getString(R.string.text_right_epassword));
                    return;
                } else if (password.length() < 4 || password.length() > 8) {
                    ToastHelper.showString(mContext, getString(R.string.text_right_epassword));
                    return;
                }
                // Values are stored before sending, so they persist even if the device never
                // replies.
                Settings.putString("ekey", password);
                Settings.putInt("ekey_long_time", elt);
                showDialog(getString(R.string.general_operating));
                sentData.reset();
                try {
                    // The password is turned into a hex string by str2Epassword and then decoded
                    // to raw bytes.
                    sentData.write(StringUtil.hex2byte(StringUtil.str2Epassword(password)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // elt follows as two bytes, low byte first. For example, 1440 minutes goes out as
                // 0xA0, 0x05, and the largest value, 45 days or 64800 minutes, still fits in 16
                // bits.
                sentData.write(elt & 0xff);
                sentData.write((elt >> 8) & 0xff);

                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_EKEY;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));

            }
        });

    }

    /**
     * Maps the shown value v (position + 1) to minutes. Values 1 to 59 are minutes. Values 60 to
     * 82 are 1 to 23 hours, with elt = hours × 60. Values 83 to 127 are 1 to 45 days, with elt =
     * days × 1440. A value of 128 or more is infinite, with elt 0. Example: v 61 shows 2 hours and
     * sets elt to 120.
     */
    private void showEltTips(int progress) {
        if (progress < 60) {
            eltTips_Tv.setText(getString(R.string.text_elongtime) + " " + progress + " " + getString(R.string.text_min));
            elt = progress;
        } else if (progress >= 60 && progress < 83) {
            progress = progress - 60 + 1;
            eltTips_Tv.setText(getString(R.string.text_elongtime) + " " + progress + " " + getString(R.string.text_hour));
            elt = progress * 60;
        } else if (progress >= 83 && progress < 128) {
            progress = progress - 83 + 1;
            eltTips_Tv.setText(getString(R.string.text_elongtime) + " " + progress + " " + getString(R.string.text_day1));
            elt = progress * 1440;
        } else {
            eltTips_Tv.setText(getString(R.string.text_elongtime) + " " + getString(R.string.text_elt_infinite));
            elt = 0;
        }
    }

    /**
     * Inverse of showEltTips, used to restore the slider. Values from 1 to 60 minutes map to
     * positions 0 to 59, values up to 1440 map to hour positions, 0 maps to position 127, and
     * larger values map to day positions. Example: 120 gives 119 / 60 + 59 = 60, shown as v 61,
     * which is 2 hours again; 1440 gives 82, shown as v 83, which is 1 day.
     */
    private int elt2Progress(int elt) {
        int progress;
        if (elt > 0 && elt <= 60) {
            progress = elt - 1;
        } else if (elt > 60 && elt <= 1440) {
            progress = (elt - 1) / 60 + 59;
        } else if (elt == 0) {
            progress = 127;
        } else {
            progress = (elt - 1) / 1440 + 82;
        }
        return progress;
    }


    /**
     * Reuses one dialog, only changing its message if it is already showing.
     */
    private void showDialog(String dsc) {
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(dsc);
            loadDialog.show();
        } else {
            loadDialog.setMessage(dsc);
        }
    }

    /**
     * The reference is cleared after cancel, so the next showDialog builds a new dialog.
     */
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only a status reply to the CMD_DOWNLOAD_EKEY frame just sent ends the operation with
     * success. A pack that fails the checks closes the dialog, and other replies are ignored.
     */
    @Override
    public void bleReciverData(byte[] buffer) {
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(buffer);
        if (!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }

        if (pack.cmd == sentCMD) {

            if (!isPackSuccessEx(pack)) {
                closeDialog();
                playError();
                return;
            }

            if (pack.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_STATUE) {
                if (sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_EKEY) {
                    closeDialog();
                    playTips();
                    ToastHelper.showString(mContext, getString(R.string.general_operate_success));
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ekey;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
