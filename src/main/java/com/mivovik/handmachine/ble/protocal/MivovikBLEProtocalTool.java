/*
 * Builds and parses the device's framed packets: packData frames a command as header, command,
 * length, data and a CHK checksum, and explainPack splits a frame back into command and data. For
 * BLE, getLowHighPack splits a frame into two nibble streams offset into 0x30 to 0x3F.
 * HLrevert2Pack rejoins them, and HLrever2PackAndCHK or checkChk verify the trailing checksum.
 * Other helpers handle two-byte little-endian counters, room-code bitmaps, the six-byte time stamp
 * and fields of room and public tables.
 */
package com.mivovik.handmachine.ble.protocal;

import android.text.format.Time;

import com.mivovik.handmachine.model.RoomCodeModel;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
 *         syron公司的协议 1、包头----0x90 2、 类型-----1个字节 3、 包长---1个字节 4、 数据 5、 校验位
 */
public class MivovikBLEProtocalTool {

	public static final int MAX_DATA_LEN = 200;

	public static final byte LENGHT_TIME = 6;
	public static final byte LENGHT_ROOM_BASE = 40;
	public static final byte LENGHT_ROOM_NUM = 6;
	public static final int OFFSET_ROOMNUM_IN_ROOMBASE = 3;
	public static final byte LENGHT_LIFT_TABLE = 8;
	public static final byte LENGHT_MCSC_USERCODE = 4;
	public static final byte LENGHT_ROOM_BASE_OLDVERSION = 16;
	public static final byte LENGHT_ROOM_NUM_OLDVERSION = 3;

	public static final byte PACK_HEAD = (byte) 0x90;
	public static final byte CMD_UPLOAD_ROOM_RECORD_BASE = (byte) 0x80;
	public static final byte CMD_UPLOAD_ROOM_RECORD_BASE_2 = (byte) 0x90;
	public static final byte CMD_UPLOAD_PARAM_TEST = 0x08;

	public static final byte CMD_UPLOAD_ROOM_STATE = 0x09;

	public static final byte CMD_DOWNLOAD_TIME = 0x02;
	public static final byte CMD_DOWNLOAD_PUBLIC = 0x03;
	public static final byte CMD_DOWNLOAD_LOCK_MODE = 0x04;

	public static final byte CMD_DOWNLOAD_LIFT_NUM = 0x14;

	public static final byte CMD_UPLOAD_LIFT_TABLE = 0x16;
	public static final byte CMD_DOWNLOAD_LIFT_TABLE = 0x15;
	public static final byte CMD_DOWNLOAD_LOCK_TIME_TABLE = 0x17;
	public static final byte CMD_UPLOAD_LOCK_TIME_TABLE = 0x18;
	public static final byte CMD_DOWNLOAD_LOCK_ACTION_TIME = 0x19;
	public static final byte CMD_UPLOAD_LOCK_ACTION_TIME = 0x1A;
	public static final byte CMD_DOWNLOAD_LIFT_TYPE = 0x1B;
	public static final byte CMD_DOWNLOAD_LIFT_EXTEND = 0x1C;
	public static final byte CMD_DOWNLOAD_WIFI_SETTING = 0x0D;
	public static final byte CMD_DOWNLOAD_ACCESS_MODE = 0x1D;
	public static final byte CMD_DOWNLOAD_ACCESS_PASSWORD = 0x1E;
	public static final byte CMD_DOWNLOAD_ACCESS_UNLOCK = 0x1F;
	public static final byte CMD_DOWNLOAD_MC_SC = 0x20;

