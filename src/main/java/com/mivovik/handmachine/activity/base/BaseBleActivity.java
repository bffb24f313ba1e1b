/*
 * Adds a device link to the base screen. In onCreate it registers for the link broadcasts and
 * binds either WifiTransService or BluetoothLeService, and in the BLE case it asks for Bluetooth
 * to be switched on when an adapter exists but is off. The bound service lands in one of two
 * fields, and every send, scan and connect call goes through whichever field is set. Broadcasts
 * become the bleDiscovered, bleDisconnect and bleReciverData hooks, which by default forward to
 * the callback given to setCallBack. Frames sent with bleSendData_Ex repeat on a timer until a
 * valid frame arrives, the link drops or the retries run out.
 */
package com.mivovik.handmachine.activity.base;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.BleScanActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.service.BluetoothLeService;
import com.mivovik.handmachine.service.WifiTransService;
import com.mivovik.handmachine.utils.ToastHelper;

import java.io.ByteArrayOutputStream;

/**
 * A screen that talks to the device: it binds BluetoothLeService, or WifiTransService when
 * Config.TRANSFER_METHOD is 1, and hands their events to the hooks below. Only the screen in front
 * is given replies.
 */
public abstract class BaseBleActivity extends BaseActivity {

    /** A fragment that wants the events of its activity's link. */
    public interface BleCallBack4Fragment {
        /**
         * Gets the BLE device name, or the configured WiFi IP when TRANSFER_METHOD is 1; it can be
         * null over BLE before the service binds.
         */
        void bleDiscovered(String name);

        void bleDisconnect();

        /**
         * Receives only frames that pass isMivovikPack and arrive while the activity is resumed.
         */
        void bleReciverData(byte[] data);
    }

    /**
     * Counts retries after the first send. With 1500 ms between them, a frame sent at 0 ms is
     * repeated at 1500, 3000 and 4500 ms, and the run at 6000 ms finds resendCount at 3 and stops.
     */
    private static final int RESEND_TIMES = 3;
    private static final long RESEND_DELAY = 1500;

    public ByteArrayOutputStream sentData = new ByteArrayOutputStream();
    public byte sentCMD;
    /** The subtitle shows the scan text and opens the scan screen. */
    protected boolean isBleScan = false;

