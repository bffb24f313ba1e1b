/*
 * Scans for BLE locks, lists each address once, and lets the user either unlock a lock that is
 * already connected or connect to another one. Tapping a connected entry looks up a stored key for
 * its address: with a key it sends the access-unlock command, and without one it opens
 * UnlockActivity with the lock's name and address. Tapping any other entry stops the scan, drops
 * the current link, records the target in mModel and connects. bleDiscovered then marks that entry
 * connected and runs the same key check, while bleDisconnect either reconnects to mModel or clears
 * the list and rescans. Replies arrive in bleReciverData, which closes the progress dialog, plays
 * a tone, and sends a rejected unlock to UnlockActivity.
 */
package com.mivovik.handmachine.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.UnlockScanAdapter;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.BleDevExModel;
import com.mivovik.handmachine.service.BluetoothLeService;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.IOException;

public class UnlockScanActivity extends BaseBleActivity {
    private ListView scanBleLv;
    private UnlockScanAdapter adapter;
    /**
     * Device the user asked to connect to. It is set just before Connect and cleared in
     * bleDiscovered, so while it is non-null a disconnect makes bleDisconnect reconnect instead of
     * rescanning.
     */
    private BleDevExModel mModel;
    private Handler mHandler;
    private CustomProgressDialog loadDialog;
    /**
     * Address and name of the lock that was last sent an unlock command. bleReciverData passes
     * them to UnlockActivity if the reply reports failure.
     */
    private String lockMac = "";
    private String lockName = "";
    /**
     * Key read from DBHelper for the chosen address; an empty value means none is stored and the
     * user is sent to UnlockActivity.
     */
    private String key = "";

    private DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelper(mContext);

