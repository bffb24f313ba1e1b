/*
 * Serializable bean tied to a lock by lock_id, holding card, name and password strings, byte-sized
 * encrypt, counter_lock and weeks values, and start and end date-times kept as strings. Getters
 * and setters pass values in and out with no validation, and isCheck is a public flag outside the
 * accessors that starts false.
 */
package com.mivovik.handmachine.model;

import java.io.Serializable;

public class CardPswModel extends BaseModel implements Serializable {

    private int id;
    private int lock_id;
    private String card;
    private String name;
    private String password;
    /**
     * Java bytes are signed, so encrypt, counter_lock and weeks values above 127 read back
     * negative unless masked with 0xff.
     */
    private byte encrypt;
    private byte counter_lock;
    /**
     * Date-times are plain strings; no format is checked here.
     */
    private String start_date_time;
    private String end_date_time;
    private byte weeks;

    public boolean isCheck = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLock_id() {
        return lock_id;
    }

    public void setLock_id(int lock_id) {
        this.lock_id = lock_id;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(byte encrypt) {
        this.encrypt = encrypt;
    }

    public byte getCounter_lock() {
        return counter_lock;
    }

    public void setCounter_lock(byte counter_lock) {
        this.counter_lock = counter_lock;
    }

    public String getStart_date_time() {
        return start_date_time;
    }

    public void setStart_date_time(String start_date_time) {
        this.start_date_time = start_date_time;
    }

    public String getEnd_date_time() {
        return end_date_time;
    }

    public void setEnd_date_time(String end_date_time) {
        this.end_date_time = end_date_time;
    }

    public byte getWeeks() {
        return weeks;
    }

    public void setWeeks(byte weeks) {
        this.weeks = weeks;
    }
}
