// Stand-in for OkSocket's IConnectionManager (com.tonystark.android:socket).
package com.xuhao.didi.socket.client.sdk.client.connection;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;

public interface IConnectionManager {
    OkSocketOptions getOption();

    void option(OkSocketOptions options);

    void registerReceiver(SocketActionAdapter receiver);

    void unRegisterReceiver(SocketActionAdapter receiver);

    /** Starts connecting unless already connecting or connected. */
    void connect();

    void disconnect();

    /** True after disconnect() until the next connect(). */
    boolean isDisconnecting();

    /** Ignored while not connected. */
    void send(ISendable sendable);
}
