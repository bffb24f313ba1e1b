/*
 * Sends an unlock command with a password to the connected device over BLE and keeps the last
 * password the device accepted. The field is filled from Settings at start. The download button
 * checks the field, sends only the password bytes from StringUtil.asciiPwd with no stored prefix,
 * and records the command in sentCMD. When the matching reply reports success, bleReciverData
 * writes the field's text back to Settings under the same key, so the next visit starts with it.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;
import com.mivovik.handmachine.view.PasswordToggleEditText;

import java.io.IOException;

public class AccessUnlockActivity extends BaseBleActivity {

    private PasswordToggleEditText password;
    private CustomProgressDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView(){

        getToolbarTitle().setText(R.string.text_access_unlock);

        password = (PasswordToggleEditText)findViewById(R.id.password);
        // Fills the field with the password saved after the last successful unlock.
        password.setText(Settings.getString("access_password"));


        TextView btnDownload = (TextView) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }

                String pwd = password.getText().toString();
                // Only a blank password or one under six characters is rejected; there is no
                // confirm field on this screen.
                if (pwd.isEmpty()){
                    ToastHelper.showString(mContext, getString(R.string.warn_password));
                    return;
                }

                if (pwd.length() < 6){
                    ToastHelper.showString(mContext, getString(R.string.warn_password_invalid));
                    return;
                }


                showDialog(getString(R.string.general_operating));

                // The payload is the password bytes alone, whereas the password-setting screen
                // puts four stored bytes in front.
                sentData.reset();
                try {
                    sentData.write(StringUtil.asciiPwd(pwd));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_ACCESS_UNLOCK;
                byte[] pack = MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray());
                bleSendData_Ex(pack);
            }
        });
    }

    private void showDialog(String msg){

        // Creates the dialog the first time it is needed; a dialog that is already showing only
        // gets its message replaced.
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

        // Cancels the dialog and drops the reference, so the next showDialog creates a new one.
        if (loadDialog != null && loadDialog.isShowing()){
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_access_unlock;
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

        // A failed pack closes the dialog with no sound, and the password is not saved.
        if (!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }

        if (pack.cmd == sentCMD) {
            closeDialog();
            if (isPackSuccess(pack)){
                playTips();

                // Saved only after the device reports success. The text is read from the field
                // when the reply arrives, so it is whatever the field holds at that moment.
                Settings.putString("access_password", password.getText().toString());
            }
            else{
                playError();
            }
        }
    }
}
