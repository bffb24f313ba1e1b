/*
 * Builds an outgoing frame in buf, which MessageEncoder writes to the session.
 */
package com.mivovik.handmachine.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 对象传输协议 
 * 对象传输主体方法是由此协议生成byte[]
 * 客户端送出发送命令
 * 服务器送出应答命令
 */
public class MsgSent extends AbsMsgProtocol {

    public byte cmd;
    public byte len;
    public byte[] data;
    public ByteArrayOutputStream buf = new ByteArrayOutputStream();
    
    public byte[] getByteArray(){
	return buf.toByteArray();
    }
    
    
    /**
     * len is written as given, so it must equal data.length. A null data becomes len zero bytes,
     * and buf is cleared so repeated calls never append.
     */
    public void putToBuffer() throws IOException{
	if(data==null)
	    data = new byte[len];
	buf.reset();
	buf.write(MivovikUsbProtocol.PACK_HEAD);
	buf.write(cmd);
	buf.write(len);
	buf.write(data);
	buf.write(CHK());
    }
    
    public byte CHK(){
	// Same checksum as MivovikUsbProtocol.CHK, with the header bytes added directly instead of
	// read from a buffer.
	int ichk = MivovikUsbProtocol.PACK_HEAD+cmd+len;
	for(int i=0;i<data.length;i++){
	    ichk += data[i];
	}
	return (byte)((~ichk+1)&0xff);
	
    }
    
    /**
     * Builds the acknowledgement for a received frame. Room-code and open-right frames echo both
     * frameIndex bytes, lift-number and lift-name frames with data echo data[0], and all others
     * get the plain success reply.
     */
    public static MsgSent getRslSueccse4Reciver(MsgReciver mr) throws IOException{
	
	MsgSent ms = new MsgSent();
	
	if(mr.cmd==MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE
		||mr.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_OPEN_RIGHT
		){
	    ms.buf.reset();
	    ms.buf.write(MivovikUsbProtocol.getRslSuccsePack(mr.cmd,mr.frameIndex[0],mr.frameIndex[1]));
	}else if((mr.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_LIFT_NUM
		||mr.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_LIFT_NAME)
		&& mr.data != null && mr.data.length > 0){
	    ms.buf.reset();
	    ms.buf.write(MivovikUsbProtocol.getRslSuccsePack(mr.cmd,mr.data[0]));
	}else {
	    ms.buf.reset();
	    ms.buf.write(MivovikUsbProtocol.getRslSuccsePack(mr.cmd));
	}
	
	
	return ms;
    }
    
    /**
     * Replaces buf with raw bytes that are already framed, bypassing cmd, len and CHK.
     */
    public void writeData(byte[] data){
	buf.reset();
	try {
	    buf.write(data);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
}
