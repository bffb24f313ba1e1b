/*
 * Holds the command codes and field lengths of the serial frame protocol and builds reply frames.
 * Each frame is PACK_HEAD, a command, a length byte, the payload and a CHK checksum.
 * MessageDecoder and MessageDecoderCumulative match incoming frames against these constants, and
 * MsgSent uses them for its replies.
 */
package com.mivovik.handmachine.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MivovikUsbProtocol {

    /**
     * Start byte of every frame; the decoders compare the first byte read against it.
     */
    public static byte PACK_HEAD = (byte) 0x90;
    public static byte RSL_SUCCSE = (byte) 0xff;
    /**
     * 1、平台设备的公共信息
     */
    public static final byte CMD_DOWNLOAD_PUBLIC = (byte) 0x01;
    public static int LENGHT_PUBLIC_DATA = 32;

    /**
     * 2、日期传输命令
     */
    public static final byte CMD_DOWNLOAD_DATE = (byte) 0x02;

    /**
     * 3、读写器号码
     **/
    public static final byte CMD_DOWNLOAD_ROOM_CODE = (byte) 0x0C;
    public static int LENGHT_ROOM_NUM = 16;
    public static int LENGHT_1_ROOM_CODE = 4;

    /**
     * 4、用户的数据格式，也包括了写卡指令
     **/
    public static final byte CMD_DOWNLOAD_OPEN_RIGHT = (byte) 0x0F;
    public static int LENGHT_ROOM_RIGHT = 128;
    public static int LENGHT_CARD_NUM = 2;
    public static int LENGHT_ROOM_DATA = 11;

    /**
     * 5、楼号数据格式
     **/
    public static final byte CMD_DOWNLOAD_LIFT_NUM = (byte) 0x0D;
    public static int LENGHT_LIFT_NUM = 1;
    public static int LENGHT_LIFT_NUM_DATA = 64;

    /**
     * 6、楼名数据格式
     **/
    public static final byte CMD_DOWNLOAD_LIFT_NAME = (byte) 0X0E;
    public static int LENGHT_LIFT_NAME_FRAME_NUM = 6;
    public static int LENGHT_LIFT_NAME_DATA = 64;


    /** 1、打开记录请求 **/
    public static final byte CMD_UPLOAD_OPEN_RECORD_START = (byte) 0x80;
    public static int LENGHT_1_FRAME_INDEX = 2;
    public static int LENGHT_ROOM_RECORD_REQUEST = 20;

    /** 2、清除记录 **/
    public static final byte CMD_CLEAR_OPEN_RECORD = (byte) 0x10;
    public static int LENGHT_1_FRAME_LIFT_NAME = 65;

    /** 注意：这个1楼指的是自定义的1楼，不是楼名 **/
    public static int LENGHT_1_FRAME_ROOM_CODE = 64;

    /**注意：这个1楼指的是自定义的1楼，不是楼名 **/
    public static int LENGHT_1_FRAME_LIFT_NUM = 65;
    public static int LENGHT_1_FRAME_ROOM_RIGHT = 155;
    public static int LENGHT_1_FRAME_ROOM_RECORD = 160;



    /**
     * Success reply: length 1 and a single RSL_SUCCSE payload byte. For cmd 0x01 the bytes are 90
     * 01 01 FF 6F.
     */
    public static byte[] getRslSuccsePack(byte cmd) {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	buf.write(PACK_HEAD);
	buf.write(cmd);
	buf.write(1);
	buf.write(RSL_SUCCSE);
	buf.write(CHK(buf.toByteArray()));
	return buf.toByteArray();
    }

    /**
     * Success reply whose length of 2 covers RSL_SUCCSE plus one echoed data byte.
     */
    public static byte[] getRslSuccsePack(byte cmd, byte data) {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	buf.write(PACK_HEAD);
	buf.write(cmd);
	buf.write(2);
	buf.write(RSL_SUCCSE);
	buf.write(data);
	buf.write(CHK(buf.toByteArray()));
	return buf.toByteArray();
    }

    /**
     * Success reply whose length of 3 covers RSL_SUCCSE plus two echoed bytes, such as a frame
     * index.
     */
    public static byte[] getRslSuccsePack(byte cmd, byte data1, byte data2) {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	buf.write(PACK_HEAD);
	buf.write(cmd);
	buf.write(3);
	buf.write(RSL_SUCCSE);
	buf.write(data1);
	buf.write(data2);
	buf.write(CHK(buf.toByteArray()));
	return buf.toByteArray();
    }

    /**
     * Upload frame carrying data as its payload; ByteArrayOutputStream.write keeps only the low 8
     * bits of data.length in the length byte.
     */
    public static byte[] getRslUpLoadPack(byte cmd, byte[] data) {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	buf.write(PACK_HEAD);
	buf.write(cmd);
	buf.write(data.length);
	try {
	    buf.write(data);
	} catch (IOException e) {
	    e.printStackTrace();
	}
	buf.write(CHK(buf.toByteArray()));
	return buf.toByteArray();
    }
    /**
     * Empty upload reply, written as a length of 1 with a single zero payload byte.
     */
    public static byte[] getRslUpLoadNullPack(byte cmd) {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	buf.write(PACK_HEAD);
	buf.write(cmd);
	buf.write(1);
	buf.write(0);
	buf.write(CHK(buf.toByteArray()));
	return buf.toByteArray();
    }
    /**
     * Adds the bytes as signed Java values and returns the two's-complement negation, so all bytes
     * of a frame plus the checksum sum to 0 mod 256.
     */
    public static byte CHK(byte[] data) {
	int ichk = 0;
	for (int i = 0; i < data.length; i++) {
	    ichk += data[i];
	}
	// Example: 0x90+0x01+0x01+0xFF is 401, which is 145 mod 256, so the checksum is 256-145 = 111,
	// or 0x6F.
	return (byte) ((~ichk + 1) & 0xff);

    }
}
