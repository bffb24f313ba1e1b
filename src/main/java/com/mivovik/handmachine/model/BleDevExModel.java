/*
 * Pairs a BluetoothDevice with a connected flag; both are plain mutable fields with no checks, so
 * a null device is accepted.
 */
package com.mivovik.handmachine.model;

import android.bluetooth.BluetoothDevice;

public class BleDevExModel extends BaseModel {

    private BluetoothDevice device;
    /**
     * Stays false until setConnected is called.
     */
    private boolean connected;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
