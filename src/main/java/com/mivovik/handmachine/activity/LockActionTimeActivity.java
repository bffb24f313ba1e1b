/*
 * Reads and writes the lock action time on the control board over Bluetooth LE and keeps a local
 * copy in Settings under "action_sec". Both buttons first check the link and build a payload that
 * starts with four stored board-address bytes. Read sends only that address; download checks that
 * the value is in the range 1 to 25 and adds it as one byte. Each button records its command in
 * the inherited sentCMD, and bleReciverData uses that field to decide which reply to handle. A
 * reply to the read request fills the field and saves it. A successful reply to the download
 * request saves the field as it stands.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class LockActionTimeActivity extends BaseBleActivity{
    private CardView readBtn;
    private CardView downBtn;
    private EditText actionTime;
    private DBHelper db;
    private CustomProgressDialog loadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelper(mContext);
        initView();
    }

    private void initView(){
        getToolbarTitle().setText(R.string.lockactiontime_title);

        actionTime = findViewById(R.id.actionTime);
        // Starts with the last saved value, or 1 if nothing has been saved yet.
        actionTime.setText(""+Settings.getInt("action_sec", 1));

        readBtn = findViewById(R.id.readActionTimeBtn);
        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断蓝牙是否连接
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }

                showDialog(getString(R.string.lockactiontime_read_btn));

                sentData.reset();
                //控制板地址
                byte[] pc = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                for(int index = 0;index < 4;index++){
                    sentData.write(pc[index]);
                }

                // The read request carries only the address; the board's reply supplies the value.
                sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_LOCK_ACTION_TIME;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));
            }
        });

        downBtn = findViewById(R.id.downAtionTimeBtn);
        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断蓝牙是否连接
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }

                //判断范围
                int value;
                try {
                    value = Integer.valueOf(actionTime.getText().toString());
                } catch (NumberFormatException e) {
                    ToastHelper.showString(mContext,getString(R.string.lockactiontime_over));
                    return;
                }
                // Accepts 1 to 25 only: 0, negative numbers and anything above 25 get the same
                // out-of-range message as non-numeric text.
                if(value <= 0 || value > 25){
                    ToastHelper.showString(mContext,getString(R.string.lockactiontime_over));
                    return;
                }

                showDialog(getString(R.string.lockactiontime_down_btn));

                sentData.reset();
                //控制板地址
                byte[] pc = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                for(int index = 0;index < 4;index++){
                    sentData.write(pc[index]);
                }
                //数据
                sentData.write(value);

                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_LOCK_ACTION_TIME;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));
            }
        });
    }

    private void showDialog(String msg){
        if(loadDialog == null){
            // Uses the activity itself as the dialog context, which works because it is an
            // Activity.
            loadDialog = CustomProgressDialog.createDialog(this);
        }
        if(!loadDialog.isShowing()){
            loadDialog.setMessage(msg);
            loadDialog.show();
        }else{
            loadDialog.setMessage(msg);
        }
    }

    private void closeDialog(){
        if(loadDialog != null && loadDialog.isShowing()){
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
        BleRecievePack packData = MivovikBLEProtocalTool.explainPack(data);

        //检测数据是否正确
        if(!checkBlePackPass(packData)){
            closeDialog();
            return;
        }

        // Replies whose command differs from the last one sent are dropped, so a late answer to an
        // earlier request cannot overwrite the field.
        if(packData.cmd == sentCMD){
            if(packData.cmd == MivovikBLEProtocalTool.CMD_UPLOAD_LOCK_ACTION_TIME){
                closeDialog();
                // The mask turns the signed byte into 0 to 255; for example a byte of -56 is shown
                // as 200.
                actionTime.setText(String.valueOf(packData.data[0]&0xff));
                playTips();

                // Parses the text just set, so the saved setting always equals the value the board
                // reported.
                Settings.putInt("action_sec",Integer.valueOf(actionTime.getText().toString()));

                ToastHelper.showString(mContext,getString(R.string.general_operate_success));
            }else if(packData.cmd == MivovikBLEProtocalTool.CMD_DOWNLOAD_LOCK_ACTION_TIME){
                closeDialog();
                if(isPackSuccess(packData)){
                    playTips();
                    // Saves what the field holds when the reply arrives, and only after the board
                    // reports success.
                    Settings.putInt("action_sec",Integer.valueOf(actionTime.getText().toString()));
                }else{
                    playError();
                }
            }
        }
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_actiontime;
    }
}