	public static final byte LENGHT_MAX_ROOM_CODE_IN_1_FRAME = 32;// 连续房号命令一帧最多传输房号个数
	public static final byte LENGHT_UNLOCK_RECORD_IN_1_FRAME = 32;// 开门记录命令一帧最多传输开门记录个数
	public static final byte COUNT_APPMODE_UNLOCK_RECORD = 16;// APP模式开门记录条数
	public static final byte LENGHT_APPMODE_UNLOCK_RECORD = 7;
	public static final byte LENGHT_APPMODE_RECORD_IN_1_FRAME = COUNT_APPMODE_UNLOCK_RECORD
			* LENGHT_APPMODE_UNLOCK_RECORD;// 手机开门记录命令一帧最多传输个数
	public static final byte LENGHT_EKEY = 4;// 手机钥匙标识符长度
	public static final byte CMD_DOWNLOAD_CARDPSW_COUNT = 0x22;
	public static final byte CMD_DOWNLOAD_CARDPSW = 0x23;
	public static final byte CMD_DOWNLOAD_ROOM_CODE = 0x21;
	public static final byte CMD_DOWNLOAD_EKEY = 0x24;	
	
	/**
	 * Added to every nibble so each transmitted data byte lies in 0x30 to 0x3F and cannot be
	 * mistaken for the frame markers 1 to 4 below.
	 */
	public static final byte BLE_DATA_OFFSET = 0x30;
	public static final byte BLE_LOW_PACK_BEGIN = 1;
	public static final byte BLE_HIGH_PACK_BEGIN = 2;
	public static final byte BLE_LOW_PACK_END = 3;
	public static final byte BLE_HIGH_PACK_END = 4;

	public static final byte RESPONSE_CMD_SUCCESS_STATUE = (byte) 0xFF;
	public static final byte RESPONSE_CMD_ERROR_30SECOND = 0x05;
	public static final byte RESPONSE_CMD_ERROR_INVALID_CMD = 0x04;
	public static final byte RESPONSE_CMD_ERROR_STATUE = 0x03;
	public static final byte RESPONSE_CMD_ERROR_PASSWORD = 0x06;
	public static final byte RESPONSE_CMD_SUCCESS_COMFIRM = (byte) 0xFE;
	public static final byte RESPONSE_CMD_ERROR = 0x00;
	
	public static final byte RESPONSE_ERROR_DATA_FORMATE = 0x01;
	public static final byte RESPONSE_ERROR_DATA_TIME_OUT_1 = 0x02;
	public static final byte RESPONSE_ERROR_DATA_TIME_OUT_2 = 0x03;
	
	public static final byte CMD_DOWNLOAD_DEVTEST_COUNTER = 37;
	public static final byte CMD_DOWNLOAD_DEVTEST_PARAM = 38;
	public static final byte CMD_DOWNLOAD_REMOTE_PAIR = 39;
	