        initView();
        // Registering the scan listener and starting the scan are both delayed by one second after
        // the view is built.
        mHandler = new Handler(getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setOnLeScan(new BluetoothLeService.onLeScanListener() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        boolean isExist = false;
                        // Linear search by address, so a device reported many times during one
                        // scan is listed only once. It runs for every scan result, so its cost
                        // grows with the list.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (((BleDevExModel) adapter.getItem(i)).getDevice().getAddress().equals(device.getAddress())) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            final BleDevExModel model = new BleDevExModel();
                            model.setDevice(device);
                            // An entry is flagged connected only when its address equals the
                            // address of the current link.
                            model.setConnected(device.getAddress().equals(connectedDevAddress()));
                            // The item is added and the list redrawn on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.addItem(model);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onLeStop() {
                        // The subtitle switches to the repeat text when scanning ends.
                        // subTitleOnClick ignores taps only while the subtitle shows the scanning
                        // text, so this re-enables a manual rescan.
                        getSubTitle().setText(getString(R.string.scanble_repeat));
                        ToastHelper.showString(mContext, getString(R.string.scanble_over));
                    }
                });
                startBleScan();
            }
        }, 1000L);
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.text_unlock));
        getSubTitle().setText(getString(R.string.scanble_scaning));
        scanBleLv = (ListView) findViewById(R.id.scanble_listview);
        adapter = new UnlockScanAdapter(mContext);
        scanBleLv.setAdapter(adapter);
        scanBleLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                //取当前点击的设备
                final BleDevExModel curModel = (BleDevExModel) adapter.getItem(position);
                if (curModel.isConnected()) {//用户点击的是已连接的锁
                    //去查询这个锁的控制秘钥
                    key = db.getLockKey(curModel.getDevice().getAddress());
                    if (key.isEmpty()) {//如果当前这个锁的秘钥不存在，则跳转到解锁界面
                        Intent unlockIT = new Intent(mContext, UnlockActivity.class);
                        unlockIT.putExtra("lockName", curModel.getDevice().getName());
                        unlockIT.putExtra("lockMac", curModel.getDevice().getAddress());
                        startActivity(unlockIT);
                    } else {//否则直接使用秘钥验证并控制锁
                        lockMac = curModel.getDevice().getAddress();
                        lockName = curModel.getDevice().getName();
                        showDialog(getString(R.string.general_operating));
                        // The shared buffer is reset so no bytes from an earlier command go out
                        // with the key. sentCMD is recorded so bleReciverData can match the reply.
                        sentData.reset();
                        try {
                            sentData.write(StringUtil.asciiPwd(key));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_ACCESS_UNLOCK;
                        bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                    }
                } else {//否则默认为连接该蓝牙设备
                    stopBleScan();
                    getSubTitle().setText(getString(R.string.scanble_repeat));
                    // If a link is already up, it is dropped and the connected flag is cleared on
                    // the first flagged entry. The loop stops there, because at most one entry is
                    // marked connected at a time.
                    if (isBleDicovered()) {
                        Disconnect();
                        BleDevExModel model;
                        for (int i = 0; i < adapter.getCount(); i++) {
                            model = (BleDevExModel) adapter.getItem(i);
                            if (model.isConnected()) {
                                model.setConnected(false);
                                adapter.getDatas().set(i, model);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    showDialog(getString(R.string.scanble_connect));
                    // mModel must be set before Connect, so bleDiscovered knows which entry to
                    // mark and bleDisconnect knows to retry.
                    mModel = curModel;

                    String deviceName = curModel.getDevice().getName();
                    /**
                     * 设备名以Sy开头的按低功耗芯片处理，启用重发机制；其余不启用
                     */
                    if (deviceName != null && deviceName.length() > 2
                            && deviceName.substring(0, 2).equals("Sy")) {//低功耗芯片
                        // Config values are static, so this choice stays in effect for the whole
                        // app until another device is chosen.
                        Config.BLE_MOUDLE = 1;
                        Config.ENABLE_RESEND = true;
                    } else {//不需要重发机制
                        Config.BLE_MOUDLE = 0;
                        Config.ENABLE_RESEND = false;
                    }
                    Connect(curModel.getDevice().getAddress());
                }
            }
        });
    }

    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        if (getSubTitle().getText().toString().equals(getString(R.string.scanble_scaning)))
            return;
        // A rescan clears the list and nulls mModel before Disconnect, so a later bleDisconnect
        // takes the rescan branch instead of reconnecting.
        adapter.clear();
        adapter.notifyDataSetChanged();
        mModel = null;
        Disconnect();
        getSubTitle().setText(getString(R.string.scanble_scaning));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBleScan();
            }
        }, 1000L);
    }

    private void showDialog(String value) {
        // The dialog is created lazily and reused: if it is already showing, only its message
        // changes.
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }

        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(value);
            loadDialog.show();
        } else {
            loadDialog.setMessage(value);
        }
    }

    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            // The reference is dropped after cancel, so the next showDialog builds a new dialog.
            loadDialog = null;
        }
    }

    @Override
    protected void bleDiscovered(String name) {
        super.bleDiscovered(name);
        closeDialog();
        ToastHelper.showString(mContext, getString(R.string.scanble_connect_success));
        if (mModel != null) {
            // The entry's position is found before its connected flag is set, and setData writes
            // the model back at that index.
            int index = adapter.getDatas().indexOf(mModel);
            mModel.setConnected(true);
            adapter.setData(index, mModel);
            adapter.notifyDataSetChanged();
            //去查询这个锁的控制秘钥
            key = db.getLockKey(mModel.getDevice().getAddress());
            if (key.isEmpty()) {//如果当前这个锁的秘钥不存在，则跳转到解锁界面
                Intent unlockIT = new Intent(mContext, UnlockActivity.class);
                unlockIT.putExtra("lockName", mModel.getDevice().getName());
                unlockIT.putExtra("lockMac", mModel.getDevice().getAddress());
                startActivity(unlockIT);
            } else {//否则直接使用秘钥验证并控制锁
                lockMac = mModel.getDevice().getAddress();
                lockName = mModel.getDevice().getName();
                showDialog(getString(R.string.general_operating));
                sentData.reset();
                try {
                    sentData.write(StringUtil.asciiPwd(key));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_ACCESS_UNLOCK;
                bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
            // The pending target is cleared once handled, so a later disconnect rescans instead of
            // reconnecting.
            mModel = null;
        }
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
        if (mModel != null) {
            // While a connection target is pending, a dropped link is retried at the same address.
            // Otherwise the list is cleared and scanning restarts after one second.
            Connect(mModel.getDevice().getAddress());
        } else {
            adapter.clear();
            adapter.notifyDataSetChanged();
            getSubTitle().setText(getString(R.string.scanble_scaning));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBleScan();
                }
            }, 1000L);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unlock_scan;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Scanning is stopped here so it does not continue after the screen is gone.
        stopBleScan();
    }

    @Override
    public void bleReciverData(byte[] datas) {
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(datas);

        // A packet that fails the check only closes the dialog. After that, only replies whose cmd
        // equals sentCMD are acted on and all others are ignored.
        if (!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }

        if (pack.cmd == sentCMD) {
            closeDialog();
            if (isPackSuccess(pack)) {
                // An accepted reply plays the success tone; a rejected one plays the error tone
                // and reopens UnlockActivity with the saved lockName and lockMac.
                playTips();
            } else {
                playError();
                //用户需要切换到解锁界面，然后进行输入
                Intent unlockIT = new Intent(mContext, UnlockActivity.class);
                unlockIT.putExtra("lockName", lockName);
                unlockIT.putExtra("lockMac", lockMac);
                startActivity(unlockIT);
            }
        }
    }
}
