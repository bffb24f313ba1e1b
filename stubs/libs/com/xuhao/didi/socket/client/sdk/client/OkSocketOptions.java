// Stand-in for OkSocket's OkSocketOptions (com.tonystark.android:socket). Defaults: 3 s connect
// timeout, no reconnection manager, no reader protocol (set one before connecting).
package com.xuhao.didi.socket.client.sdk.client;

import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.client.connection.AbsReconnectionManager;

public class OkSocketOptions {
    private int mConnectTimeoutSecond = 3;
    /**
     * The library's default options come with a DefaultReconnectManager and a
     * DefaultNormalReaderProtocol; here both start null.
     */
    private AbsReconnectionManager mReconnectionManager;
    private IReaderProtocol mReaderProtocol;

    public static OkSocketOptions getDefault() {
        return new OkSocketOptions();
    }

    public int getConnectTimeoutSecond() {
        return mConnectTimeoutSecond;
    }

    public AbsReconnectionManager getReconnectionManager() {
        return mReconnectionManager;
    }

    public IReaderProtocol getReaderProtocol() {
        return mReaderProtocol;
    }

    public static class Builder {
        private final OkSocketOptions mOptions = new OkSocketOptions();

        public Builder(OkSocketOptions options) {
            mOptions.mConnectTimeoutSecond = options.mConnectTimeoutSecond;
            mOptions.mReconnectionManager = options.mReconnectionManager;
            mOptions.mReaderProtocol = options.mReaderProtocol;
        }

        public Builder setConnectTimeoutSecond(int second) {
            mOptions.mConnectTimeoutSecond = second;
            return this;
        }

        public Builder setReconnectionManager(AbsReconnectionManager manager) {
            mOptions.mReconnectionManager = manager;
            return this;
        }

        public Builder setReaderProtocol(IReaderProtocol protocol) {
            mOptions.mReaderProtocol = protocol;
            return this;
        }

        public OkSocketOptions build() {
            return new Builder(mOptions).mOptions;
        }
    }
}
