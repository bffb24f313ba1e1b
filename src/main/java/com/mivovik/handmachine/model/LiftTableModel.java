/*
 * Bean holding a name, a control flag and an integer floorNum, all freely settable; control starts
 * false and floorNum starts at 0 until set.
 */
package com.mivovik.handmachine.model;

public class LiftTableModel extends BaseModel {

    private String name;
    private boolean control;
    private int floorNum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isControl() {
        return control;
    }

    public void setControl(boolean control) {
        this.control = control;
    }

    public int getFloorNum() {
        return floorNum;
    }

    public void setFloorNum(int floorNum) {
        this.floorNum = floorNum;
    }
}
