/*
 * Frame filled by the decoders; frameIndex stays {0,0} and isFrameIndexInData stays 0 unless the
 * decoder copies an index.
 */
package com.mivovik.handmachine.protocol;

import java.io.Serializable;

/**服务器解析后测向数据协议
 * 
 */
public class MsgReciver extends AbsMsgProtocol implements Serializable {

    public byte cmd;
    public byte len;
    public byte[] data;
    public byte[] frameIndex = {0,0} ;
    public int isFrameIndexInData = 0;
    
}
