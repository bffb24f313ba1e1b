/*
 * Pairs a one-byte command with a growable byte buffer holding that command's payload.
 */
package com.mivovik.handmachine.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PcDataModel extends BaseModel {
    private byte cmd;
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    public byte getCmd() {
        return cmd;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public ByteArrayOutputStream getData() {
        return data;
    }

    /**
     * Appends to the existing buffer rather than replacing it, so two calls concatenate both
     * arrays.
     */
    public void setData(byte[] data) throws IOException {
        this.data.write(data);
    }
}
