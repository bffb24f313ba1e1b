/*
 * One stored room record: raw room-number and record bytes plus the record date as a string.
 * MivovikMsgHandler slices the record bytes into reply frames and turns the date into bytes.
 */
package com.mivovik.handmachine.model;

public class RoomRecordModel {
    private byte[] roomNum;
    private byte[] roomRecord;
    private String recordDate;

    public byte[] getRoomNum() {
        return roomNum;
    }

    public void setRoomNum(byte[] roomNum) {
        this.roomNum = roomNum;
    }

    public byte[] getRoomRecord() {
        return roomRecord;
    }

    public void setRoomRecord(byte[] roomRecord) {
        this.roomRecord = roomRecord;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }
}
