/*
 * Splits a MINA byte buffer into MsgReciver frames made of a start byte, a command byte, a length
 * byte and that many payload bytes. The decoder is not cumulative: when too few bytes are present
 * it returns without output.
 */
package com.mivovik.handmachine.protocol;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes bytes into <code>MsgReciver</code>
 * 
 * 
 */
public class MessageDecoder extends ProtocolDecoderAdapter {
	private final Charset charset;

	public MessageDecoder(Charset charset) {
		this.charset = charset;
	}

	@Override
	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
			throws Exception {
		// The length byte is read unsigned, so 0xFF means 255 payload bytes.
		if (in.remaining() >= 3) {
			in.mark();
			byte[] head = new byte[3];
			in.get(head, 0, 3);
			// Start byte, command and length byte, then the payload.
			int len = (head[2] & 0xff) + 3;
			in.reset();
			if (len > in.remaining()) {
				return;
			}
			if (in.get() == MivovikUsbProtocol.PACK_HEAD) {
				MsgReciver mc = new MsgReciver();
				mc.cmd = in.get();
				mc.len = in.get();
				len = mc.len & 0xff;
				if (len <= in.remaining()) {
					mc.data = new byte[len];
					in.get(mc.data, 0, len);
					// For room-code and open-right frames, the first two payload bytes are copied
					// into frameIndex, and the acknowledgement later echoes them back.
					if ((mc.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE
							|| mc.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_OPEN_RIGHT)
							&& len >= 2) {
						mc.isFrameIndexInData = 1;
						mc.frameIndex[0] = mc.data[0];
						mc.frameIndex[1] = mc.data[1];
					}
					out.write(mc);
				}
			}
		}
	}

	private boolean canDecode(IoBuffer in) {
		return true;
	}
}
