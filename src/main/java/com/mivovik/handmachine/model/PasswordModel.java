/*
 * Wraps one password string with a public isCheck flag that starts false.
 */
package com.mivovik.handmachine.model;

public class PasswordModel extends BaseModel {

    private String password;

    public boolean isCheck = false;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
