/*
 * Serializable bean of one lock's settings, mixing string and integer fields behind plain getters
 * and setters that apply no checks. The isCheck flag sits outside the accessors as a public field.
 */
package com.mivovik.handmachine.model;

import java.io.Serializable;

public class LockModel extends BaseModel implements Serializable {

    private int id;
    private String lock;
    private int feature;
    private int sound;
    private int section;
    private String e_password;
    private int e_long_time;

    /**
     * Public mutable flag that starts false and is read and written directly rather than through
     * an accessor; it is not transient, so it is serialized with the rest.
     */
    public boolean isCheck = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public int getFeature() {
        return feature;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public String getE_password() {
        return e_password;
    }

    public void setE_password(String e_password) {
        this.e_password = e_password;
    }

    public int getE_long_time() {
        return e_long_time;
    }

    public void setE_long_time(int e_long_time) {
        this.e_long_time = e_long_time;
    }

}
