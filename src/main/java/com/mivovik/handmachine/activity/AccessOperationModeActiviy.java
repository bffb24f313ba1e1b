/*
 * Builds one access-mode flag byte from a radio group and two checkboxes and sends it to the
 * connected device over BLE. All three listeners edit the same one-element array, and each clears
 * only its own bits before setting them, so the order in which the user changes them does not
 * matter. The download button builds a payload from four stored bytes and that flag byte, records
 * the command in sentCMD and sends the pack. bleReciverData matches the reply against sentCMD,
 * closes the progress dialog and plays a success or error sound.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class AccessOperationModeActiviy extends BaseBleActivity {

    private RadioGroup groupIn;
    private CheckBox outReader, doorAlarm;
    private DBHelper db;
    private CustomProgressDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initView();
    }

    private void initView(){

        getToolbarTitle().setText(R.string.text_access_work);

        // bit flags: bits 0-1 entry mode, bit 2 out reader, bit 3 door alarm
        final byte[] content = new byte[]{0x0d};

        groupIn = (RadioGroup) findViewById(R.id.group_in);
        groupIn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.btn_exit_btn) {
                    // Masking with 0xfc clears bits 0-1 before the mode is added. For example,
                    // 0x0d & 0xfc = 0x0c, and adding 0x02 gives 0x0e. Any other checked button
                    // selects mode 01.
                    content[0] = (byte) ((byte)(content[0] & 0xfc) + 0x02);
                }
                else {
                    content[0] = (byte) ((byte)(content[0] & 0xfc) + 0x01);
                }
            }
        });

        outReader = (CheckBox)findViewById(R.id.out_reader);
        outReader.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    // 0xfb clears only bit 2, so adding 0x04 can't carry into the other bits.
                    content[0] = (byte) ((byte)(content[0] & 0xfb) + 0x04);
                }
                else {
                    content[0] = (byte) ((byte)(content[0] & 0xfb) + 0x00);
                }
            }
        });

        doorAlarm = (CheckBox)findViewById(R.id.door_alarm);
        doorAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    content[0] = (byte) ((byte)(content[0] & 0xf7) + 0x08);
                }
                else {
                    // Unchecking leaves bit 3 clear; for example, 0x0e becomes 0x06.
                    content[0] = (byte) ((byte)(content[0] & 0xf7) + 0x00);
                }
            }
        });

        TextView btnDownload = (TextView) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no discovered device nothing is sent, and the user goes to the scan screen
                // instead.
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }

                showDialog(getString(R.string.general_operating));

                // sentData is a buffer from the base class, so it is emptied before each payload
                // is built.
                sentData.reset();
                // Takes the first four bytes of the data stored under the date-download command.
                // That data needs at least four bytes or the loop throws. The payload is those
                // four bytes plus the flag byte, five bytes in all.
                byte[] pc = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();

                for (int i = 0; i < 4; i++){
                    sentData.write(pc[i]);
                }
                sentData.write(content[0]);

                // Recorded so bleReciverData can tell this command's reply apart from other packs.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_ACCESS_MODE;
                byte[] pack = MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray());
                bleSendData_Ex(pack);
            }
        });


    }

    /**
     * Creates the progress dialog on first use and reuses it after that; if it is already showing,
     * only its message changes.
     */
    private void showDialog(String msg){

        if (loadDialog == null){
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }

        if(!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        } else {
            loadDialog.setMessage(msg);
        }
    }

    private void closeDialog(){

        // The reference is dropped after cancelling, so the next showDialog builds a new dialog.
        if (loadDialog != null && loadDialog.isShowing()){
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_access_operationmode;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void bleDisconnect(){
        super.bleDisconnect();
    }

    @Override
    public void bleReciverData(byte[] data){

        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(data);

        // A pack that fails the base-class check ends the wait with an error sound, whatever its
        // command.
        if (!checkBlePackPass(pack)) {
            closeDialog();
            playError();
            return;
        }

        // Packs for other commands are ignored and leave the dialog showing.
        if (pack.cmd == sentCMD) {
            closeDialog();
            if (isPackSuccess(pack)){
                playTips();
            }
            else{
                playError();
            }
        }
    }
}
