// Stand-in for OkSocket's connection manager (com.tonystark.android:socket): a plain TCP client.
// One thread per connection connects (with the timeout), then reads frames per the reader protocol;
// a single-thread executor writes. All callbacks are posted to the main looper.
package com.xuhao.didi.socket.client.impl.client;

import android.os.Handler;
import android.os.Looper;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;
import com.xuhao.didi.socket.client.sdk.client.connection.AbsReconnectionManager;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionManagerImpl implements IConnectionManager {
    private static final int SUCCESS = 0, FAILED = 1, DISCONNECTION = 2, READ = 3, WRITE = 4;

    private final ConnectionInfo mInfo;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<SocketActionAdapter> mReceivers = new CopyOnWriteArrayList<>();
    private volatile OkSocketOptions mOptions = OkSocketOptions.getDefault();
    private Socket mSocket;
    private ExecutorService mWriter;
    private volatile boolean mDisconnecting;

    public ConnectionManagerImpl(ConnectionInfo info) {
        mInfo = info;
    }

    @Override
    public OkSocketOptions getOption() {
        return mOptions;
    }

    @Override
    public synchronized void option(OkSocketOptions options) {
        AbsReconnectionManager old = mOptions.getReconnectionManager();
        AbsReconnectionManager now = options.getReconnectionManager();
        mOptions = options;
        if (old != now) {
            if (old != null) old.detach();
            if (now != null) now.attach(this);
        }
    }

    @Override
    public void registerReceiver(SocketActionAdapter receiver) {
        if (!mReceivers.contains(receiver)) mReceivers.add(receiver);
    }

    @Override
    public void unRegisterReceiver(SocketActionAdapter receiver) {
        mReceivers.remove(receiver);
    }

    @Override
    public synchronized void connect() {
        mDisconnecting = false;
        if (mSocket != null) return;
        final Socket s = new Socket();
        mSocket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(s);
            }
        }, "OkSocket-" + mInfo.getIp() + ":" + mInfo.getPort()).start();
    }

    private void runConnection(Socket s) {
        OkSocketOptions options = mOptions;
        try {
            s.connect(new InetSocketAddress(mInfo.getIp(), mInfo.getPort()),
                    options.getConnectTimeoutSecond() * 1000);
        } catch (IOException e) {
            if (close(s)) post(FAILED, null, e);
            return;
        }
        synchronized (this) {
            if (mSocket != s) return; // disconnect() came first
            mWriter = Executors.newSingleThreadExecutor();
        }
        post(SUCCESS, null, null);
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            IReaderProtocol protocol = options.getReaderProtocol();
            while (true) {
                byte[] head = new byte[protocol.getHeaderLength()];
                in.readFully(head);
                // Frames are always read big-endian here, while the library passes the read byte
                // order set in its options.
                int length = protocol.getBodyLength(head, ByteOrder.BIG_ENDIAN);
                // Any non-negative length is read whole into one array; the library also rejects a
                // body larger than the maximum read size in megabytes set in its options.
                if (length < 0) throw new IOException("read body is wrong, length: " + length);
                byte[] body = new byte[length];
                in.readFully(body);
                post(READ, new OriginalData(head, body), null);
            }
        } catch (IOException e) {
            if (close(s)) post(DISCONNECTION, null, e);
        }
    }

    /** Closes s if it is still the current socket; false if someone closed it already. */
    private synchronized boolean close(Socket s) {
        if (mSocket != s) return false;
        mSocket = null;
        if (mWriter != null) {
            mWriter.shutdown();
            mWriter = null;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    @Override
    public synchronized void disconnect() {
        mDisconnecting = true;
        if (mSocket != null && close(mSocket)) post(DISCONNECTION, null, null);
    }

    @Override
    public boolean isDisconnecting() {
        return mDisconnecting;
    }

    @Override
    public synchronized void send(final ISendable sendable) {
        if (mWriter == null) return;
        final Socket s = mSocket;
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(sendable.parse());
                    out.flush();
                    post(WRITE, sendable, null);
                } catch (IOException e) {
                    if (close(s)) post(DISCONNECTION, null, e);
                }
            }
        });
    }

    private void post(final int what, final Object data, final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SocketActionAdapter r : mReceivers) {
                    switch (what) {
                        case SUCCESS:
                            r.onSocketConnectionSuccess(mInfo, "action_connection_success");
                            break;
                        case FAILED:
                            r.onSocketConnectionFailed(mInfo, "action_connection_failed", e);
                            break;
                        case DISCONNECTION:
                            r.onSocketDisconnection(mInfo, "action_disconnection", e);
                            break;
                        case READ:
                            r.onSocketReadResponse(mInfo, "action_read_complete", (OriginalData) data);
                            break;
                        default:
                            r.onSocketWriteResponse(mInfo, "action_write_complete", (ISendable) data);
                    }
                }
            }
        });
    }
}
