// Stands in for Android's MifareClassic I/O: authentication, block reads and writes go to the
// MifareCard whose tag this is. Register with @Config(shadows = ShadowMifareClassic.class).
package com.mivovik.handmachine.devices;

import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;

/**
 * Routes MifareClassic authentication and block I/O to the MifareCard registered under the tag's
 * ID; reads and writes need the sector last authenticated with key A, which connect and close
 * forget.
 */
@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology {
    @RealObject
    private MifareClassic real;
    private int sector = -1;

    private MifareCard card() throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return inField();
    }

    private MifareCard inField() throws IOException {
        MifareCard card = MifareCard.of(real.getTag());
        if (card.commands == 0) {
            throw new TagLostException();
        }
        if (card.commands > 0) {
            card.commands--;
        }
        return card;
    }

    @Override
    protected void connect() throws IOException {
        inField();
        super.connect();
        sector = -1;
    }

    @Override
    protected void close() {
        super.close();
        sector = -1;
    }

    @Implementation
    protected boolean authenticateSectorWithKeyA(int sectorIndex, byte[] key) throws IOException {
        MifareCard card = card();
        sector = Arrays.equals(card.keyA(sectorIndex), key) ? sectorIndex : -1;
        return sector >= 0;
    }

    private MifareCard authenticated(int block) throws IOException {
        MifareCard card = card();
        if (block / 4 != sector) {
            throw new IOException("Transceive failed");
        }
        return card;
    }

    /**
     * No block range check here, unlike Android, which throws IndexOutOfBoundsException.
     */
    @Implementation
    protected byte[] readBlock(int block) throws IOException {
        byte[] data = authenticated(block).block(block);
        if (block % 4 == 3) {
            Arrays.fill(data, 0, 6, (byte) 0); // key A never reads back
        }
        return data;
    }

    @Implementation
    protected void writeBlock(int block, byte[] data) throws IOException {
        if (data.length != 16) {
            throw new IllegalArgumentException("must write 16-bytes");
        }
        MifareCard card = authenticated(block);
        if (block == 0) {
            throw new IOException("Transceive failed"); // manufacturer block is read-only
        }
        card.setBlock(block, data);
    }
}
