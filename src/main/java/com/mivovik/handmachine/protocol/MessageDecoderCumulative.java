/*
 * Accumulating decoder for the same frames as MessageDecoder, where each frame also ends in a
 * checksum byte. MINA keeps unread bytes between calls, calls doDecode again after each true
 * result, and waits for more data after false.
 */
package com.mivovik.handmachine.protocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes bytes into <code>MsgReciver</code>
 * 
 *
 */
public class MessageDecoderCumulative extends CumulativeProtocolDecoder {

    
    @Override
    protected boolean doDecode(IoSession session, IoBuffer in,
            ProtocolDecoderOutput out) throws Exception {
	if (in.remaining() >= 3) {
	    in.mark();
	    byte[] head = new byte[3];
	    in.get(head, 0, 3);
	    // Start byte, command byte, length byte, payload and checksum; for example, length byte
	    // 0x05 needs 9 bytes.
	    int len = (head[2] & 0xff) + 4;
	    in.reset();
	    // reset returned the position to the mark, so nothing is consumed while the frame is still
	    // incomplete.
	    if (len > in.remaining()) {
		return false;
	    }
	    if (in.get() == MivovikUsbProtocol.PACK_HEAD) {
		MsgReciver mc = new MsgReciver();
		mc.cmd = in.get();
		mc.len = in.get();
		len = mc.len & 0xff;
		// Strict less-than keeps at least one byte for the checksum, which is skipped after output
		// without being verified.
		if (len < in.remaining()) {
		    mc.data = new byte[len];
		    in.get(mc.data, 0, len);
		    if ((mc.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE
		    || mc.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_OPEN_RIGHT)
		    && len >= 2
		    ) {
			mc.isFrameIndexInData = 1;
			mc.frameIndex[0] = mc.data[0];
			mc.frameIndex[1] = mc.data[1];
		    }
		    out.write(mc);
		    // skip the checksum byte
		    in.get();
		    return true;
		}else {
		    return false;
		}
	    }else {
		// The start byte has already been read, so this non-matching byte is dropped from the
		// accumulated data.
		return false;
	    }
	}
	return false;
    }

}
