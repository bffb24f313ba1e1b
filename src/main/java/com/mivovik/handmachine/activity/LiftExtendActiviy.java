/*
 * Configures the lift extension mode as one byte, where bit 7 holds the connection choice and the
 * low bits hold the port index, both edited by radio groups. The download button checks that a BLE
 * device has been discovered and that PC data is stored. It then sends the first four bytes of
 * that data followed by the mode byte as CMD_DOWNLOAD_LIFT_EXTEND. Any reply matching the sent
 * command closes the progress dialog and plays a success or error sound.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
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

public class LiftExtendActiviy extends BaseBleActivity {
    private RadioGroup  groupConnect,groupPort;
    private CustomProgressDialog loadDialog;
    private DBHelper db;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_liftextend;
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
        getToolbarTitle().setText(R.string.text_lift_extend);
        // Held in a one-element final array so that both listeners and the click handler can
        // change and read the same byte; it starts as serial with port index 0.
        final byte[] content = {(byte)0x80};
        groupConnect = findViewById(R.id.group_connect);
        groupConnect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.btn_serial){
                    // Only bit 7 changes here, so the selected port survives a connection switch.
                    content[0] |=(byte)0x80;
                }else {
                    content[0] &=0x7F;
                }
            }
        });
        groupPort = findViewById(R.id.group_port);
        groupPort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                byte portIndex = 0;
                // Port buttons map to indices 0 to 3, and any other checked id falls through to 3.
                if (checkedId == R.id.port_1)
                    portIndex = 0;
                else if (checkedId == R.id.port_19)
                    portIndex = 1;
                else if(checkedId == R.id.port_37)
                    portIndex = 2;
                else
                    portIndex = 3;
                // Keeps bit 7 and clears the old index before adding the new one; serial with the
                // third port gives 0x80 + 2 = 0x82.
                content[0] = (byte)( content[0] & 0x80 ) ;
                content[0] +=portIndex;
            }
        });
        TextView btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a discovered device, the user is sent to scanning instead of a frame
                // being sent.
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                if(!db.havePcData()){
                    ToastHelper.showString(mContext,getString(R.string.general_ble_nopcdata_error));
                    return;
                }
                showDialog(getString(R.string.general_operating));
                sentData.reset();
                byte[] pcCodes = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                // The payload is 5 bytes: four from the stored date data, then the mode byte.
                for(int i = 0; i < 4; i++)
                    sentData.write(pcCodes[i]);
                sentData.write(content[0]);
                // Stored so that bleReciverData reacts only to the reply to this command.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_LIFT_EXTEND;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });
    }

    private void showDialog(String msg) {
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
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
        BleRecievePack blePack = MivovikBLEProtocalTool.explainPack(data);
        // A packet failing the base check ends the wait with the error sound.
        if(!checkBlePackPass(blePack)) {
            closeDialog();
            playError();
            return;
        }
        if(blePack.cmd == sentCMD){
            closeDialog();
            // The reply status picks the sound, and the dialog is already closed in both cases.
            if(isPackSuccess(blePack))
                playTips();
            else
                playError();
        }
    }
}
