// Stands in for a MIFARE Classic 1K card: a UID, 16 sectors of 4 blocks, key A of each sector in
// its trailer (factory key FF×6), authentication, block reads and writes, a trailer write that
// changes the key, and leaving the field. ShadowMifareClassic works on its memory; holdTo hands it
// to a screen as Android delivers a tag.
package com.mivovik.handmachine.devices;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MifareCard {
    private static final Map<String, MifareCard> CARDS = new HashMap<String, MifareCard>();

    final byte[] uid;
    final byte[][] blocks = new byte[64][];
    /** Commands (connect, authenticate, read, write) the card answers before it leaves the field; -1 stays. */
    public int commands = -1;

    /** A factory-fresh card with this 4-byte UID. */
    public MifareCard(byte[] uid) {
        this.uid = uid.clone();
        for (int b = 0; b < 64; b++) {
            blocks[b] = b % 4 == 3 ? new byte[]{-1, -1, -1, -1, -1, -1, -1, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1}
                    : new byte[16];
        }
        // Manufacturer block: UID, BCC, SAK 08, ATQA 04 00.
        System.arraycopy(uid, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        blocks[0][5] = 0x08;
        blocks[0][6] = 0x04;
    }

    /** The tag Android makes for this card in the field: NfcA (SAK 08, ATQA 04 00) and MifareClassic. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        CARDS.put(Arrays.toString(uid), this);
        return Tag.createMockTag(uid, new int[]{1, 8}, new Bundle[]{nfcA, new Bundle()}, 0);
    }

    static MifareCard of(Tag tag) {
        return CARDS.get(Arrays.toString(tag.getId()));
    }

    /** Holds the card to the screen in front: its foreground dispatch sends the tag intent to onNewIntent. */
    public void holdTo(Activity screen) throws Exception {
        Intent fill = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag()).putExtra(NfcAdapter.EXTRA_ID, uid);
        ShadowNfcAdapter nfc = Shadows.shadowOf(NfcAdapter.getDefaultAdapter(screen));
        if (nfc.getEnabledActivity() != screen) {
            throw new IllegalStateException("no foreground dispatch on " + screen);
        }
        nfc.getIntent().send(screen, 0, fill);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // SINGLE_TOP on the screen in front: paused, handed the intent, resumed.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(screen);
        in.callActivityOnNewIntent(screen, intent);
        in.callActivityOnResume(screen);
    }

    /** Key A of a sector, as its trailer holds it. */
    public byte[] keyA(int sector) {
        return Arrays.copyOf(blocks[sector * 4 + 3], 6);
    }

    public byte[] block(int block) {
        return blocks[block].clone();
    }

    void setBlock(int block, byte[] data) {
        blocks[block] = data.clone();
    }
}
