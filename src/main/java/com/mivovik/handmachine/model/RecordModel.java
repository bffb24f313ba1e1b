/*
 * Bean for one record: a name, an integer type and a date kept as a string, each read and set
 * through plain accessors without checks.
 */
package com.mivovik.handmachine.model;

public class RecordModel extends BaseModel {

    private String name;
    private int type;
    private String date;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
