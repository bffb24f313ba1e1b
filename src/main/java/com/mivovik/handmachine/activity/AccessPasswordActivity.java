/*
 * Sends a new access password to the connected device over BLE after checking two entry fields
 * locally. The download button checks the input, then builds a payload from four stored bytes
 * followed by the password bytes from StringUtil.asciiPwd. It records the command in sentCMD and
 * sends the pack while a progress dialog shows. bleReciverData closes the dialog on the matching
 * reply and plays a success or error sound; the password isn't saved on the phone.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;
import com.mivovik.handmachine.view.PasswordToggleEditText;

import java.io.IOException;

public class AccessPasswordActivity extends BaseBleActivity {

    private PasswordToggleEditText password, passwordAgain;
    private DBHelper db;
    private CustomProgressDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initView();
    }

    private void initView(){

        getToolbarTitle().setText(R.string.text_access_unlock_pwd);

        password = (PasswordToggleEditText) findViewById(R.id.password);
        passwordAgain = (PasswordToggleEditText) findViewById(R.id.password_confirm);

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
                String again = passwordAgain.getText().toString();

                // The checks run in this order and stop at the first failure: a blank field,
                // fields that differ, then fewer than six characters.
                if (pwd.isEmpty() || again.isEmpty()) {
                    ToastHelper.showString(mContext, getString(R.string.warn_password));
                    return;
                }

                if (!pwd.equals(again)) {
                    ToastHelper.showString(mContext, getString(R.string.warn_password_not_equal));
                    return;
                }

                // Length counts the characters of the first field: "12345" fails and "123456"
                // passes.
                if (pwd.length() < 6){
                    ToastHelper.showString(mContext, getString(R.string.warn_password_invalid));
                    return;
                }

                showDialog(getString(R.string.general_operating));

                // The shared buffer is cleared so no bytes from an earlier command are left in it.
                sentData.reset();
                // Uses the same four-byte prefix as the access-mode screen: the first bytes of the
                // data stored under the date-download command, which must hold at least four
                // bytes.
                byte[] pc = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                for (int i = 0; i < 4; i++){
                    sentData.write(pc[i]);
                }

                // If this write throws, the stack trace is printed and the pack is still sent with
                // only the four prefix bytes.
                try {
                    sentData.write(StringUtil.asciiPwd(pwd));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Recorded so the reply handler can match the response's command.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_ACCESS_PASSWORD;
                byte[] pack = MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray());
                bleSendData_Ex(pack);

            }
        });
    }

    private void showDialog(String msg){

        // Builds the dialog the first time it is needed, and only updates its text while it is
        // showing.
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

        // Setting the field to null after cancelling makes the next showDialog create a new
        // dialog.
        if (loadDialog != null && loadDialog.isShowing()){
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_access_password;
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

        // A failed pack ends the wait with an error sound, whatever its command.
        if (!checkBlePackPass(pack)) {
            closeDialog();
            playError();
            return;
        }

        // Replies to other commands are ignored and the dialog stays up.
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
