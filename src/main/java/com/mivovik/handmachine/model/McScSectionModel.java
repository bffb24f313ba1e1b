/*
 * Serializable holder of three integers, mc, sc and section, set and read through plain accessors
 * with no validation; each defaults to zero.
 */
package com.mivovik.handmachine.model;

import java.io.Serializable;

public class McScSectionModel extends BaseModel implements Serializable {

    private int mc;
    private int sc;
    private int section;

    public int getMc() {
        return mc;
    }

    public void setMc(int mc) {
        this.mc = mc;
    }

    public int getSc() {
        return sc;
    }

    public void setSc(int sc) {
        this.sc = sc;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
