/*
 * Opens the door-lock page and sends time sync, lock-state and unlock-record requests through the
 * base class's shared sentData and sentCMD, which bleReciverData compares with each reply. A
 * lock-state reply serves two buttons, so operateIndex decides whether it opens the info screen or
 * starts the record chain. That chain requests the record base with the system id, then one block
 * after another, appending each to unlockRecordBuf until block 31 or a cancel, and hands the
 * buffer to AppModeRecordActivity. In Config.APP mode the screen also asks for location
 * permission, shows About, exits on double back and closes on disconnect.
 */
package com.mivovik.handmachine.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.utils.DoubleClickExitHelper;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;
import com.mivovik.handmachine.view.ReadUnlockDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class AppModeActivity extends BaseBleActivity {
    private LinearLayout btnDoorlock;
    private TextView btnSynctime;
    private TextView btnDevinfo;
    private TextView btnRecord;

    private CustomProgressDialog loadDialog;
    private ReadUnlockDialog unlockRecordDialog;

    /**
     * 3 while a device-info request is pending, 4 while a record read is pending; at 0 a
     * lock-state reply only stores the room data.
     */
    private int operateIndex = 0;

    private byte[] roomNumData;
    private byte[] baseInfo;
    /**
     * Set when the user cancels the record dialog; later record blocks are then dropped and no
     * further block is requested until the read button resets it.
     */
    private boolean isBlockReadUnlockRecord = false;
    /**
     * Records read so far, derived from the last block number rather than counted from the
     * received bytes.
     */
    private int unlockRecordCount = 0;
    /**
     * Collects every block of one read; it is cleared only when block 0 arrives, so a cancelled
     * read's bytes stay until the next read starts.
     */
    private ByteArrayOutputStream unlockRecordBuf = new ByteArrayOutputStream();
    /**
     * System id from settings, sent with the record-base request and with every block request.
     */
    private byte[] mcScUser;

    private DBHelper db;
    private DoubleClickExitHelper mDoubleClickExit;

    @Override
    protected boolean isShowBacking() {
        // The back arrow is hidden in Config.APP mode, where the back key goes through the
        // double-click exit helper in onKeyDown.
        return (Config.APP_MODE != Config.APP);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appmode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isBleScan = true;
        initView();

        if (Config.APP_MODE == Config.APP) {
            mDoubleClickExit = new DoubleClickExitHelper(this);
            requestPermission();
        }

    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.text_app_mode));

        btnDoorlock = (LinearLayout) findViewById(R.id.btn_doorlock);
        btnDoorlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, CplActivity.class);
                startActivity(it);

            }
        });

        btnSynctime = (TextView) findViewById(R.id.btn_synctime);
        btnSynctime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }


                // The payload is the system id bytes, then the bytes from getSystemTime, then one
                // day-of-week byte.
                showDialog(getString(R.string.handmacine_operating_time));
                sentData.reset();
                try {
                    // The id is stored as hex text under "sys_id"; the given default applies when
                    // nothing is stored.
                    sentData.write(StringUtil.hex2byte(Settings.getString("sys_id", "12345678")));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    sentData.write(MivovikBLEProtocalTool.getSystemTime());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Calendar calendar = Calendar.getInstance();
                // Calendar numbers days from 1 for Sunday to 7 for Saturday; write(int) keeps only
                // the low byte.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                sentData.write(dayOfWeek);
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_TIME;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });

        btnDevinfo = (TextView) findViewById(R.id.btn_devinfo);
        btnDevinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }

                // Marks the coming lock-state reply as belonging to the device-info button.
                operateIndex = 3;
                showDialog(getString(R.string.handmacine_operating_upload_lock_state));
                sentData.reset();
                sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });

        btnRecord = (TextView) findViewById(R.id.btn_read_record);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }

                operateIndex = 4;
                // Both are reset so a cancel from a previous read doesn't block this one and the
                // count starts from zero.
                isBlockReadUnlockRecord = false;
                unlockRecordCount = 0;
                showUnlockRecordDialog(getString(R.string.handmacine_operating_ready_read_unlock_record));
                sentData.reset();
                // Same command as device info; operateIndex 4 makes bleReciverData carry on into
                // the record chain.
                sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });

        if (Config.APP_MODE == Config.APP) {
            TextView left_btn = (TextView) findViewById(R.id.toolbar_left_btn);
            left_btn.setText(getString(R.string.about));
            left_btn.setVisibility(View.VISIBLE);
            left_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, AboutActivity.class);
                    startActivity(it);
                }
            });
        }
    }

    /**
     * Coarse location permission is needed on Android 6 and later for BLE scans to return results.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 9897);
        }

        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
    }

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

    private void showUnlockRecordDialog(String msg){
        if (unlockRecordDialog == null) {
            // The dialog is built once together with its cancel listener; later calls only change
            // its text.
            unlockRecordDialog = ReadUnlockDialog.createDialog(mContext, getString(R.string.handmacine_btn_read_record), "", new ReadUnlockDialog.OnBtnListener() {
                @Override
                public void onCancle() {
                    // Cancelling stops block handling, reports the count reached so far and opens
                    // the record list with whatever is buffered.
                    isBlockReadUnlockRecord = true;
                    ToastHelper.showString(mContext, getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));
                    Intent it = new Intent(mContext, AppModeRecordActivity.class);
                    it.putExtra("data", unlockRecordBuf.toByteArray());
                    startActivity(it);
                }
            });

        }
        if (!unlockRecordDialog.isShowing()) {
            unlockRecordDialog.setMsgText(msg);
            unlockRecordDialog.show();
        }
        else {
            unlockRecordDialog.setMsgText(msg);
        }
    }

    private void closeUnlockRecordDialog(){
        if (unlockRecordDialog != null && unlockRecordDialog.isShowing()) {
            unlockRecordDialog.cancel();
            // Set to null so the next read builds a new dialog.
            unlockRecordDialog = null;
        }
    }


    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
        // In Config.APP mode a lost connection also runs Close().
        if (Config.APP_MODE == Config.APP) {
            Close();
        }
    }

    @Override
    public void bleReciverData(byte[] data) {
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(data);
        if (!checkBlePackPass(pack)) {
            // Both dialogs are closed on a failed pack so neither waiting state stays on screen.
            closeDialog();
            closeUnlockRecordDialog();
            return;
        }

        if (pack.cmd == sentCMD) {
            if (pack.cmd == MivovikBLEProtocalTool.CMD_DOWNLOAD_TIME) {
                closeDialog();
                // The time-sync reply only reports success or failure through a sound.
                if (isPackSuccess(pack)) {
                    playTips();
                }
                else {
                    playError();
                }
            }
            else if (pack.cmd == MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE) {
                // The room name is decoded from the reply and re-encoded by roomNum2GBK_B; the raw
                // reply is kept as baseInfo.
                roomNumData = StringUtil.roomNum2GBK_B(getNameFromRoomBase(pack.data));
                baseInfo = pack.data;
                if (operateIndex == 3) {
                    closeDialog();
                    playTips();
                    ToastHelper.showString(mContext, getString(R.string.handmacine_success_upload_lock_state));
                    Intent it = new Intent(mContext, ShowLockBaseInfoActivity.class);

                    it.putExtra("baseInfo", pack.data);
                    startActivity(it);
                }

                // The chain continues only when a record read is pending and hasn't been
                // cancelled.
                if (operateIndex == 4 && !isBlockReadUnlockRecord) {
                    mcScUser = StringUtil.hex2byte(Settings.getString("sys_id", "12345678"));
                    showUnlockRecordDialog(getString(R.string.handmacine_operating_start_read_unlock_record));
                    sentData.reset();
                    // Since replies must equal sentCMD, the first block is accepted only under
                    // this command.
                    sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_RECORD_BASE;

                    try {
                        sentData.write(mcScUser);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                }
            }
            else if ((pack.cmd & 0xF0) == 0x80 || (pack.cmd & 0xF0) == 0x90) {
                if (isBlockReadUnlockRecord) {
                    return;
                }
                // The low nibble is the block number, plus 16 for the 0x90 range; for example 0x93
                // gives 3 + 16 = 19.
                byte subid = (byte) (pack.cmd & 0x0F);
                if ((pack.cmd & 0xF0) == 0x90) {
                    subid += 16;
                }
                // Block 0 starts a fresh read, so earlier data is discarded here.
                if (subid == 0 && (pack.cmd & 0xFF) == 0x80) {
                    unlockRecordBuf.reset();
                }
                try {
                    unlockRecordBuf.write(pack.data);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // For example, after block 19 the count is 20 × COUNT_APPMODE_UNLOCK_RECORD.
                unlockRecordCount = (subid + 1) * MivovikBLEProtocalTool.COUNT_APPMODE_UNLOCK_RECORD;
                // Block 31 (0x9F) is the last of 32 blocks.
                if (subid == (byte) 0x1F) {
                    // over
                    closeUnlockRecordDialog();
                    ToastHelper.showString(mContext, getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));
                    Intent it = new Intent(mContext, AppModeRecordActivity.class);
                    it.putExtra("data", unlockRecordBuf.toByteArray());
                    startActivity(it);
                }
                else {
                    showUnlockRecordDialog(getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));

                    sentData.reset();

                    // Turns the next block number back into its command: for 1 to 15, (byte)(subid
                    // − 0x80) gives 0x81 to 0x8F; for 16 to 31 the second formula gives 0x90 to
                    // 0x9F, e.g. 16 − 0x70 − 0x10 = −112, which is byte 0x90.
                    subid += 1;
                    if (subid < 0x10) {
                        sentCMD = (byte) (subid - 0x80);
                    }
                    else {
                        sentCMD = (byte) (subid - 0x70 - 0x10);
                    }

                    try {
                        sentData.write(mcScUser);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                }
            }
        }
    }

    /**
     * A full room base reply (LENGHT_ROOM_BASE bytes) carries the name as 16 GBK bytes at offsets
     * 16 to 31; any other length is read as a BCD room number from bytes 3 to 5.
     */
    private String getNameFromRoomBase(byte[] data) {
        byte[] roomBytes;
        if (data.length == MivovikBLEProtocalTool.LENGHT_ROOM_BASE) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int i = 16; i < 32; i ++) {
                buf.write(data[i]);
            }
            roomBytes = buf.toByteArray();
            return StringUtil.gbkRoomToString(roomBytes);
        }
        else {
            roomBytes = new byte[] { data[3], data[4], data[5] };
            return StringUtil.BCD2RoomName(roomBytes[0], roomBytes[1], roomBytes[2]);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mDoubleClickExit only exists in Config.APP mode; otherwise the default back handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDoubleClickExit != null) {
            return mDoubleClickExit.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
