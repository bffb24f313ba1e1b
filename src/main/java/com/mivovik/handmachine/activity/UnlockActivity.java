/*
 * Sends an unlock command with a typed password to the connected lock and, when the lock accepts
 * it, stores that password as the key for the lock. The lock name and address come from the
 * intent, and the stored key for that address prefills the field. A click checks that BLE is
 * discovered and the password has at least six characters, writes it into the shared sentData
 * buffer, sets sentCMD and sends the packed frame. bleReciverData then matches replies against
 * sentCMD, closes the progress dialog, and on success saves the key and finishes.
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
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;
import com.mivovik.handmachine.view.PasswordToggleEditText;

import java.io.IOException;

public class UnlockActivity extends BaseBleActivity {
    private PasswordToggleEditText password=null;
    private String lockName = "";
    private String lockMac = "";
    private DBHelper db;
    private CustomProgressDialog loadDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initView();
    }
    @Override
    protected boolean isShowBacking() {
        return true;
    }

    private void initView() {
        lockName = getIntent().getStringExtra("lockName");
        lockMac = getIntent().getStringExtra("lockMac");
        getToolbarTitle().setText(lockName);
        password=(PasswordToggleEditText)findViewById(R.id.password);
        // Prefilling the stored key lets a repeat unlock need only one tap.
        password.setText(db.getLockKey(lockMac));
        TextView unlockBtn = (TextView) findViewById(R.id.btn_download);
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no discovered device the user is sent to scan and nothing is sent.
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                // The local variable shadows the field, which is why the view is reached through
                // UnlockActivity.this.
                String password=UnlockActivity.this.password.getText().toString();
                if (password.isEmpty()) {
                    ToastHelper.showString(mContext, getString(R.string.warn_password));
                    return;
                }
                // Only a minimum of six characters is checked here; no upper bound is applied.
                if (password.length() < 6) {
                    ToastHelper.showString(mContext, getString(R.string.warn_password_invalid));
                    return;
                }
                showDialog(getString(R.string.general_operating));
                // The buffer is reset first so no bytes from an earlier command stay in the
                // payload.
                sentData.reset();
                try {
                    // If the write throws, the stack trace is printed and the command is still
                    // sent with whatever sentData holds.
                    sentData.write(StringUtil.asciiPwd(password));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // unlock command
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_ACCESS_UNLOCK;
                // sentCMD must be set before sending, because bleReciverData compares each reply's
                // cmd with it.
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });
    }

    private void showDialog(String message) {
        // The dialog is created on demand; while it is showing, a second call only changes its
        // message.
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
            // Nulling it means the next showDialog builds a fresh dialog.
            loadDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unlock;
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
        BleRecievePack recievePack = MivovikBLEProtocalTool.explainPack(data);
        // A packet that fails the base check closes the dialog and is dropped.
        if (!checkBlePackPass(recievePack)) {
            closeDialog();
            return;
        }
        // Replies to other commands are ignored and the dialog stays open.
        if (recievePack.cmd == sentCMD) {
            closeDialog();
            if (isPackSuccess(recievePack)) {
                playTips();
                // The key is saved against lockMac only after the lock reports success, so a wrong
                // password never replaces the stored one.
                db.relaceLockKey(lockMac,password.getText().toString());
                finish();
            }else{
                playError();
            }
        }
    }


}
