// Stand-in for OkSocket's AbsReconnectionManager (com.tonystark.android:socket). option() attaches
// it to the manager as a receiver, so it gets the connection callbacks on the main looper.
package com.xuhao.didi.socket.client.sdk.client.connection;

import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;

public abstract class AbsReconnectionManager extends SocketActionAdapter {
    protected volatile IConnectionManager mConnectionManager;
    protected volatile boolean mDetach;

    public synchronized void attach(IConnectionManager manager) {
        mDetach = false;
        mConnectionManager = manager;
        manager.registerReceiver(this);
    }

    public synchronized void detach() {
        mDetach = true;
        if (mConnectionManager != null) {
            mConnectionManager.unRegisterReceiver(this);
        }
    }
}