    private BluetoothLeService mBluetoothLeService;
    private WifiTransService mWifiTransService;
    private BluetoothLeService.onLeScanListener mLeScanListener;
    private BleCallBack4Fragment mCallBack;
    /**
     * Set in onResume and cleared in onPause. Data broadcasts that arrive while it is false are
     * dropped, but discovery and disconnect events still reach the hooks.
     */
    private boolean isActive = false;
    private Handler mHandler = new Handler();
    /**
     * The frame being retried, or null when no retry is pending.
     */
    private byte[] resendFrame;
    /**
     * Retries done for resendFrame; stopResend puts it back to 0.
     */
    private int resendCount;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // One connection object serves both services, so the binder's type tells which service
            // was bound.
            if (service instanceof BluetoothLeService.LocalBinder) {
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            } else if (service instanceof WifiTransService.LocalBinder) {
                mWifiTransService = ((WifiTransService.LocalBinder) service).getService();
            }
            onBleServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared because only one of them was ever set.
            mBluetoothLeService = null;
            mWifiTransService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                bleDiscovered(Config.TRANSFER_METHOD == 1 ? Config.WIFI_TRANSFER_IP
                        : mBluetoothLeService == null ? null : mBluetoothLeService.getDeviceName());
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // A lost link cancels any pending retry before the hook runs.
                stopResend();
                bleDisconnect();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action) && isActive) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // A null, empty or foreign frame is ignored and leaves the retry running.
                if (data != null && data.length > 0 && MivovikBLEProtocalTool.isMivovikPack(data)) {
                    // Any valid frame stops the retry, not only the reply to resendFrame.
                    stopResend();
                    bleReciverData(data);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        // Unregistered in onDestroy; the filter takes only the three actions handled by
        // mGattUpdateReceiver.
        registerReceiver(mGattUpdateReceiver, filter);
        if (Config.TRANSFER_METHOD == 1) {
            bindService(new Intent(this, WifiTransService.class), mServiceConnection, BIND_AUTO_CREATE);
        } else {
            bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means the device has no Bluetooth, and then nothing is asked.
            if (adapter != null && !adapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        if (isBleScan) {
            getSubTitle().setText(R.string.main_scan);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Retries are removed from the handler first, so mResend cannot post again once the
        // service is unbound.
        stopResend();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
    }

    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        if (isBleScan) {
            go2Scan();
        }
    }

    public void setCallBack(BleCallBack4Fragment callBack) {
        mCallBack = callBack;
    }

    /**
     * Over WiFi this is true while the service reports a connection, and over BLE once services
     * are discovered; it is false in both modes until the bind completes.
     */
    public boolean isBleDicovered() {
        if (Config.TRANSFER_METHOD == 1) {
            return mWifiTransService != null && mWifiTransService.isConnected();
        }
        return mBluetoothLeService != null && mBluetoothLeService.isDiscovered();
    }

    protected void go2Scan() {
        startActivity(new Intent(mContext, BleScanActivity.class));
    }

    /** Sends the first frame of an exchange, again after RESEND_DELAY while no reply has come. */
    public void bleSendData_Ex(byte[] frame) {
        // A new exchange cancels the retries of the previous one.
        stopResend();
        send(frame);
        // Without ENABLE_RESEND the frame goes out once, just as with bleSendData.
        if (Config.ENABLE_RESEND) {
            resendFrame = frame;
            mHandler.postDelayed(mResend, RESEND_DELAY);
        }
    }

    public void bleSendData(byte[] frame) {
        send(frame);
    }

    /**
     * The WiFi service is used when it is bound; when neither service is bound, nothing is sent.
     */
    private void send(byte[] frame) {
        if (mWifiTransService != null) {
            mWifiTransService.send(frame);
        } else if (mBluetoothLeService != null) {
            mBluetoothLeService.send(frame);
        }
    }

    private final Runnable mResend = new Runnable() {
        @Override
        public void run() {
            // resendFrame is null when stopResend ran after this run was posted.
            if (resendFrame == null || resendCount >= RESEND_TIMES) {
                stopResend();
                return;
            }
            resendCount++;
            send(resendFrame);
            // Re-posts itself, so each run is one retry.
            mHandler.postDelayed(this, RESEND_DELAY);
        }
    };

    private void stopResend() {
        mHandler.removeCallbacks(mResend);
        resendFrame = null;
        resendCount = 0;
    }

    /** False for a reply that is no frame of the protocol. */
    public boolean checkBlePackPass(BleRecievePack pack) {
        if (pack == null || pack.data == null || pack.data.length == 0) {
            ToastHelper.showString(mContext, getString(R.string.general_ble_formate_error));
            return false;
        }
        return true;
    }

    public boolean isPackSuccess(BleRecievePack pack) {
        // The status is the first data byte, so checkBlePackPass must have passed first, or an
        // empty array throws here. Any status other than success shows its error toast and returns
        // false.
        if (pack.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_STATUE) {
            return true;
        }
        showPackError(pack.data[0]);
        return false;
    }

    /** Also takes 0xFE, with which the device confirms a step of a longer download. */
    protected boolean isPackSuccessEx(BleRecievePack pack) {
        // Needs the same checkBlePackPass precondition as isPackSuccess.
        if (pack.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_STATUE
                || pack.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_COMFIRM) {
            return true;
        }
        showPackError(pack.data[0]);
        return false;
    }

    /**
     * Maps the four known error codes to their messages; any other status shows the unknown-error
     * text.
     */
    private void showPackError(byte status) {
        int error;
        switch (status) {
            case MivovikBLEProtocalTool.RESPONSE_CMD_ERROR_STATUE:
                error = R.string.ble_error_state;
                break;
            case MivovikBLEProtocalTool.RESPONSE_CMD_ERROR_INVALID_CMD:
                error = R.string.ble_error_invalid_cmd;
                break;
            case MivovikBLEProtocalTool.RESPONSE_CMD_ERROR_30SECOND:
                error = R.string.ble_error_30second;
                break;
            case MivovikBLEProtocalTool.RESPONSE_CMD_ERROR_PASSWORD:
                error = R.string.ble_error_password;
                break;
            default:
                error = R.string.general_ble_unknow_error;
        }
        ToastHelper.showString(mContext, getString(error));
    }

    /**
     * Subclasses can override these hooks to act themselves. Without an override and without a
     * callback, the event is dropped.
     */
    protected void bleReciverData(byte[] data) {
        if (mCallBack != null) {
            mCallBack.bleReciverData(data);
        }
    }

    protected void bleDisconnect() {
        if (mCallBack != null) {
            mCallBack.bleDisconnect();
        }
    }

    protected void bleDiscovered(String name) {
        if (mCallBack != null) {
            mCallBack.bleDiscovered(name);
        }
    }

    /**
     * Runs after each bind completes, with one service field already set, so a subclass can scan
     * or send from here.
     */
    protected void onBleServiceConnected() {
    }

    /**
     * Switches between portrait and landscape. The requested orientation then stays fixed even
     * when the device is turned.
     */
    public void rotateScreen() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Kept here and handed to startScan, so set it before calling startBleScan.
     */
    public void setOnLeScan(BluetoothLeService.onLeScanListener listener) {
        mLeScanListener = listener;
    }

    /** Over WiFi there is nothing to scan: the module's link comes up by itself. */
    public void startBleScan() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.startScan(mLeScanListener);
        }
    }

    public void stopBleScan() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopScan();
        }
    }

    /**
     * This call and the BLE calls below do nothing over WiFi or before the BLE service binds.
     */
    public void Connect(String address) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(address);
        }
    }

    public void Disconnect() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }

    /** Frees the link after it is lost. */
    public void Close() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
    }

    /**
     * Null over WiFi, before discovery, or before the service binds.
     */
    public String connectedDevAddress() {
        return isBleDicovered() && mBluetoothLeService != null ? mBluetoothLeService.getDeviceAddress() : null;
    }

    public void bleRename(String name) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.rename(name);
        }
    }
}
