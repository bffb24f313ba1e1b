/*
 * Holds one room name behind an unchecked getter and setter.
 */
package com.mivovik.handmachine.model;

public class RoomModel extends BaseModel {

    private String roomName;

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }
}
