// Stand-in for OkSocket's ISendable (com.tonystark.android:socket): bytes to write on the socket.
package com.xuhao.didi.core.iocore.interfaces;

public interface ISendable {
    byte[] parse();
}
