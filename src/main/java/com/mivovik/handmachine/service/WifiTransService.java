/*
 * Bound service that connects as a TCP client to Config.WIFI_TRANSFER_IP and WIFI_TRANSFER_PORT
 * through OkSocket. It re-broadcasts link state and verified packets under the same action strings
 * a BLE GATT flow uses, so existing listeners can treat the Wi-Fi link like the BLE one. onBind
 * runs init, which configures framing and the reconnect manager, registers the callback adapter
 * and connects. Callbacks update status and feed each read frame into RecieverBuffer, which is
 * shared across reads until a packet passes its check. send wraps outgoing bytes in MsgSend.
 */
package com.mivovik.handmachine.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.service.utils.MivovikReconnectManager;
import com.mivovik.handmachine.utils.LogUtils;
import com.mivovik.handmachine.utils.StringUtil;
import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.OkSocket;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

public class WifiTransService extends Service {

    /**
     * Holds the bytes of the packet being assembled across reads. It is reset on a packet head or
     * a failed check.
     */
    private ByteArrayOutputStream RecieverBuffer = new ByteArrayOutputStream();

    // 0 = disconnected, 1 = connected
    public int status = 0;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public WifiTransService getService() {
            return WifiTransService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The connection is opened when a client binds, not when the service is created.
        init();
        return mBinder;
    }


    private SocketActionAdapter sAdapter;

    private OkSocketOptions mOkOptions;
    private ConnectionInfo mInfo;
    private IConnectionManager mManager;

    public void init() {
        mInfo = new ConnectionInfo(Config.WIFI_TRANSFER_IP, Config.WIFI_TRANSFER_PORT);
        mManager = OkSocket.open(mInfo);

        OkSocketOptions options = mManager.getOption();
        OkSocketOptions.Builder builder = new OkSocketOptions.Builder(options);
        // A connect attempt gives up after 1 second; retrying is left to the reconnect manager.
        builder.setConnectTimeoutSecond(1);//连接超时时间 单位：秒
        builder.setReconnectionManager(new MivovikReconnectManager());
        builder.setReaderProtocol(new IReaderProtocol() {
            @Override
            public int getHeaderLength() {
                // Each frame starts with a 3-byte header whose third byte gives the body size.
                return 3;
            }

            @Override
            public int getBodyLength(byte[] bytes, ByteOrder byteOrder) {
                // Unsigned byte plus one. Header byte 0x05 gives a 6-byte body, so the frame is 9
                // bytes. 0x80 gives 129 rather than a negative length, and 0xFF gives 256.
                return (bytes[2] & 0xff) + 1;
            }
        });

        mManager.option(builder.build());

        sAdapter = new SocketActionAdapter() {
            @Override
            public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
                LogUtils.e("onSocketConnectionSuccess");
                // Read by isConnected; set back to 0 on disconnection. A failed connect leaves it
                // unchanged.
                status = 1;
                // Reuses the BLE "services discovered" action as the connected signal.
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }

            @Override
            public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
                LogUtils.e("onSocketDisconnection");
                status = 0;
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }

            @Override
            public void onSocketConnectionFailed(ConnectionInfo info, String action, Exception e) {
                LogUtils.e("onSocketConnectionFailed");
            }

            @Override
            public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
                // Each frame OkSocket delivers, already split by the header protocol above.
                assemblePackO(data);
            }

            @Override
            public void onSocketWriteResponse(ConnectionInfo info, String action, ISendable data) {
                // The cast holds for frames written through send(), which only ever queues MsgSend
                // objects.
                LogUtils.e("send: [" + StringUtil.byte2hex(((MsgSend) data).data) + "]");
            }
        };
        mManager.registerReceiver(sAdapter);
        mManager.connect();
    }

    public boolean isConnected() {
        return status == 1;
    }

    public void send(byte[] data) {
        // Before the first bind there is no manager, and data is dropped silently.
        if (mManager == null)
            return;
        mManager.send(new MsgSend(data));
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        // Link-state broadcasts carry no package, unlike the data broadcasts.
        sendBroadcast(intent);
    }

    /**
     * Assembles BLE-style fragments. A fragment starting with BLE_LOW_PACK_BEGIN restarts the
     * buffer, and one ending with BLE_HIGH_PACK_END triggers the check. Empty or null input is
     * ignored.
     */
    private void assemblePack(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        int len = data.length;
        if (data[0] == MivovikBLEProtocalTool.BLE_LOW_PACK_BEGIN) {
            RecieverBuffer.reset();
        }
        try {
            RecieverBuffer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (data[len - 1] == MivovikBLEProtocalTool.BLE_HIGH_PACK_END) {
            LogUtils.e("Recieve Total Data Len[" + RecieverBuffer.toByteArray().length + "]\nRecieve Total Data:["
                    + StringUtil.byte2hex(RecieverBuffer.toByteArray()) + "]");
            // A null result means the packet failed its check. On success the buffer is kept until
            // the next begin marker resets it.
            byte[] re = MivovikBLEProtocalTool.HLrever2PackAndCHK(RecieverBuffer.toByteArray());
            if (re != null) {
                final Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", re);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            } else {
                RecieverBuffer.reset();
            }

        }
    }

    private void assemblePackO(OriginalData data) {

        // A frame whose first header byte is PACK_HEAD starts a new packet and discards leftovers.
        // Any other frame is appended as a continuation.
        if (data.getHeadBytes()[0] == MivovikBLEProtocalTool.PACK_HEAD) {
            RecieverBuffer.reset();
        }
        try {
            RecieverBuffer.write(data.getHeadBytes());

            RecieverBuffer.write(data.getBodyBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.e("Recieve Total Data Len[" + RecieverBuffer.toByteArray().length + "]\nRecieve Total Data:["
                + StringUtil.byte2hex(RecieverBuffer.toByteArray()) + "]");

        // The whole buffer is checked after every frame. A continuation frame is checked together
        // with what came before it.
        byte[] re = MivovikBLEProtocalTool.checkChk(RecieverBuffer.toByteArray());
        if (re != null) {
            final Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", re);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            // A failed check clears the buffer, so the next frame must begin a fresh packet.
            RecieverBuffer.reset();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the service was never bound.
        if (mManager != null) {
            mManager.disconnect();
            mManager.unRegisterReceiver(sAdapter);
        }
    }

    /**
     * Carries outgoing bytes. parse returns the same array that was passed in, so the caller
     * should not change it after send.
     */
    public class MsgSend implements ISendable {
        public byte[] data;

        public MsgSend(byte[] data) {
            this.data = data;
        }

        @Override
        public byte[] parse() {
            return this.data;
        }
    }
}
