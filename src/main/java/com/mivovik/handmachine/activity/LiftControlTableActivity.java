/*
 * Menu for the lift control table with two entries. Reading sends the first four bytes of the
 * stored PC date data to the device as CMD_UPLOAD_LIFT_TABLE. When the matching reply arrives, its
 * payload is passed to ShowLiftTableActivity under the "liftTable" extra. The download entry opens
 * the same activity with no extra. A lost BLE link closes the dialog and finishes the screen.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class LiftControlTableActivity extends BaseBleActivity{

    private CustomProgressDialog loadDialog;
    private DBHelper db;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lifttable;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initView();
    }
    private void initView(){
        getToolbarTitle().setText(R.string.lifttable_title);
        CardView readLiftTableBtn = findViewById(R.id.readLiftTalbeBtn);
        readLiftTableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request payload comes from stored PC data, so nothing is sent when none
                // exists.
                if(!db.havePcData()){
                    ToastHelper.showString(mContext,getString(R.string.general_ble_nopcdata_error));
                    return;
                }
                showDialog(getString(R.string.handmacine_operating_read_lift_table));
                sentData.reset();
                byte[] pcCodes = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                // Only the first four bytes form the payload, so the stored data must be at least
                // that long.
                for (int i = 0; i<4; i++)
                    sentData.write(pcCodes[i]);
                // Recorded so that bleReciverData can tell the reply to this request from other
                // packets.
                sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_LIFT_TABLE;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));
            }
        });
        CardView downLiftTableBtn = findViewById(R.id.downLiftTableBtn);
        downLiftTableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lift list picks the lift whose floors DownLiftTableActivity needs.
                Intent intent = new Intent(mContext,ShowLiftTableActivity.class);
                startActivity(intent);
            }
        });
    }

    private void showDialog(String msg) {
        if (loadDialog == null) {
            // The dialog is created lazily; if it is already showing, only the message is
            // replaced.
            loadDialog = CustomProgressDialog.createDialog(this);
        }

        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        } else {
            loadDialog.setMessage(msg);
        }
    }
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            // Nulled so that the next read builds a new dialog.
            loadDialog = null;
        }
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
        closeDialog();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void bleReciverData(byte[] data) {
        BleRecievePack blePack = MivovikBLEProtocalTool.explainPack(data);
        // A packet that fails the base check ends the wait by closing the dialog.
        if(!checkBlePackPass(blePack)) {
            closeDialog();
            return;
        }
        if(blePack.cmd == sentCMD){
            // Only replies whose command equals sentCMD reach this switch, and only the lift table
            // read is handled.
            switch (blePack.cmd){
                case MivovikBLEProtocalTool.CMD_UPLOAD_LIFT_TABLE:
                    closeDialog();
                    Intent intent = new Intent(mContext,ShowLiftTableActivity.class);
                    intent.putExtra("liftTable",blePack.data);
                    startActivity(intent);
                    break;
            }
        }
    }
}
