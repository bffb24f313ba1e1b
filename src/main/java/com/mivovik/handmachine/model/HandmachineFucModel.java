/*
 * Describes one function button: an int id, a display name, an int image value and an enable flag
 * that starts false. All four fields are plain mutable state with no validation.
 */
package com.mivovik.handmachine.model;

public class HandmachineFucModel extends BaseModel {

    private int btnId;
    private String btnName;
    private int btnImg;
    private boolean enable;

    public int getBtnId() {
        return btnId;
    }

    public void setBtnId(int btnId) {
        this.btnId = btnId;
    }

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public int getBtnImg() {
        return btnImg;
    }

    public void setBtnImg(int btnImg) {
        this.btnImg = btnImg;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
