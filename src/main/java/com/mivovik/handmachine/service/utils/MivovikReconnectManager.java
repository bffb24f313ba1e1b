/*
 * Schedules a reconnect on the main looper three seconds after a socket drops with an error or
 * fails to connect. It cancels the pending attempt when a connection succeeds or a disconnect
 * arrives without an exception. The runnable checks the inherited detach flag and isDisconnecting
 * again when it runs, because either can change during the delay.
 */
package com.mivovik.handmachine.service.utils;

import android.os.Handler;
import android.os.Looper;

import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.connection.AbsReconnectionManager;

/**
 * Reconnects a few seconds after a lost or failed connection; a disconnect() asked for
 * (null exception, or isDisconnecting()) stops it.
 */
public class MivovikReconnectManager extends AbsReconnectionManager {

    private static final long RECONNECT_DELAY_MS = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            if (!mDetach && !mConnectionManager.isDisconnecting()) {
                mConnectionManager.connect();
            }
        }
    };

    public MivovikReconnectManager() {
    }

    @Override
    public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
        // A null exception marks a requested disconnect, so any queued attempt is dropped instead
        // of a new one being scheduled.
        if (e != null) {
            reconnectLater();
        } else {
            mHandler.removeCallbacks(mReconnect);
        }
    }

    @Override
    public void onSocketConnectionFailed(ConnectionInfo info, String action, Exception e) {
        reconnectLater();
    }

    @Override
    public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
        mHandler.removeCallbacks(mReconnect);
    }

    private void reconnectLater() {
        // Removing first keeps at most one attempt pending, so repeated failures restart the 3 s
        // delay instead of stacking attempts.
        mHandler.removeCallbacks(mReconnect);
        mHandler.postDelayed(mReconnect, RECONNECT_DELAY_MS);
    }
}
