/*
 * Works in the order scan, connect, discover, then send and receive. connect drops any earlier
 * GATT and opens a new one; the callback discovers services once connected, and
 * onServicesDiscovered stores the serial characteristic, turns on notifications and sets
 * discovered. send and rename split bytes into queued pieces that go out one at a time, each
 * onCharacteristicWrite releasing the next. Notifications run through assemblePack, which buffers
 * pieces until a reply is whole and then broadcasts it. Callers should wait for
 * ACTION_GATT_SERVICES_DISCOVERED before sending, because writes made earlier are dropped.
 */
package com.mivovik.handmachine.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.utils.LogUtils;
import com.mivovik.handmachine.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The BLE link to a lock or controller: scans, connects, finds the module's serial service, takes
 * its notifications and writes frames in 20-byte pieces. Module 0 carries each frame as its
 * low/high nibble frames (MivovikBLEProtocalTool.getLowHighPack), module 1 ("Sy" devices) as it
 * is. Events and replies go out as the broadcasts WifiTransService sends too.
 */
public class BluetoothLeService extends Service {

    /**
     * broadcastUpdate and assemblePack call setPackage, so these actions reach only receivers
     * inside this app.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Serial service and data characteristic of the module; 0x2902 is the standard Client
     * Characteristic Configuration descriptor that switches notifications on.
     */
    public final static UUID UUID_SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_SERIAL_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Scan length in milliseconds, used as the delay of the scan timeout.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Largest chunk per characteristic write, matching the 20-byte payload of the default BLE MTU;
     * a 45-byte frame goes out as pieces of 20, 20 and 5.
     */
    private static final int PIECE_LEN = 20;

    public interface onLeScanListener {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onLeStop();
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Binding works within this process: clients cast the IBinder to LocalBinder and call
     * getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * True only between finding the serial characteristic and the next disconnect or close.
     */
    private boolean discovered = false;
    private onLeScanListener mScanListener;
    /**
     * Main-looper handler, so the scan timeout runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Collects notified pieces until a reply is complete; reset when services are discovered and
     * after each finished reply.
     */
    private ByteArrayOutputStream recieveBuffer = new ByteArrayOutputStream();
    /**
     * Pending write pieces, whose head is the piece in flight; every access locks the list because
     * send and the GATT callbacks can run on different threads.
     */
    private final LinkedList<byte[]> writeQueue = new LinkedList<byte[]>();

