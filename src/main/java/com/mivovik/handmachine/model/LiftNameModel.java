/*
 * Serializable holder pairing an int lift number with raw lift-name bytes, stored and returned as
 * the same array reference through plain accessors.
 */
package com.mivovik.handmachine.model;

import java.io.Serializable;

public class LiftNameModel extends BaseModel implements Serializable {

    private int liftnum;

    private byte[] liftNameData;

    public int getLiftnum() {
        return liftnum;
    }

    public void setLiftnum(int liftnum) {
        this.liftnum = liftnum;
    }

    public byte[] getLiftNameData() {
        return liftNameData;
    }

    public void setLiftNameData(byte[] liftNameData) {
        this.liftNameData = liftNameData;
    }
}
