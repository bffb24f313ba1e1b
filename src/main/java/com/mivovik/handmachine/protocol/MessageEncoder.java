/*
 * Turns outgoing messages into bytes for a MINA session. Strings are encoded with the configured
 * charset. Any other message is cast to MsgSent, and the contents of its buffer are written.
 */
package com.mivovik.handmachine.protocol;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Encodes a <code>String</code> or <code>MsgSent</code> into bytes
 * 
 *
 */
public class MessageEncoder extends ProtocolEncoderAdapter {

    private final Charset charset;

    public MessageEncoder(Charset charset){
        this.charset = charset;
    }

    @Override
    public void encode(IoSession session, Object message,
            ProtocolEncoderOutput out) throws Exception {
	if(message instanceof String){
	   String msg = (String) message;
	    CharsetEncoder ce = charset.newEncoder();
	    IoBuffer buf = IoBuffer.allocate(256).setAutoExpand(true);
	    buf.putString(msg, ce);
	    buf.flip();
	
	    out.write(buf);
	}else {
	    // Any other object type fails this cast with a ClassCastException. buf must already have
	    // been filled by putToBuffer, writeData or getRslSueccse4Reciver, or an empty buffer is
	    // sent.
	    MsgSent ms = (MsgSent) message;
	    IoBuffer buf = IoBuffer.allocate(256).setAutoExpand(true);
	    buf.put(ms.getByteArray());
	    buf.flip();
	    out.write(buf);
	}
        
    }
}
