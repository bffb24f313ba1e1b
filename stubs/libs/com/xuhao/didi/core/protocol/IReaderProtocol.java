// Stand-in for OkSocket's IReaderProtocol (com.tonystark.android:socket): how a frame is cut from the stream.
package com.xuhao.didi.core.protocol;

import java.nio.ByteOrder;

public interface IReaderProtocol {
    int getHeaderLength();

    /** Body length from the header; a negative value is a read error and disconnects. */
    int getBodyLength(byte[] header, ByteOrder byteOrder);
}
