/*
 * Sends a single lift-type number to the control board over Bluetooth LE. The download button
 * checks the link and validates the typed value, then asks for confirmation. Only the dialog's OK
 * button builds the payload (four stored board-address bytes plus one value byte), records the
 * command in the inherited sentCMD and sends it. bleReciverData later matches the reply against
 * sentCMD, closes the progress dialog and plays a success or error sound. The progress dialog is
 * created on demand and dropped on close, so each operation builds a new one.
 */
package com.mivovik.handmachine.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class LiftTypeActiviy extends BaseBleActivity{
    private EditText liftType;
    private DBHelper db;
    /**
     * Null until the first showDialog call, and set back to null by closeDialog.
     */
    private CustomProgressDialog loadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelper(mContext);
        initView();
    }

    private void initView(){
        getToolbarTitle().setText(R.string.text_lifttype);
        liftType = findViewById(R.id.lift_type);

        TextView downBtn = findViewById(R.id.btn_download);
        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断蓝牙是否连接
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }

                int value;
                try {
                    // Empty or non-numeric text throws NumberFormatException, which is reported as
                    // an invalid value.
                    value = Integer.valueOf(liftType.getText().toString());
                } catch (NumberFormatException e) {
                    ToastHelper.showString(mContext,getString(R.string.text_invalid_value));
                    return;
                }
                // The value must fit one unsigned byte, because the packet carries it in a single
                // byte.
                if(value < 0 || value > 255){
                    ToastHelper.showString(mContext,getString(R.string.text_invalid_value));
                    return;
                }

                // Nothing is sent here; sending waits for the confirmation dialog's OK button.
                showAskDialog(getString(R.string.warn_lift_type));
            }
        });
    }

    private void showAskDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(msg);

        builder.setNegativeButton(getString(R.string.general_cancle), null);
        builder.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the field again instead of reusing the parsed value from the click
                // handler, so it relies on that handler's check having passed.
                int type = Integer.valueOf(liftType.getText().toString());

                showDialog(getString(R.string.general_operating));

                // Clears bytes left over from any earlier command before the new payload is built.
                sentData.reset();
                //控制板地址
                byte[] pc = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                // Takes the first four bytes of the stored record, so that record must hold at
                // least four bytes.
                for(int index = 0;index < 4;index++){
                    sentData.write(pc[index]);
                }
                //数据
                sentData.write((byte)(type & 0xff));

                // Stored so bleReciverData can tell that a reply belongs to this request.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_LIFT_TYPE;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));
            }
        });
        builder.show();
    }

    private void showDialog(String msg){
        if(loadDialog == null){
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }
        // If a dialog is already visible, only its text changes, so a second call never stacks a
        // second dialog.
        if(!loadDialog.isShowing()){
            loadDialog.setMessage(msg);
            loadDialog.show();
        }else{
            loadDialog.setMessage(msg);
        }
    }

    /**
     * Only a visible dialog is cancelled and forgotten; if none is showing, the field is left as
     * it is.
     */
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

    /**
     * 接受到蓝牙发送过来的数据
     * @param data
     */
    @Override
    public void bleReciverData(byte[] data) {
        BleRecievePack packData = MivovikBLEProtocalTool.explainPack(data);

        //检测数据是否正确
        if(!checkBlePackPass(packData)){
            closeDialog();
            return;
        }

        // The reply must match both the last command sent and the lift-type command. Replies to
        // anything else are ignored and the progress dialog stays open.
        if((packData.cmd == sentCMD && packData.cmd == MivovikBLEProtocalTool.CMD_DOWNLOAD_LIFT_TYPE)){
            closeDialog();
            if(isPackSuccess(packData)){
                playTips();
            }else{
                playError();
            }
        }
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lifttype;
    }

}
