/*
 * Lets the user read and write a lock's daily schedule over Bluetooth LE. The schedule has two
 * optional time windows, each with a start and end hour:minute, plus an entry mode and an exit
 * mode coded 0 to 3. The read button sends CMD_UPLOAD_LOCK_TIME_TABLE carrying only a four-byte
 * prefix taken from the local database. The download button validates the windows and sends
 * CMD_DOWNLOAD_LOCK_TIME_TABLE with that prefix followed by the schedule. Both paths show a
 * loading dialog and record the command in sentCMD; bleReciverData closes the dialog on a matching
 * reply and, for a read, fills the screen through explainTimeTable, whose radio changes feed back
 * into inWay and outWay.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class LockTimeTableActivity extends BaseBleActivity {

    /**
     * Source of the four-byte prefix that starts both requests; it is created in onCreate before
     * initView wires the buttons that read it.
     */
    private DBHelper db;

    /**
     * Whether window 1 is active; unchecking it zeroes and disables its four pickers, and four
     * zero bytes are what a read treats as an inactive window.
     */
    private CheckBox time1Check;

    private NumberPicker time1_st_hour;

    private NumberPicker time1_st_min;

    private NumberPicker time1_et_hour;

    private NumberPicker time1_et_min;

    /**
     * Same role as time1Check, for window 2.
     */
    private CheckBox time2Check;

    private LinearLayout time2Area;

    private NumberPicker time2_st_hour;

    private NumberPicker time2_st_min;

    private NumberPicker time2_et_hour;

    private NumberPicker time2_et_min;

    /**
     * Entry-mode choice; its listener maps the four buttons to inWay codes 0 to 3, and inWay stays
     * 0 until a button is checked.
     */
    private RadioGroup radioGroupIn;

    //进门方式
    private int inWay = 0;

    /**
     * Exit-mode choice, mapped the same way into outWay, which ends up in the high nibble of the
     * last schedule byte.
     */
    private RadioGroup radioGroupOut;

    //出门方式
    private int outWay = 0;

    private CardView readBtn;

    private CardView downBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // db must exist before initView, since both button handlers read from it.
        db = new DBHelper(mContext);
        initView();
    }

    private void initView() {
        getToolbarTitle().setText(R.string.locktimetable_title);
        time1Check = (CheckBox) findViewById(R.id.time1Check);
        time1_et_hour = (NumberPicker) findViewById(R.id.time1_et_hour);
        time1_et_min = (NumberPicker) findViewById(R.id.time1_et_miu);
        time1_st_hour = (NumberPicker) findViewById(R.id.time1_st_hour);
        time1_st_min = (NumberPicker) findViewById(R.id.time1_st_miu);
        // Hours run 0 to 23 and minutes 0 to 59, with the minimum left at the picker default. The
        // pickers stay disabled until time1Check becomes checked, because the listener only fires
        // on a change.
        time1_st_hour.setMaxValue(23);
        time1_st_min.setMaxValue(59);
        time1_et_min.setMaxValue(59);
        time1_et_hour.setMaxValue(23);
        time1_st_hour.setEnabled(false);
        time1_st_min.setEnabled(false);
        time1_et_min.setEnabled(false);
        time1_et_hour.setEnabled(false);


        time2Check = (CheckBox) findViewById(R.id.time2check);
        time2Area = (LinearLayout) findViewById(R.id.time2_area);
        time2_et_hour = (NumberPicker) findViewById(R.id.time2_et_hour);
        time2_et_min = (NumberPicker) findViewById(R.id.time2_et_miu);
        time2_st_hour = (NumberPicker) findViewById(R.id.time2_st_hour);
        time2_st_min = (NumberPicker) findViewById(R.id.time2_st_miu);
        // Window 2 gets the same ranges and the same disabled start as window 1.
        time2_st_hour.setMaxValue(23);
        time2_st_min.setMaxValue(59);
        time2_et_min.setMaxValue(59);
        time2_et_hour.setMaxValue(23);
        time2_st_hour.setEnabled(false);
        time2_st_min.setEnabled(false);
        time2_et_min.setEnabled(false);
        time2_et_hour.setEnabled(false);

        time1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking resets the pickers to 0 before disabling them, so an inactive window
                // shows 00:00, matching the zero bytes the download sends for it.
                if (isChecked) {
                    time1_st_hour.setEnabled(true);
                    time1_st_min.setEnabled(true);
                    time1_et_min.setEnabled(true);
                    time1_et_hour.setEnabled(true);
                } else {
                    time1_st_hour.setValue(0);
                    time1_st_min.setValue(0);
                    time1_et_min.setValue(0);
                    time1_et_hour.setValue(0);
                    time1_st_hour.setEnabled(false);
                    time1_st_min.setEnabled(false);
                    time1_et_min.setEnabled(false);
                    time1_et_hour.setEnabled(false);
                }
            }
        });
        time2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    time2_st_hour.setEnabled(true);
                    time2_st_min.setEnabled(true);
                    time2_et_min.setEnabled(true);
                    time2_et_hour.setEnabled(true);
                }else{
                    time2_st_hour.setValue(0);
                    time2_st_min.setValue(0);
                    time2_et_min.setValue(0);
                    time2_et_hour.setValue(0);
                    time2_st_hour.setEnabled(false);
                    time2_st_min.setEnabled(false);
                    time2_et_min.setEnabled(false);
                    time2_et_hour.setEnabled(false);
                }
            }
        });
        radioGroupIn = (RadioGroup) findViewById(R.id.rg1);
        radioGroupOut = (RadioGroup) findViewById(R.id.rg2);
        radioGroupIn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the four buttons in order to codes 0 to 3; any other id leaves inWay
                // unchanged. RadioGroup.check in explainTimeTable also fires this listener, so a
                // read updates inWay as well.
                switch (checkedId){
                    case R.id.in_radio1:
                        inWay = 0;
                        break;
                    case R.id.in_radio2:
                        inWay = 1;
                        break;
                    case R.id.in_radio3:
                        inWay = 2;
                        break;
                    case R.id.in_radio4:
                        inWay = 3;
                        break;
                }
            }
        });
        radioGroupOut.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same mapping for the exit mode into outWay.
                switch (checkedId){
                    case R.id.out_radio1:
                        outWay = 0;
                        break;
                    case R.id.out_radio2:
                        outWay = 1;
                        break;
                    case R.id.out_radio3:
                        outWay = 2;
                        break;
                    case R.id.out_radio4:
                        outWay = 3;
                        break;
                }
            }
        });
        readBtn = (CardView) findViewById(R.id.readTimeTableBtn);
        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a discovered BLE device nothing is sent; the user is warned and taken to
                // scanning.
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                } else {
                    // The dialog is raised before sending so it is already up when bleReciverData
                    // closes it on the reply.
                    showDialog(getString(R.string.locktimetable_read_btn));
                    //数据域加上 4个字节的工号
                    sentData.reset();
                    //先写入操作者用户编号
                    byte[] pcData = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                    // Only the first four bytes of the stored CMD_DOWNLOAD_DATE record are copied,
                    // so the read request payload is exactly four bytes.
                    for (int i = 0; i < 4; i++) {
                        sentData.write(pcData[i]);
                    }
                    // sentCMD is kept so bleReciverData can ignore replies that belong to any
                    // other command.
                    sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_LOCK_TIME_TABLE;
                    bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                }
            }
        });
        downBtn = (CardView) findViewById(R.id.downTimeTableBtn);
        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                } else {

                    // Each active window is compared in minutes since midnight and rejected when
                    // its start is later than its end; equal times pass. Example: 08:30 to 08:00
                    // gives 510 > 480, so the window-1 warning shows and nothing is sent. Window 2
                    // is tested only when window 1 passes.
                    if(time1Check.isChecked() && time1_st_hour.getValue()*60+time1_st_min.getValue() > time1_et_hour.getValue()*60+time1_et_min.getValue()){
                        ToastHelper.showString(mContext, getString(R.string.locktimetable_time1_end_small_start));
                    }else if(time2Check.isChecked() && time2_st_hour.getValue()*60+time2_st_min.getValue() > time2_et_hour.getValue()*60+time2_et_min.getValue()){
                        ToastHelper.showString(mContext, getString(R.string.locktimetable_time2_end_small_start));
                    }else{
                        showDialog(getString(R.string.locktimetable_down_btn));
                        //数据域加上 4个字节的工号
                        sentData.reset();
                        //先写入操作者用户编号
                        byte[] pcData = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                        for (int i = 0; i < 4; i++) {
                            sentData.write(pcData[i]);
                        }
                        // Each window takes four bytes: start hour, start minute, end hour, end
                        // minute. An unchecked window is four zeros, so a checked 00:00 to 00:00
                        // window and an inactive one are sent identically.
                        if(time1Check.isChecked()){
                            sentData.write(time1_st_hour.getValue());
                            sentData.write(time1_st_min.getValue());
                            sentData.write(time1_et_hour.getValue());
                            sentData.write(time1_et_min.getValue());
                        }else{
                            for(int i = 0 ; i < 4 ; i++){
                                sentData.write(0);
                            }
                        }
                        if(time2Check.isChecked()){
                            sentData.write(time2_st_hour.getValue());
                            sentData.write(time2_st_min.getValue());
                            sentData.write(time2_et_hour.getValue());
                            sentData.write(time2_et_min.getValue());
                        }else{
                            for(int i = 0 ; i < 4 ; i++){
                                sentData.write(0);
                            }
                        }
                        // The last byte packs inWay into the low nibble and outWay into the high
                        // nibble. Example: inWay 2 and outWay 3 give 0x02 + 0x30 = 0x32, and the
                        // full payload is 4 + 4 + 4 + 1 = 13 bytes.
                        byte code = (byte) (inWay & 0x0f) ;
                        code += (byte)((outWay << 4) & 0xf0);
                        sentData.write(code);
                        sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_LOCK_TIME_TABLE;
                        bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                    }
                }
            }
        });


    }

    /**
     * Creates the dialog lazily and reuses it; if one is already showing, only its message
     * changes, so repeated taps do not stack dialogs.
     */
    private void showDialog(String string) {
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(this);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(string);
            loadDialog.show();
        } else {
            loadDialog.setMessage(string);
        }
    }

    /**
     * Cancels and drops the dialog so the next showDialog builds a new one; does nothing when none
     * is showing.
     */
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_locktimetable;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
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
    public void bleReciverData(byte[] bytes) {
        // Packets that fail checkBlePackPass only close the dialog. Passing packets whose command
        // differs from sentCMD are ignored and leave the dialog open.
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(bytes);
        if (!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }
        if (pack.cmd == sentCMD) {
            if (pack.cmd == MivovikBLEProtocalTool.CMD_UPLOAD_LOCK_TIME_TABLE) {
                // A one-byte read reply equal to 3 is reported with the lock_error_code_8 message
                // instead of being parsed as a schedule.
                if(pack.data.length == 1 && pack.data[0] == 3){
                    closeDialog();
                    playError();
                    ToastHelper.showString(mContext, getString(R.string.lock_error_code_8));
                }else{
                    closeDialog();
                    explainTimeTable(pack.data);
                }
            } else if (pack.cmd == MivovikBLEProtocalTool.CMD_DOWNLOAD_LOCK_TIME_TABLE) {
                closeDialog();
                // For a write, the only feedback is a tone, chosen by isPackSuccess.
                if (isPackSuccess(pack)) {
                    playTips();
                } else {
                    playError();
                }
            }
        }
    }

    /**
     * Expects exactly nine bytes, which is the download layout without its four-byte prefix:
     * window 1, window 2, then the packed modes. Any other length is reported as a format error
     * and nothing on screen changes.
     */
    private void explainTimeTable(byte[] data) {
        if(data.length != 9){
            ToastHelper.showString(mContext, getString(R.string.general_ble_formate_error));
            playError();
        }else{
            playTips();
            ToastHelper.showString(mContext, getString(R.string.general_operate_success));
            // Picker values are set before the checkbox. When an all-zero window unchecks the box,
            // the listener's reset to 0 changes nothing, and a nonzero window gets its pickers
            // enabled.
            time1_st_hour.setValue(data[0]);
            time1_st_min.setValue(data[1]);
            time1_et_hour.setValue(data[2]);
            time1_et_min.setValue(data[3]);
            if(data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0){
                time1Check.setChecked(false);
            }else{
                time1Check.setChecked(true);
            }

            time2_st_hour.setValue(data[4]);
            time2_st_min.setValue(data[5]);
            time2_et_hour.setValue(data[6]);
            time2_et_min.setValue(data[7]);

            if(data[4] == 0 && data[5] == 0 && data[6] == 0 && data[7] == 0){
                time2Check.setChecked(false);
            }else{
                time2Check.setChecked(true);
            }

            // Reverses the packing done in the download, so 0x32 gives inCode 2 and outCode 3.
            // Masking before the shift keeps the sign of the Java byte out of the result.
            int inCode = data[8] & 0x0f;
            int outCode = (data[8] & 0xf0) >> 4;

            // Codes above 3 check nothing, leaving the previous radio choice and its field as they
            // were.
            switch (inCode){
                case 0:
                    radioGroupIn.check(R.id.in_radio1);
                    break;
                case 1:
                    radioGroupIn.check(R.id.in_radio2);
                    break;
                case 2:
                    radioGroupIn.check(R.id.in_radio3);
                    break;
                case 3:
                    radioGroupIn.check(R.id.in_radio4);
                    break;
            }

            switch (outCode){
                case 0:
                    radioGroupOut.check(R.id.out_radio1);
                    break;
                case 1:
                    radioGroupOut.check(R.id.out_radio2);
                    break;
                case 2:
                    radioGroupOut.check(R.id.out_radio3);
                    break;
                case 3:
                    radioGroupOut.check(R.id.out_radio4);
                    break;
            }
        }

    }

    /**
     * Shared by showDialog and closeDialog; it is null until the dialog is first shown and again
     * after each close.
     */
    private CustomProgressDialog loadDialog;

}
