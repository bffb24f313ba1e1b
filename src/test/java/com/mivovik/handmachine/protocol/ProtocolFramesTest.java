/*
 * Checks the protocol's frames against the rule that a frame's bytes, added as signed values and
 * masked to the low 8 bits, sum to zero. It also checks that the cumulative decoder holds back a
 * frame that arrives over several reads and emits it once, whole. The decoder is driven with a
 * dummy TCP session and an output that collects what it writes.
 */
package com.mivovik.handmachine.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.junit.Test;

public class ProtocolFramesTest {

    /**
     * Adds the bytes as signed values and keeps the low byte, so a balanced frame gives 0.
     * Example, 90 01 01 FF 6F: -112 + 1 + 1 - 1 + 111 = 0.
     */
    private static int sum(byte[] frame) {
        int s = 0;
        for (byte b : frame) {
            s += b;
        }
        return s & 0xff;
    }

    @Test
    public void replyFramesSumToZero() throws Exception {
        // The expected reply is 0x90, then 0x01, length 1, status 0xFF, and 0x6F, which brings the
        // sum to zero.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x01, 0x01, (byte) 0xFF, 0x6F},
                MivovikUsbProtocol.getRslSuccsePack(MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC));
        MsgReciver roomCodes = new MsgReciver();
        roomCodes.cmd = MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE;
        roomCodes.frameIndex = new byte[]{0x02, 0x00};
        byte[] ack = MsgSent.getRslSueccse4Reciver(roomCodes).getByteArray();
        // The room-code ack carries length 3, status 0xFF and then the request's frame index 02
        // 00. Only these first six bytes are compared, and the checksum is checked through sum on
        // the next line.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x0C, 0x03, (byte) 0xFF, 0x02, 0x00}, java.util.Arrays.copyOf(ack, 6));
        assertEquals(0, sum(ack));
        // 0xF0 is negative as a byte, so this exercises the signed addition in sum.
        assertEquals(0, sum(MivovikUsbProtocol.getRslUpLoadPack((byte) 0x81, new byte[]{1, 2, (byte) 0xF0})));
    }

    @Test
    public void aSplitFrameIsDecodedOnceWhole() throws Exception {
        final List<Object> out = new ArrayList<>();
        AbstractProtocolDecoderOutput output = new AbstractProtocolDecoderOutput() {
            @Override
            public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,
                              org.apache.mina.core.session.IoSession session) {
            }

            @Override
            public void write(Object message) {
                out.add(message);
            }
        };
        DummySession session = new DummySession();
        // a TCP session: the decoder keeps what it can't use yet only where reads can fragment
        session.setTransportMetadata(new DefaultTransportMetadata("nio", "socket", false, true,
                InetSocketAddress.class, SocketSessionConfig.class, Object.class));
        MessageDecoderCumulative decoder = new MessageDecoderCumulative();
        byte[] frame = MivovikUsbProtocol.getRslUpLoadPack(MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE, new byte[]{0x05, 0x00, 0x11, 0x22});

        // The frame arrives in three reads: 2 bytes, which stop before the length byte, then 3
        // bytes, then the rest. Nothing may be emitted until the last read completes the frame.
        decoder.decode(session, IoBuffer.wrap(frame, 0, 2), output);
        assertEquals(0, out.size());
        decoder.decode(session, IoBuffer.wrap(frame, 2, 3), output);
        assertEquals(0, out.size());
        decoder.decode(session, IoBuffer.wrap(frame, 5, frame.length - 5), output);
        assertEquals(1, out.size());
        MsgReciver msg = (MsgReciver) out.get(0);
        assertEquals(MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE, msg.cmd);
        assertArrayEquals(new byte[]{0x05, 0x00, 0x11, 0x22}, msg.data);
        // The first two data bytes come back as the frame index.
        assertArrayEquals(new byte[]{0x05, 0x00}, msg.frameIndex);
    }
}
