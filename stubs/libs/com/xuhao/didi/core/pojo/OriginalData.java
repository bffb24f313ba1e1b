// Stand-in for OkSocket's OriginalData (com.tonystark.android:socket): one frame read, header and body.
package com.xuhao.didi.core.pojo;

public class OriginalData {
    private final byte[] mHeadBytes;
    private final byte[] mBodyBytes;

    public OriginalData(byte[] headBytes, byte[] bodyBytes) {
        mHeadBytes = headBytes;
        mBodyBytes = bodyBytes;
    }

    public byte[] getHeadBytes() {
        return mHeadBytes;
    }

    public byte[] getBodyBytes() {
        return mBodyBytes;
    }
}
