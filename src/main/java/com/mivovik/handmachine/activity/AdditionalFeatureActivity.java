/*
 * Offers three extra functions: one button sends the remote-pair download command over BLE, and
 * the other two open the e-key and Wi-Fi setting screens. The send path fills the base class's
 * sentData, records the command in sentCMD and shows a progress dialog. bleReciverData later
 * parses the reply and accepts it only if its command equals sentCMD, then closes the dialog with
 * an error sound or a success sound and toast.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class AdditionalFeatureActivity extends BaseBleActivity {

    private TextView remotePairBtn;
    private TextView eKeyBtn;
    private TextView wifiSettingBtn;

    /**
     * Created lazily by showDialog and set to null by closeDialog, so each operation after a close
     * builds a new dialog.
     */
    private CustomProgressDialog loadDialog;

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_additional_feature;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView() {
        getToolbarTitle().setText(R.string.text_additional_features);

        remotePairBtn = (TextView) findViewById(R.id.btn_remote_pair);
        remotePairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a discovered lock nothing is sent; the user is warned and taken to
                // scanning instead.
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }

                showDialog(getString(R.string.general_operating));
                // Cleared first so bytes left from an earlier command don't end up in this
                // payload.
                sentData.reset();
                sentData.write(0x00);//预留一个字节
                // Stored before sending so bleReciverData can match the reply to this command.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_REMOTE_PAIR;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });

        eKeyBtn = (TextView) findViewById(R.id.btn_ekey);
        eKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, EkeyActivity.class);
                startActivity(it);
            }
        });

        wifiSettingBtn = (TextView) findViewById(R.id.btn_wifisetting);
        wifiSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, WifiSettingActivity.class);
                startActivity(it);
            }
        });
    }

    /**
     * A dialog that is already up is reused and only its text changes, so repeated calls never
     * stack dialogs.
     */
    private void showDialog(String msg){
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        }
        else {
            loadDialog.setMessage(msg);
        }
    }

    private void closeDialog(){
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
        // A pack that fails the base-class check still closes the dialog, so a bad reply doesn't
        // leave the spinner running.
        if (!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }

        // Replies for any other command are ignored and leave the dialog as it is.
        if (pack.cmd == sentCMD) {
            if (!isPackSuccessEx(pack)) {
                closeDialog();
                playError();
                return;
            }

            // The first data byte is the lock's status; success is reported only for the
            // remote-pair command.
            if (pack.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_STATUE && sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_REMOTE_PAIR) {
                closeDialog();
                playTips();
                ToastHelper.showString(mContext, getString(R.string.general_operate_success));
            }

        }

    }
}
