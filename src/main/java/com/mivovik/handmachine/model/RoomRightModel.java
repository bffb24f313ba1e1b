package com.mivovik.handmachine.model;

/**
 * Public-field holder of a room's number, data and right strings.
 */
public class RoomRightModel {

    public String roomNum;
    public String roomData;
    public String roomRight;
    public int version;
}
