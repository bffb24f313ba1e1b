/*
 * Lets a user set device test values on sliders and write them to the connected Bluetooth device.
 * initView ties each seek bar to a field and a label, then restores the slider from Settings. The
 * two buttons save the current fields back to Settings, encode them into sentData and send one
 * packet tagged with sentCMD. bleReciverData matches the device's reply against sentCMD and closes
 * the progress dialog opened by showDialog. On success it plays a tip sound and shows a toast; on
 * a failed reply it plays an error sound.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class DevParamTestActivity extends BaseBleActivity {

    /**
     * Current counter slider value, kept in sync by the seek bar listener and sent as four bytes
     * by the counter button.
     */
    private int counter;
    private TextView counterTips, btnDownloadCounter;
    private SeekBar sbCounter;

    private int pe_time;
    private TextView peTimeTips;
    private SeekBar sbPetime;

    private int ps_time;
    private TextView psTimeTips;
    private SeekBar sbPstime;

    private int ne_time;
    private TextView neTimeTips;
    private SeekBar sbNetime;

    private int ns_time;
    private TextView nsTimeTips;
    private SeekBar sbNstime;

    /**
     * Holds the real speed, which is the slider progress plus 300, so the slider's zero position
     * means 300.
     */
    private int speed;
    private TextView speedTips;
    private SeekBar sbSpeed;

    private TextView btnDownloadParam;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_devparamtest;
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

    private void initView() {


        getToolbarTitle().setText(R.string.text_devparamtest);

        counterTips = findViewById(R.id.counter_tips);
        sbCounter = findViewById(R.id.counter);
        sbCounter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int counter, boolean fromUser) {
                // The listener parameter shadows the field, so the outer-class reference is needed
                // to update the field rather than the parameter.
                DevParamTestActivity.this.counter = counter;
                counterTips.setText(getString(R.string.text_counter) + " " + DevParamTestActivity.this.counter);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Restoring the slider fires the listener, which sets both the field and the label.
        // setProgress(0) on a bar already at 0 does not fire it, so the zero case sets the label
        // directly below; every slider below follows the same pattern.
        counter = Settings.getInt("dev_test_counter", 0);
        sbCounter.setProgress(counter);
        if (counter == 0) {
            counterTips.setText(getString(R.string.text_counter) + " " + counter);
        }

        peTimeTips = findViewById(R.id.pe_time_tips);
        sbPetime = findViewById(R.id.sb_pe_time);
        sbPetime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pe_time, boolean fromUser) {
                DevParamTestActivity.this.pe_time = pe_time;
                peTimeTips.setText(getString(R.string.text_p_move_distance) + " " + String.valueOf(DevParamTestActivity.this.pe_time) + " " + getString(R.string.text_mm));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Distance values are shown in millimetres without any scaling.
        pe_time = Settings.getInt("dev_test_pe_time", 0);
        sbPetime.setProgress(pe_time);
        if (pe_time == 0) {
            peTimeTips.setText(getString(R.string.text_p_move_distance) + " " + String.valueOf(pe_time) + " " + getString(R.string.text_mm));
        }

        psTimeTips = findViewById(R.id.ps_time_tips);
        sbPstime = findViewById(R.id.sb_ps_time);
        sbPstime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int ps_time, boolean fromUser) {
                DevParamTestActivity.this.ps_time = ps_time;
                // Progress counts tenths of a second, so progress 25 is shown as 2.5 followed by
                // the seconds unit.
                psTimeTips.setText(getString(R.string.text_ps_time) + " " + String.valueOf((double) DevParamTestActivity.this.ps_time / 10.0) + " " + getString(R.string.text_sec));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ps_time = Settings.getInt("dev_test_ps_time", 0);
        sbPstime.setProgress(ps_time);
        if (ps_time == 0) {
            psTimeTips.setText(getString(R.string.text_ps_time) + " " + String.valueOf((double) ps_time / 10.0) + " " + getString(R.string.text_sec));
        }

        neTimeTips = findViewById(R.id.ne_time_tips);
        sbNetime = findViewById(R.id.sb_ne_time);
        sbNetime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int ne_time, boolean fromUser) {
                DevParamTestActivity.this.ne_time = ne_time;
                neTimeTips.setText(getString(R.string.text_n_move_distance) + " " + String.valueOf(DevParamTestActivity.this.ne_time) + " " + getString(R.string.text_mm));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ne_time = Settings.getInt("dev_test_ne_time", 0);
        sbNetime.setProgress(ne_time);
        if (ne_time == 0) {
            neTimeTips.setText(getString(R.string.text_n_move_distance) + " " + String.valueOf(ne_time) + " " + getString(R.string.text_mm));
        }

        nsTimeTips = findViewById(R.id.ns_time_tips);
        sbNstime = findViewById(R.id.sb_ns_time);
        sbNstime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int ns_time, boolean fromUser) {
                DevParamTestActivity.this.ns_time = ns_time;
                nsTimeTips.setText(getString(R.string.text_ns_time) + " " + String.valueOf((double) DevParamTestActivity.this.ns_time / 10.0) + " " + getString(R.string.text_sec));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ns_time = Settings.getInt("dev_test_ns_time", 0);
        sbNstime.setProgress(ns_time);
        if (ns_time == 0) {
            nsTimeTips.setText(getString(R.string.text_ns_time) + " " + String.valueOf((double) ns_time / 10.0) + " " + getString(R.string.text_sec));
        }

        speedTips = findViewById(R.id.speed_tips);
        sbSpeed = findViewById(R.id.speed);
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int speed, boolean fromUser) {
                // Offset by 300: progress 200 gives speed 500.
                DevParamTestActivity.this.speed = speed + 300;
                speedTips.setText(getString(R.string.text_speed) + " " + String.valueOf(DevParamTestActivity.this.speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The stored speed defaults to 300, so a first run restores progress 0; a saved 500
        // restores progress 200.
        speed = Settings.getInt("dev_test_speed", 300);
        sbSpeed.setProgress(speed - 300);
        if (speed - 300 == 0) {
            speedTips.setText(getString(R.string.text_speed) + " " + String.valueOf(speed));
        }

        btnDownloadCounter = findViewById(R.id.btn_download_counter);
        btnDownloadCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a discovered device nothing is saved or sent; the user is warned and
                // taken to the scan screen.
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                // The value is saved before sending, so it persists even if the device rejects it
                // or never replies.
                Settings.putInt("dev_test_counter", counter);
                // The dialog stays up until bleReciverData sees a matching reply or a failed
                // packet.
                showDialog(getString(R.string.general_operating));
                sentData.reset();
                // Encodes the counter as four little-endian bytes: 1000 becomes E8 03 00 00.
                sentData.write(counter & 0xff);
                sentData.write((counter >> 8) & 0xff);
                sentData.write((counter >> 16) & 0xff);
                sentData.write((counter >> 24) & 0xff);
                // sentCMD is remembered so that bleReciverData can ignore replies to any other
                // command.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_DEVTEST_COUNTER;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });

        btnDownloadParam = findViewById(R.id.btn_download_param);
        btnDownloadParam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                // Speed is stored as the real value (progress plus 300), matching how initView
                // subtracts 300 when restoring it.
                Settings.putInt("dev_test_pe_time", pe_time);
                Settings.putInt("dev_test_ps_time", ps_time);
                Settings.putInt("dev_test_ne_time", ne_time);
                Settings.putInt("dev_test_ns_time", ns_time);
                Settings.putInt("dev_test_speed", speed);

                showDialog(getString(R.string.general_operating));
                sentData.reset();
                // Each of the four distance and time values goes out as a single byte, so only its
                // low 8 bits reach the device. Speed follows as two little-endian bytes, for
                // example 500 as F4 01, giving a six-byte payload.
                sentData.write(pe_time & 0xff);
                sentData.write(ps_time & 0xff);
                sentData.write(ne_time & 0xff);
                sentData.write(ns_time & 0xff);
                sentData.write(speed & 0xff);
                sentData.write((speed >> 8) & 0xff);
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_DEVTEST_PARAM;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });
    }


    private CustomProgressDialog loadDialog;

    /**
     * Reuses one dialog: it is created on first use and shown if hidden; otherwise only its
     * message is replaced.
     */
    private void showDialog(String msg) {
        if (loadDialog == null)
            loadDialog = CustomProgressDialog.createDialog(mContext);

        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        } else
            loadDialog.setMessage(msg);

    }

    /**
     * Dropping the reference after cancel makes the next showDialog build a fresh dialog.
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
     * A failing pack check closes the dialog, and a reply to another command is ignored. An
     * unsuccessful pack plays the error sound. A success status in the first data byte, for either
     * download command, closes the dialog with a tip sound and a toast.
     */
    @Override
    public void bleReciverData(byte[] res) {
        BleRecievePack dt = MivovikBLEProtocalTool.explainPack(res);

        // A packet that fails the check closes the dialog so the screen is not left waiting.
        if (!checkBlePackPass(dt)){
            closeDialog();
            return;
        }
        if (dt.cmd != sentCMD){
            return;
        }

        if (!isPackSuccessEx(dt)) {
            closeDialog();
            playError();
            return;
        }
        // A reply that passes isPackSuccessEx but carries another status in its first byte changes
        // nothing, so the dialog stays open.
        if (dt.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_STATUE) {
            if (sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_DEVTEST_COUNTER || sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_DEVTEST_PARAM) {
                closeDialog();
                playTips();
                ToastHelper.showString(mContext, getString(R.string.general_operate_success));
            }
        }
    }
}
