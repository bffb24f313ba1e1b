/*
 * Two fixed-size byte arrays for a card number and one room code.
 */
package com.mivovik.handmachine.model;

import com.mivovik.handmachine.protocol.MivovikUsbProtocol;

public class RoomCodeModel {

    public byte[] cardNum = new byte[MivovikUsbProtocol.LENGHT_CARD_NUM];
    public byte[] roomCode = new byte[MivovikUsbProtocol.LENGHT_1_ROOM_CODE];

}
