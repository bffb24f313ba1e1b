package com.mivovik.handmachine.utils;

/**
 * Card keys and card data encryption. This is this project's own derivation (a keyed
 * XOR/rotate mix), not the lock maker's algorithm, which can't be recovered from the code.
 */
public class Secret_Key {
    // Factory sector trailer: key A FF×6, access bits FF 07 80 69, key B FF×6.
    public static final byte[] DEFAULT_KEY_BLOCK = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final byte[] DEFAULT_DATA_BLOCK = new byte[16];

    private static final int[] MASK = {0x5A, 0x3C, 0xA7, 0x19, 0xE2, 0x6B, 0xD4, 0x81};

    /** Working buffer: getDynamicKey puts the card UID in 0..5, callers fill the rest. */
    public int[] RF_BUF = new int[16];

    private static int rol(int v, int n) {
        return ((v << n) | (v >> (8 - n))) & 0xFF;
    }

    /** 6-byte key A for the card with this UID; also loads the UID into RF_BUF[0..5]. */
    public byte[] getDynamicKey(byte[] uid) {
        byte[] key = new byte[6];
        int s = 0x6D;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < uid.length; j++) {
                s = (rol(s ^ (uid[(i + j) % uid.length] & 0xFF), 3) + MASK[j & 7]) & 0xFF;
            }
            key[i] = (byte) (s ^ MASK[(i + 2) & 7]);
            RF_BUF[i] = uid[i % uid.length] & 0xFF;
        }
        return key;
    }

    /** Encrypts RF_BUF[0..n-1] in place, each byte chained to the one before. */
    public void AppMg_JiaMi(int n) {
        int prev = 0xA5;
        for (int i = 0; i < n; i++) {
            prev = rol((RF_BUF[i] ^ MASK[i & 7] ^ prev) & 0xFF, i % 7 + 1);
            RF_BUF[i] = prev;
        }
    }

    public int[] getRF_BUF() {
        return RF_BUF;
    }

    public void cleanRF_BUF() {
        for (int i = 0; i < RF_BUF.length; i++) {
            RF_BUF[i] = 0;
        }
    }
}