	/**
	 * Checks only the first byte against PACK_HEAD; the array must hold at least one byte.
	 */
	public static boolean isMivovikPack(byte[] bytes) {
		if (bytes[0] == PACK_HEAD) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the command from byte 1 and copies everything from byte 3 on as data. The length byte
	 * at index 2 is not checked, and a trailing checksum, if present, stays at the end of data.
	 * Returns null when the header does not match.
	 */
	public static BleRecievePack explainPack(byte[] pack) {
		if (!isMivovikPack(pack)) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BleRecievePack rPack = new BleRecievePack();
		rPack.cmd = pack[1];
		for (int i = 3; i < pack.length; i++) {
			baos.write(pack[i]);
		}
		rPack.data = baos.toByteArray();
		return rPack;
	}

	public static byte[] subBytes(byte[] source, int start, int lenght) {
		byte[] result = new byte[lenght];
		for (int i = start; i < start + lenght; i++) {
			result[i - start] = source[i];
		}
		return result;
	}

	/**
	 * Parses the string as a decimal int and prints it back, dropping leading zeros: "0012" gives
	 * "12"; a non-numeric string throws NumberFormatException.
	 */
	public static String getID(String str) {
		return String.valueOf(Integer.valueOf(str));
	}

	/** 创建协议包 */
	public static byte[] packData(byte cmd, byte[] data) {
		// Null data yields null instead of a packet; empty data still produces a frame with length
		// 0.
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(PACK_HEAD);
		baos.write(cmd);

		if (data.length == 0) {
			baos.write(0);
		} else {
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the length field
			// holds data.length modulo 256.
			baos.write(data.length);
			try {
				baos.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The checksum covers header, command, length and data. Example: cmd 0x02 with data {0x05}
		// gives 90 02 01 05, then 68.
		baos.write(CHK(baos.toByteArray()));
		return baos.toByteArray();
	}

	/**
	 * 校验和：所有字节求和后取补码
	 */
	public static byte CHK(byte[] data) {
		// Bytes are summed as signed values, then negated in two's complement, so the frame bytes
		// plus the checksum add to 0 modulo 256: 0x90+0x02+0x01+0x05 = 0x98, and 0x98+0x68 =
		// 0x100.
		int chk = 0;
		for (int i = 0; i < data.length; i++) {
			chk += data[i];
		}
		return (byte) ((~chk + 1) & 0xFF);
	}
	
	/**
	 * 获取 低四位和高四位相间的包。主要为了适应蓝牙
	 */
	public static byte[] getLowHighPack(byte[] data) {
		// The result is the low-nibble frame followed by the high-nibble frame, 2n+4 bytes for n
		// input bytes; a null input gives two zero bytes, one from each half.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(getLow4BitPack(data));
			baos.write(getHigh4BitPack(data));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return baos.toByteArray();
	}

	/**
	 * 获取包的每个字节的低4位的相间包
	 */
	public static byte[] getLow4BitPack(byte[] data) {
		int i = 0;
		if (data != null) {
			byte[] result = new byte[data.length + 2];
			result[i++] = BLE_LOW_PACK_BEGIN;
			for (byte bt : data) {
				// Example: 0x9A becomes 0x3A here and 0x39 in the high-nibble frame.
				result[i++] = (byte) ((bt & 0x0F) + BLE_DATA_OFFSET);
			}
			result[i++] = BLE_LOW_PACK_END;
			return result;
		}
		return new byte[1];
	}

	/**
	 * 获取包的每个字节的高4位的相间包
	 */
	public static byte[] getHigh4BitPack(byte[] data) {
		int i = 0;
		if (data != null) {
			byte[] result = new byte[data.length + 2];
			result[i++] = BLE_HIGH_PACK_BEGIN;
			for (byte bt : data) {
				result[i++] = (byte) (((bt >> 4) & 0x0F) + BLE_DATA_OFFSET);
			}
			result[i++] = BLE_HIGH_PACK_END;
			return result;
		}
		return new byte[1];
	}
	
	
	/**
	 * 根据协议获取原始数据
	 */
	public static byte[] HLrevert2Pack(byte[] pack) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// >>>>>>>>>>>>>>>>>>>>>>校验一,长度>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		if (pack.length % 2 != 0) {
			return null;
		}
		
		int halfLenth = pack.length / 2;// 高低位的长度 = 包的长度 / 2
		
		// Index 0 only validates the four markers; indices 1 to halfLenth-2 each rebuild one byte,
		// giving halfLenth-2 bytes. Inputs of length 0 or 2 skip the loop and return an empty
		// array.
		for (int i = 0; i < halfLenth - 1; i++) {
			// >>>>>>>>>>>>>>>>>>>>>>校验二，开始位结束位>>>>>>>>>>>>>>>>>>
			if (i == 0) {
				if (pack[i] != BLE_LOW_PACK_BEGIN || pack[i + halfLenth] != BLE_HIGH_PACK_BEGIN
					|| pack[halfLenth - 1] != BLE_LOW_PACK_END || pack[pack.length - 1] != BLE_HIGH_PACK_END) {

					return null;
				}
			} else {
				// Masking drops the 0x30 offset: low 0x3A gives 0x0A, and high 0x39 shifted gives
				// 0x90, so the byte is 0x9A.
				baos.write(((pack[i + halfLenth] << 4) & 0xF0) + (pack[i] & 0x0F));
			}
		}
		return baos.toByteArray();
	}
	
	/**
	 * 情况二的验证 ： 蓝牙的。
	 */
	public static byte[] HLrever2PackAndCHK(byte[] dataBLE){
		// Decodes the nibble frames, then treats the last decoded byte as the checksum. Returns
		// the bytes before it only when their CHK matches; otherwise, including undecodable or
		// empty input, it returns null.
		byte[] data=HLrevert2Pack(dataBLE);
		
		if(data==null){
			return null;
		}
		
		if(data.length==0){
			return null;
		}
		
		byte[] temp = new byte[data.length-1];
		for (int i = 0; i < temp.length; i++) {
			temp[i]=data[i];
		}
		
		byte chk=CHK(temp);
		if(chk==data[data.length-1]){
			return temp;
		}
		
		return  null;
	}
	
	/** 校验并去掉末尾的校验字节 */
	public static byte[] checkChk(byte[] data){
		if(data==null){
			return null;
		}
		
		if(data.length==0){
			return null;
		}
		
		byte[] temp = new byte[data.length-1];
		for (int i = 0; i < temp.length; i++) {
			temp[i]=data[i];
		}
		
		byte chk=CHK(temp);
		if(chk==data[data.length-1]){
			return temp;
		}
		
		return  null;		
	}
	
	/**
	 * The value is drawn from 0 to 99, so the little-endian result always has a high byte of 0.
	 */
	public static byte[] getRandomCounter(){
		byte[] result = new byte[2];
		Random random = new Random();
		int value =random.nextInt(100);
		result[0] =	(byte) (value&0xff);
		result[1]=	(byte) ((value>>8)&0xff);
		return result;
	}
	
	/**
	 * Reads two bytes little-endian and unsigned: {0x34, 0x12} gives 0x1234.
	 */
	public static int counter2INT(byte[] counter){		
		return  (counter[0]&0x00FF)+((counter[1]&0x00FF)<<8);
	}
		
	public static byte[] counter2BYTE(int count){
		byte[] counter=new byte[2];
		counter[0]=(byte) (count&0xff);
		counter[1]=(byte) ((count>>8)&0xff);
		return counter;
	}
		
	/**
	 * Increments wrap at 16 bits because counter2BYTE keeps only the low two bytes: {0xFF, 0xFF}
	 * plus 1 gives {0x00, 0x00}.
	 */
	public static byte[] addCounter(byte[] counter,int increment){
		int count = counter2INT(counter);
		count+=increment;
		return counter2BYTE(count);
	}

	public static class MivovikPack {
		/** 包长 */
		public int len;
		/** 类型 */
		public String cmd;
		/** 数据 */
		public String data;
		/** 状态 */
		public String status;
	}
	
	/**
	 * Each set bit in indicate, least significant bit first, selects a room-code entry at position
	 * i*8+j. That entry's fixed-length bytes are copied from roomCode, and the index is stored
	 * little-endian in cardNum. Example: indicate {0x05} selects entries 0 and 2.
	 */
	public static List<RoomCodeModel> getSendRoomCodeList(byte[] roomCode,byte[] indicate){
		List<RoomCodeModel> list=new ArrayList<RoomCodeModel>();
		for (int i = 0; i < indicate.length; i++) {
			byte bt = indicate[i];
			for (int j = 0; j <8; j++) {
				if((bt>>j&1)==1){
					int index = i*8+j;
					// Stops the rest of this indicator byte once the selected entry would run past
					// the end of roomCode; later bytes select higher indices and are cut off the
					// same way.
					if(index*MivovikUsbProtocol.LENGHT_1_ROOM_CODE>roomCode.length-MivovikUsbProtocol.LENGHT_1_ROOM_CODE){
						break;
					}
					RoomCodeModel model=new RoomCodeModel();
					model.cardNum[0]=(byte) (index&0xFF);
					model.cardNum[1]=(byte) ((index>>8)&0xFF);
					for (int k = 0; k < MivovikUsbProtocol.LENGHT_1_ROOM_CODE; k++) {
						model.roomCode[k]= roomCode[index*MivovikUsbProtocol.LENGHT_1_ROOM_CODE+k] ;
					}
					list.add(model);
				}
			}
		}
		return list;
	}
	
	public static int caculateSendRoomCodeFrame(int roomCodeCount){
		
		// Integer division plus one: 31 codes give 1 frame, 32 give 2, 64 give 3.
		return (roomCodeCount/LENGHT_MAX_ROOM_CODE_IN_1_FRAME)+1;
	}
	
	public static byte[] getSystemTime(){
		byte[] timeStamp = new byte[LENGHT_TIME];

		Time localTime = new Time();
		localTime.setToNow();
		
		int currentYear = localTime.year;
		// Time.month is zero-based, so 1 is added to send months as 1 to 12; all six fields go out
		// as plain binary values.
		int currentMonth = localTime.month + 1;
		int currentMonthDay = localTime.monthDay;
		int currentHour = localTime.hour;
		int currentMinute = localTime.minute;
		int currentSecond = localTime.second;

		timeStamp[0] = (byte) (currentYear % 100);
		timeStamp[1] = (byte) currentMonth;
		timeStamp[2] = (byte) currentMonthDay;
		timeStamp[3] = (byte) currentHour;
		timeStamp[4] = (byte) currentMinute;
		timeStamp[5] = (byte) currentSecond;
		
		return timeStamp;
	}
	
	/**
	 * 从房间表中获取房号
	 * @param data 40字节房间表或16字节老的房间表
	 */
	public static byte[] getRoomNumFromRoomBase(byte[] data){
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		// A 40-byte table yields bytes 16 to 31; any other length is read with the old layout.
		if(data.length==LENGHT_ROOM_BASE){
			for (int i = 16; i < 32; i++) {
				baos.write(data[i]);
			}
		}else{
			for(int i=0;i<LENGHT_ROOM_BASE_OLDVERSION;i++){
				// Keeps bytes 3 to 5, the three-byte old room number, after which three zeros pad
				// it to the six bytes of LENGHT_ROOM_NUM.
				if(i>OFFSET_ROOMNUM_IN_ROOMBASE-1 && i<LENGHT_ROOM_NUM_OLDVERSION+OFFSET_ROOMNUM_IN_ROOMBASE){
					baos.write(data[i]);
				}
			}
			baos.write(0x00);						
			baos.write(0x00);		
			baos.write(0x00);		
		}		
		return baos.toByteArray();		
	}
	
	public static byte[] getMcScUserCodeFromPublic(byte[] public_data){
		byte[] mcScUserCode=new byte[LENGHT_MCSC_USERCODE];		
		for (int i = 0; i < mcScUserCode.length; i++) {
			mcScUserCode[i]=public_data[i];
		}		
		return mcScUserCode;
	}
	
	/**
	 * Builds the four-byte key from bytes 2 and 3 of the public data and bytes 7 and 8 of the room
	 * table.
	 */
	public static byte[] getEkey(byte[] public_data,byte[] roomBase){
		byte[] ekey = new byte[LENGHT_EKEY];
		ekey[0]=public_data[2];
		ekey[1]=public_data[3];
		ekey[2]=roomBase[7];//房间表的房号后两位
		ekey[3]=roomBase[8];
		return ekey;
	}
	
	public static boolean isAppMsg(byte[] data){
		if(data==null){
			return false;
		}
		// Only a 40-byte room table can mark an app message, by holding 3 at byte 36; null and
		// other lengths give false.
		if(data.length==LENGHT_ROOM_BASE){
			if(data[36]==3){
				return true;
			}
		}
		return false;
	}
}
