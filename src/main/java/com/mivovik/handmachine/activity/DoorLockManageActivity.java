/*
 * Manages door lock data. One button opens the data download screen; the other reads a room's
 * unlock records from the connected device into the database. Reading is a chain of requests
 * driven by bleReciverData. The room state reply stores the room base data and triggers the first
 * record request. Each record frame is then appended to unlockRecordBuf, saved, and followed by a
 * request for the next frame until sixteen frames arrive. sentCMD names the command whose reply is
 * awaited, and isBlockReadUnlockRecord stops the chain once the user cancels the record dialog.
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
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;
import com.mivovik.handmachine.view.ReadUnlockDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DoorLockManageActivity extends BaseBleActivity {

    private TextView btnDowndata, btnReadRecord;

    private DBHelper db;

    private byte[] roomNumData, baseInfo, mcScUser;
    /**
     * Set when the user cancels the record dialog; it is checked before each further request and
     * frame so the chain stops.
     */
    private boolean isBlockReadUnlockRecord = false;
    /**
     * Number of records read so far, shown in the dialog and in the cancel toast.
     */
    private int unlockRecordCount = 0;

    /**
     * Collects every frame of the current read; the whole buffer is rewritten to the database
     * after each frame.
     */
    private ByteArrayOutputStream unlockRecordBuf = new ByteArrayOutputStream();
    @Override
    protected int getLayoutId() {
        return R.layout.activity_doorlockmanage;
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

    private void initView() {

        getToolbarTitle().setText(getString(R.string.text_doorlock_manage));

        btnDowndata = findViewById(R.id.btn_download_data);
        btnDowndata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download is refused when cache expiry is enabled, no expiry timestamp is stored
                // and the database already holds downloaded data.
                if (Settings.isCacheOverEnable() && Settings.getString("cache_overtime_timestamp").isEmpty() && db.havePcData()) {
                    //缓存过期 错误
                    ToastHelper.showString(mContext, getString(R.string.warn_upload_date));
                    return;
                }
                Intent intent = new Intent(mContext, DownPuliceDataActivity.class);
                startActivity(intent);
            }
        });
        btnReadRecord = findViewById(R.id.btn_read_record);
        btnReadRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    return;
                }
                // Clear the cancel flag and the count so a new read starts from the first frame.
                isBlockReadUnlockRecord = false;
                unlockRecordCount = 0;
                showUnlockRecordDialog(getString(R.string.handmacine_operating_ready_read_unlock_record));
                sentData.reset();
                // The room state request carries an empty payload; its reply starts the record
                // chain in bleReciverData.
                sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });
    }

    private CustomProgressDialog loadDialog;

    private void showDialog(String msg) {
        if (loadDialog == null)
            loadDialog = CustomProgressDialog.createDialog(mContext);

        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        } else
            loadDialog.setMessage(msg);

    }

    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    private void showUnlockRecordDialog(String msg) {
        if (unlockRecordDialog == null) {
            unlockRecordDialog = ReadUnlockDialog.createDialog(mContext, getString(R.string.handmacine_btn_read_record), "", new ReadUnlockDialog.OnBtnListener() {
                @Override
                public void onCancle() {
                    // Only sets the flag; a request already sent still gets its reply, which
                    // bleReciverData then drops.
                    isBlockReadUnlockRecord = true;
                    ToastHelper.showString(mContext, getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));
                }
            });
        }
        if (!unlockRecordDialog.isShowing()) {
            unlockRecordDialog.setMsgText(msg);
            unlockRecordDialog.show();
        } else
            unlockRecordDialog.setMsgText(msg);
    }

    private void closeUnlockRecordDialog() {
        if (unlockRecordDialog != null && unlockRecordDialog.isShowing()) {
            unlockRecordDialog.cancel();
            unlockRecordDialog = null;
        }
    }

    private ReadUnlockDialog unlockRecordDialog;

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();

        // This screen cannot work without the link, so it closes with its dialogs.
        closeDialog();
        closeUnlockRecordDialog();
        finish();
    }

    @Override
    public void bleReciverData(byte[] res) {
        BleRecievePack dt = MivovikBLEProtocalTool.explainPack(res);

        // A failing packet closes both dialogs and sends no further request, so the chain ends
        // there.
        if (!checkBlePackPass(dt)){
            closeDialog();
            closeUnlockRecordDialog();
            return;
        }
        if (dt.cmd != sentCMD){
            return;
        }


        if (dt.cmd == MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE) {
            //房间基础信息
            roomNumData = StringUtil.roomNum2GBK_B(getNameFromRoomBase(dt.data));
            db.relaceDevDataRoomBase(roomNumData, dt.data);
            baseInfo = dt.data;
            if (!isBlockReadUnlockRecord) {
                // The user code sent as the payload of every record request is taken from the
                // public data stored in the database.
                mcScUser = MivovikBLEProtocalTool.getMcScUserCodeFromPublic(db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC).getData().toByteArray());

                //获取开锁记录
                showUnlockRecordDialog(getString(R.string.handmacine_operating_start_read_unlock_record));
                sentData.reset();
                sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_RECORD_BASE;
                try {
                    sentData.write(mcScUser);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        } else if ((dt.cmd & 0xF0) == 0x80) {
            if (isBlockReadUnlockRecord) {
                return;
            }
            //属于开锁记录
            byte record_index = (byte) ((dt.cmd & 0x0F) & 0xFF);
            if ((dt.cmd & 0xF0) == 0x90) {
                record_index += 16;
            }
            // Frame 0 starts a new read, so the buffer from any earlier read is cleared first.
            if (record_index == 0 && (dt.cmd & 0xFF) == 0x80) {
                unlockRecordBuf.reset();
            }
            try {
                unlockRecordBuf.write(dt.data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            db.relaceDevDataRoomRecord(roomNumData, unlockRecordBuf.toByteArray());

            record_index += 1;
            // The count covers all frames so far: after frame 3, record_index is 4 and the count
            // is four frames' worth of records.
            unlockRecordCount = record_index * MivovikBLEProtocalTool.LENGHT_UNLOCK_RECORD_IN_1_FRAME;
            // Sixteen frames, indexes 0 to 15, make a full read.
            if (record_index == 16) {
                //读记录完毕
                closeUnlockRecordDialog();
                ToastHelper.showString(mContext, getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));
            } else {
                showUnlockRecordDialog(getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));
                //继续读取下一记录
                sentData.reset();
                // The next request's command is 0x80 plus the next index, for example 0x84 after
                // frame 3. sentCMD must match it so that the reply passes the command filter
                // above.
                sentCMD = (byte) (((byte) 0x80) + record_index);
                try {
                    sentData.write(mcScUser);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        }
    }


    private String getNameFromRoomBase(byte[] roomInfo) {
        //房间号：40字节时为GBK编码，否则为BCD码
        if (roomInfo.length == MivovikBLEProtocalTool.LENGHT_ROOM_BASE) {
            ByteArrayOutputStream encode = new ByteArrayOutputStream();
            for (int i = 0x10; i < 0x20; i++) {
                encode.write(roomInfo[i]);
            }
            return StringUtil.gbkRoomToString(encode.toByteArray());
        } else {
            return StringUtil.BCD2RoomName(roomInfo[3], roomInfo[4], roomInfo[5]);
        }
    }
}
