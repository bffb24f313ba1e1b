/*
 * Configures the lock mode sent to a Bluetooth device. The screen restores a mode choice, a sound
 * flag and a false-open duration from Settings. The download button saves these values back and
 * sends them as one command, packed with CMD_DOWNLOAD_LOCK_MODE. sentCMD records that command so
 * bleReciverData can match the reply. A matching reply closes the progress dialog and plays a
 * success or error sound, while a reply that fails checkBlePackPass only closes the dialog. A
 * separate button opens EkeyActivity.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class LockModeActiviy extends BaseBleActivity {

    private RadioGroup lockModeGroup;
    private CheckBox cbSound;
    private TextView eKeyBtn, durationTips;
    private SeekBar durationBar;

    private CustomProgressDialog loadDialog;

    /**
     * Holds the mode byte of the last download: 0x12 for the first radio button and 0x11 for the
     * second.
     */
    private byte lockMode = 0x00;

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lockmode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        getToolbarTitle().setText(R.string.text_cardself_mode);
        lockModeGroup = (RadioGroup) findViewById(R.id.group_feature);
        // With no stored choice the second radio button is selected, and sound defaults to on.
        lockModeGroup.check(Settings.getBoolean("lockmode_lock", false) ? R.id.radio_feature1 : R.id.radio_feature2);
        cbSound = (CheckBox) findViewById(R.id.sound);
        cbSound.setChecked(Settings.getBoolean("lockmode_sound", true));
        durationTips = (TextView) findViewById(R.id.falseopen_tips);
        durationBar = (SeekBar) findViewById(R.id.falseopen_duration);
        // The default duration is 15 seconds. The bar progress is the duration itself, so no
        // conversion is needed in either direction.
        int duration = Settings.getInt("lockmode_duration", 15);
        durationBar.setProgress(duration);
        // 0 = forbidden, 45 = infinite, otherwise seconds
        if (duration == 0) {
            durationTips.setText(getString(R.string.text_false_open_door_time) + " " + getString(R.string.text_forbid));
        } else if (duration == 45) {
            durationTips.setText(getString(R.string.text_false_open_door_time) + " " + getString(R.string.text_elt_infinite));
        } else {
            durationTips.setText(getString(R.string.text_false_open_door_time) + " " + duration + " " + getString(R.string.text_sec));
        }
        durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // These are the same three cases as the initial text set above, so keep both in
                // step when changing the special values.
                if (progress == 0) {
                    durationTips.setText(getString(R.string.text_false_open_door_time) + " " + getString(R.string.text_forbid));
                } else if (progress == 45) {
                    durationTips.setText(getString(R.string.text_false_open_door_time) + " " + getString(R.string.text_elt_infinite));
                } else {
                    durationTips.setText(getString(R.string.text_false_open_door_time) + " " + progress + " " + getString(R.string.text_sec));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        TextView btnDownload = (TextView) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a discovered device nothing is saved or sent; the user is taken to
                // scanning instead.
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                showDialog(getString(R.string.general_operating));
                // Cleared so that the payload carries only the three bytes written below: mode,
                // sound and duration.
                sentData.reset();

                boolean lock = lockModeGroup.getCheckedRadioButtonId() == R.id.radio_feature1;
                // Settings are saved before sending, so they keep the new choice even if the
                // device replies with an error or never replies.
                Settings.putBoolean("lockmode_lock", lock);
                Settings.putBoolean("lockmode_sound", cbSound.isChecked());
                int duration = durationBar.getProgress();
                Settings.putInt("lockmode_duration", duration);

                lockMode = (byte) (lock ? 0x12 : 0x11);
                sentData.write(lockMode);
                sentData.write(cbSound.isChecked() ? 0x01 : 0x00);
                // Only the low 8 bits are sent; a progress of 45, meaning infinite, goes out as
                // 0x2D.
                sentData.write(duration & 0xff);
                // Stored so that bleReciverData can recognise the reply to this command.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_LOCK_MODE;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });

        eKeyBtn = (TextView) findViewById(R.id.btn_ekey);
        eKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, EkeyActivity.class);
                startActivity(intent);
            }
        });
    }

    private void showDialog(String message) {
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(message);
            loadDialog.show();
        } else {
            loadDialog.setMessage(message);
        }
    }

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

    @Override
    public void bleReciverData(byte[] data) {
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(data);
        // A pack that fails the check ends the wait without playing any sound.
        if (!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }
        // Replies to any other command are ignored and leave the dialog open.
        if (pack.cmd == sentCMD) {
            switch (pack.cmd) {
                case MivovikBLEProtocalTool.CMD_DOWNLOAD_LOCK_MODE:
                    closeDialog();
                    if (isPackSuccess(pack)) {
                        playTips();
                    } else {
                        playError();
                    }
                    break;
            }
        }
    }
}