    @Override
    public void onCreate() {
        super.onCreate();
        // If there is no Bluetooth manager the adapter stays null, so scans do nothing and connect
        // returns false.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the scan first cancels the pending timeout before the GATT link is released.
        stopScan();
        close();
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mScanListener != null) {
                mScanListener.onLeScan(device, rssi, scanRecord);
            }
        }
    };

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            // The listener is copied first, because stopScan clears mScanListener and the onLeStop
            // notice would otherwise be lost.
            onLeScanListener listener = mScanListener;
            stopScan();
            if (listener != null) {
                listener.onLeStop();
            }
        }
    };

    /**
     * Scans for SCAN_PERIOD; the listener hears each advertisement and, at the end, onLeStop.
     */
    public void startScan(onLeScanListener listener) {
        mScanListener = listener;
        // Cancelling any pending timeout means a second startScan restarts the full period rather
        // than keeping the earlier deadline.
        mHandler.removeCallbacks(mScanTimeout);
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
        // With Bluetooth off the timeout is still posted, so the listener still gets onLeStop
        // after SCAN_PERIOD.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    public void stopScan() {
        mHandler.removeCallbacks(mScanTimeout);
        // Clearing the listener keeps late scan results from reaching the old caller.
        mScanListener = null;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Releasing any previous GATT first means only one link is held; autoConnect false asks
        // for a direct connection attempt.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // True only means the attempt started; the outcome arrives later through
        // onConnectionStateChange.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Leaves mBluetoothGatt set: the disconnected state comes back through the callback,
            // and close is still needed to release the object.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        // Clearing these first makes writeRaw and writeNext drop data at once.
        discovered = false;
        mCharacteristic = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public boolean isDiscovered() {
        return discovered;
    }

    public String getDeviceAddress() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getDevice().getAddress();
    }

    public String getDeviceName() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getDevice().getName();
    }

    /**
     * Sends one protocol frame (MivovikBLEProtocalTool.packData) in the form the module expects.
     */
    public void send(byte[] frame) {
        // Config.BLE_MOUDLE picks the form: module 0 sends the nibble-split frames, any other
        // value the frame untouched.
        writeRaw(Config.BLE_MOUDLE == 0 ? MivovikBLEProtocalTool.getLowHighPack(frame) : frame);
    }

    /**
     * The module takes an "AT+NAME" command on its serial line and advertises under the new name
     * from its next start.
     */
    public void rename(String name) {
        // getBytes() uses the platform default charset, so how a non-ASCII name is encoded depends
        // on it.
        writeRaw(("AT+NAME" + name).getBytes());
    }

    private void writeRaw(byte[] data) {
        // Writes made before discovery or after close are dropped without notice.
        if (mBluetoothGatt == null || mCharacteristic == null || data == null) {
            return;
        }
        LogUtils.i("BluetoothLeService", "send: [" + StringUtil.byte2hex(data) + "]");
        synchronized (writeQueue) {
            // An empty queue means no write is in flight, so this call starts the chain; otherwise
            // onCharacteristicWrite will reach the new pieces in turn.
            boolean idle = writeQueue.isEmpty();
            for (int i = 0; i < data.length; i += PIECE_LEN) {
                writeQueue.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PIECE_LEN)));
            }
            if (idle) {
                writeNext();
            }
        }
    }

    private void writeNext() {
        synchronized (writeQueue) {
            // peek rather than poll: the piece stays at the head until its write callback arrives.
            byte[] piece = writeQueue.peek();
            // A null characteristic means the link was closed, so leftover pieces are discarded.
            if (piece == null || mCharacteristic == null) {
                writeQueue.clear();
                return;
            }
            mCharacteristic.setValue(piece);
            // Android allows one outstanding GATT operation at a time; if this write cannot be
            // started, the whole queue is dropped rather than retried.
            if (!mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
                writeQueue.clear();
            }
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The serial characteristic only becomes usable after service discovery.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                discovered = false;
                // Queued pieces are discarded on disconnect, so a later link does not send stale
                // data.
                synchronized (writeQueue) {
                    writeQueue.clear();
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SERIAL_SERVICE);
            // A link without the serial service is dropped here; the disconnect callback then
            // broadcasts ACTION_GATT_DISCONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                gatt.disconnect();
                return;
            }
            mCharacteristic = service.getCharacteristic(UUID_SERIAL_DATA);
            // The peripheral notifies only after both the local notification switch and the
            // written 0x2902 descriptor are set.
            gatt.setCharacteristicNotification(mCharacteristic, true);
            BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(UUID_NOTIFY_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Bytes left from an earlier link are cleared before any reply is accepted.
            recieveBuffer.reset();
            discovered = true;
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (writeQueue) {
                // Removes the piece just written and starts the next; status is not checked, so
                // the chain moves on whatever the result.
                writeQueue.poll();
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            assemblePack(characteristic.getValue());
        }
    };

    /**
     * Joins the notified pieces into one reply. Module 0: a reply runs from the low frame's 0x01
     * to the high frame's 0x04. Module 1: from 0x90 until its length byte says it is whole. A
     * reply whose checksum fails is dropped.
     */
    private synchronized void assemblePack(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Module 0: a piece starting with the low-frame begin byte always opens a new reply, even
        // mid-reply. Module 1: the head byte opens a reply only while the buffer is empty, so a
        // head byte arriving mid-reply is kept as data.
        if (Config.BLE_MOUDLE == 0 ? data[0] == MivovikBLEProtocalTool.BLE_LOW_PACK_BEGIN
                : recieveBuffer.size() == 0 && data[0] == MivovikBLEProtocalTool.PACK_HEAD) {
            recieveBuffer.reset();
        } else if (recieveBuffer.size() == 0) {
            return;
        }
        try {
            recieveBuffer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] all = recieveBuffer.toByteArray();
        byte[] re;
        if (Config.BLE_MOUDLE == 0) {
            // Module 0 keeps buffering until a piece ends with the high-frame end byte.
            if (data[data.length - 1] != MivovikBLEProtocalTool.BLE_HIGH_PACK_END) {
                return;
            }
            re = MivovikBLEProtocalTool.HLrever2PackAndCHK(all);
        } else {
            // Byte 2 sets the length: a reply needs (all[2] & 0xff) + 4 bytes. For all[2]=0x06
            // that is 10; with 8 buffered it waits, and with 12 it checks the first 10 and drops
            // the other 2 at the reset below.
            if (all.length < 3 || all.length < (all[2] & 0xff) + 4) {
                return;
            }
            re = MivovikBLEProtocalTool.checkChk(Arrays.copyOf(all, (all[2] & 0xff) + 4));
        }
        // The buffer is emptied after every complete reply, valid or not, so a bad reply cannot
        // block the next one.
        recieveBuffer.reset();
        LogUtils.i("BluetoothLeService", "recieve: [" + StringUtil.byte2hex(all) + "]");
        // A null result, as for a failed checksum, broadcasts nothing.
        if (re != null) {
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, re);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
