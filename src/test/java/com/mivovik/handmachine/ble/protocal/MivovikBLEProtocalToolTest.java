/*
 * Checks MivovikBLEProtocalTool's frame handling on one fixed frame built from command 0x04 and
 * three payload bytes: packing, checksum checking, and the round trip through the low/high form
 * made by getLowHighPack, including that a changed byte is refused.
 */
package com.mivovik.handmachine.ble.protocal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MivovikBLEProtocalToolTest {

    private final byte[] frame = MivovikBLEProtocalTool.packData((byte) 0x04, new byte[]{0x12, 0x01, (byte) 0xA7});

    @Test
    public void packDataEndsWithItsChecksum() {
        // Here the third byte equals the payload length, 3, and all seven bytes add up to 0x200,
        // so the last byte brings the sum's low byte to zero.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x04, 0x03, 0x12, 0x01, (byte) 0xA7, (byte) 0xAF}, frame);
        assertArrayEquals(MivovikBLEProtocalTool.subBytes(frame, 0, 6), MivovikBLEProtocalTool.checkChk(frame));
    }

    @Test
    public void nibbleFramesComeBackAsTheFrameWithoutChecksum() {
        byte[] ble = MivovikBLEProtocalTool.getLowHighPack(frame);
        assertEquals(2 * (frame.length + 2), ble.length);
        assertArrayEquals(MivovikBLEProtocalTool.subBytes(frame, 0, 6), MivovikBLEProtocalTool.HLrever2PackAndCHK(ble));
    }

    @Test
    public void aChangedByteIsRefused() {
        byte[] bad = frame.clone();
        bad[4] = 0x02;
        assertNull(MivovikBLEProtocalTool.checkChk(bad));
        assertNull(MivovikBLEProtocalTool.HLrever2PackAndCHK(MivovikBLEProtocalTool.getLowHighPack(bad)));
    }
}
