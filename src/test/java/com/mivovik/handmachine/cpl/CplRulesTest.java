/*
 * Tests the checks behind the CPL jobs and the exact bytes they produce. These cover card ID and
 * password format, duplicates and the 200-entry limit; the system ID, lock name and sector ranges;
 * Mifare sector encryption and recovery; the card list's order; and the header and entries a
 * download sends to a connected Lock. Data is seeded through the db field, which uses the same
 * application database the screens read. The expected card blocks are rebuilt with Secret_Key in
 * the helpers below.
 */
package com.mivovik.handmachine.cpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.devices.MifareCard;
import com.mivovik.handmachine.devices.ShadowMifareClassic;
import com.mivovik.handmachine.model.CardPswModel;
import com.mivovik.handmachine.model.LockModel;
import com.mivovik.handmachine.utils.Secret_Key;
import com.mivovik.handmachine.utils.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The checks and the bytes the CPL jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareClassic.class)
public class CplRulesTest {

    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Cpl.phone();
    }

    /**
     * Seeds n cards whose IDs are the index as eight uppercase hex digits, so index 199 gives
     * 000000C7.
     */
    private void addCards(int n) {
        for (int i = 0; i < n; i++) {
            db.addCard(String.format("%08X", i), "Card " + i);
        }
    }

    @Test
    public void aCardIdMustBeEightHexDigitsNewInAnyCaseAndWithinTheLimit() throws Exception {
        addCards(200);
        Activity cards = Cpl.open(Cpl.open(), R.id.btn_card);
        ShadowNfcAdapter.setNfcHardwareExists(false); // the id is typed
        Activity add = Cpl.open(cards, R.id.btn_add);
        Phone.type(add, R.id.name, "Spare");
        // Seven digits and a non-hex G both get the same message.
        for (String id : new String[]{"1234567", "1234567G"}) {
            Phone.type(add, R.id.card, id);
            Bench.click(add, R.id.btn_add);
            assertEquals("Enter a card ID of 8 hex digits", Bench.toast());
        }
        Phone.type(add, R.id.card, "000000c7"); // stored as 000000C7
        Bench.click(add, R.id.btn_add);
        assertEquals("This card already exists", Bench.toast());
        // A refused ID leaves the add screen open for another try.
        assertFalse(add.isFinishing());

        Phone.type(add, R.id.card, "ABCDEF01"); // the 201st: more than 200 are refused
        Bench.click(add, R.id.btn_add);
        // With 200 stored, ABCDEF01 is still added and the screen closes, so a new add screen is
        // opened and its name typed again.
        Cpl.back(cards, add);
        add = Cpl.open(cards, R.id.btn_add);
        Phone.type(add, R.id.name, "One more");
        Phone.type(add, R.id.card, "ABCDEF02");
        Bench.click(add, R.id.btn_add);
        assertEquals("Too many entries (200 at most)", Bench.toast());
        // The next one is refused, so the count stops at 201.
        assertEquals(201, db.getCardCount());
    }

    @Test
    public void aPasswordMustBeSixCharactersNewAndWithinTheLimit() throws Exception {
        // Seeds 000000 to 000200, which is 201 passwords, so 000200 already exists.
        for (int i = 0; i < 201; i++) {
            db.addPassword(String.format("%06d", i));
        }
        Activity add = Cpl.open(Cpl.open(Cpl.open(), R.id.btn_password), R.id.btn_add);
        // The cases are typed into the same screen in turn: a short password, a duplicate, then a
        // new one over the limit.
        String[][] cases = {{"12345", "The password must be 6 characters"},
                {"000200", "This password already exists"}, {"999999", "Too many entries (200 at most)"}};
        for (String[] c : cases) {
            Phone.type(add, R.id.password, c[0]);
            Bench.click(add, R.id.btn_add);
            assertEquals(c[1], Bench.toast());
        }
        assertEquals(201, db.getPasswordCount());
    }

    @Test
    public void systemIdLockNameAndLockSettingsOutOfRangeAreRefused() throws Exception {
        Activity cpl = Cpl.open();
        Activity setting = Cpl.subtitle(cpl);
        Phone.type(setting, R.id.sys_id, "1234567");
        Bench.click(setting, R.id.btn_save);
        assertEquals("The system ID must be 8 characters", Bench.toast());
        // The setting still reads 12345678 after the refused save.
        assertEquals("12345678", Settings.getString("sys_id", "12345678"));

        Activity locks = Cpl.open(cpl, R.id.btn_lock);
        Activity add = Cpl.open(locks, R.id.btn_add);
        Phone.type(add, R.id.lock, "Room 101");
        Bench.click(add, R.id.btn_add);
        Cpl.back(locks, add);
        // A second lock with the same name is refused, and only one lock is stored.
        add = Cpl.open(locks, R.id.btn_add);
        Phone.type(add, R.id.lock, "Room 101");
        Bench.click(add, R.id.btn_add);
        assertEquals("This lock already exists", Bench.toast());
        assertEquals(1, db.getAllLock().size());

        Activity lockSetting = Cpl.subtitle(Cpl.row(locks, R.id.listview, 0));
        // Sectors 0 and 16 fall outside 1 to 15; sector 15 passes, so the five-character password
        // is the next check to fail.
        String[][] cases = {{"0", "123456", "The sector must be 1 to 15"}, {"16", "123456", "The sector must be 1 to 15"},
                {"15", "12345", "The password must be 6 characters"}};
        for (String[] c : cases) {
            Phone.type(lockSetting, R.id.section, c[0]);
            Phone.type(lockSetting, R.id.e_password, c[1]);
            Bench.click(lockSetting, R.id.btn_save);
            assertEquals(c[2], Bench.toast());
        }
        // None of the three saves stored anything, so the lock keeps the sector 12 it was added
        // with.
        assertEquals(12, db.getAllLock().get(0).getSection());
    }

    @Test
    public void aLockTakesAtMost200CardsAndPasswords() throws Exception {
        // With 201 cards against one lock, select all and OK are refused, and no card is assigned.
        addCards(201);
        db.addLock(lock("Room 101"));
        Activity cp = Cpl.row(Cpl.open(Cpl.open(), R.id.btn_lock), R.id.listview, 0);
        Bench.click(cp, R.id.btn_edit);
        Bench.click(cp, R.id.btn_all);
        Bench.click(cp, R.id.btn_ok);
        assertEquals("Too many entries (200 at most)", Bench.toast());
        assertEquals(0, db.getCardPsw(1).size());
    }

    private static final byte[] UID = {0x0C, 0x5A, (byte) 0xE1, 0x77};

    /** What a card's sector holds after encryption: its own key A, and the encrypted block. */
    private static byte[][] encrypted(byte[] uid) {
        Secret_Key sk = new Secret_Key();
        byte[] trailer = Secret_Key.DEFAULT_KEY_BLOCK.clone();
        System.arraycopy(sk.getDynamicKey(uid), 0, trailer, 0, 6);
        sk.RF_BUF[6] = 0xEB;
        sk.RF_BUF[7] = 0x90;
        sk.AppMg_JiaMi(8);
        byte[] data = new byte[16];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) sk.RF_BUF[i];
        }
        return new byte[][]{data, trailer};
    }

    /**
     * Covers all 64 blocks of a 1K card: 16 sectors of 4.
     */
    private static byte[][] blocks(MifareCard card) {
        byte[][] blocks = new byte[64][];
        for (int b = 0; b < 64; b++) {
            blocks[b] = card.block(b);
        }
        return blocks;
    }

    @Test
    public void encryptingWritesTheCardsOwnKeyAndBlockInTheClampedSectorOnlyOnce() throws Exception {
        Activity encrypt = Cpl.open(Cpl.subtitle(Cpl.open(Cpl.open(), R.id.btn_card)), R.id.btn_encrypt);
        // The sector field starts at 2, and a typed 20 is clamped to 15.
        assertEquals("2", Phone.text(encrypt, R.id.section));
        Phone.type(encrypt, R.id.section, "20");
        assertEquals("15", Phone.text(encrypt, R.id.section));
        MifareCard card = new MifareCard(UID);
        card.holdTo(encrypt);
        assertEquals("Card encrypted", Bench.toast());

        // Sector 15 is blocks 60 to 63, so only data block 60 and trailer 63 differ from a new
        // card with the same UID.
        byte[][] expected = blocks(new MifareCard(UID));
        byte[][] sector = encrypted(UID);
        expected[60] = sector[0];
        expected[63] = sector[1];
        assertArrayEquals(expected, blocks(card));
        // The key depends on the UID: a card with UID 1, 2, 3, 4 gets a different one.
        assertNotEquals(StringUtil.byte2hex(card.keyA(15)), StringUtil.byte2hex(new Secret_Key().getDynamicKey(new byte[]{1, 2, 3, 4})));

        card.holdTo(encrypt); // sector 15 no longer opens with the factory key
        assertEquals("Card authentication failed", Bench.toast());
        // The refused second hold leaves every block as it was.
        assertArrayEquals(expected, blocks(card));

        MifareCard taken = new MifareCard(new byte[]{5, 6, 7, 8});
        taken.commands = 3; // taken away once its new key is written
        taken.holdTo(encrypt);
        assertEquals("Encryption failed", Bench.toast());
    }

    @Test
    public void recoveryRestoresEverySectorTheCardsKeyOpensAndNoOther() throws Exception {
        Activity operate = Cpl.subtitle(Cpl.open(Cpl.open(), R.id.btn_card));
        Activity encrypt = Cpl.open(operate, R.id.btn_encrypt);
        MifareCard card = new MifareCard(UID);
        // The same card is encrypted twice, once in sector 2 and once in sector 9.
        for (String section : new String[]{"2", "9"}) {
            Phone.type(encrypt, R.id.section, section);
            card.holdTo(encrypt);
        }
        Activity recovery = Cpl.open(operate, R.id.btn_recovery);
        card.holdTo(recovery);
        // Recovery names both sectors and returns every block to that of a new card.
        assertEquals("Sectors 2 9 restored", Phone.text(recovery, R.id.recovery_tips));
        assertArrayEquals(blocks(new MifareCard(UID)), blocks(card));

        // A second recovery finds no sector to restore, so it fails and clears the tips.
        card.holdTo(recovery);
        assertEquals("Restore failed", Bench.toast());
        assertEquals("", Phone.text(recovery, R.id.recovery_tips));

        card.commands = 0; // taken away before it connects
        card.holdTo(recovery);
        assertEquals("Restore failed", Bench.toast());
    }

    @Test
    public void cardsListLatinNamesBeforeChineseOnes() throws Exception {
        // The Chinese name is added first, yet the Latin name is listed first.
        db.addCard("00000001", "门卡");
        db.addCard("00000002", "Zoë");
        Activity cards = Cpl.open(Cpl.open(), R.id.btn_card);
        assertEquals(Arrays.asList("Zoë 00000002", "门卡 00000001"), Cpl.rows(cards, R.id.card_listview));
    }

    /**
     * The feature 1, sound 1, sector 12, e-password 135790 and 90 minutes set here all show up in
     * the download bytes below.
     */
    private static LockModel lock(String name) {
        LockModel lock = new LockModel();
        lock.setLock(name);
        lock.setFeature(1);
        lock.setSound(1);
        lock.setSection(12);
        lock.setE_password("135790");
        lock.setE_long_time(90);
        return lock;
    }

    /**
     * Builds one entry for lock 1. A card entry gets 1 for encrypt and counter lock, and a
     * password entry, whose card is empty, gets 0 for both.
     */
    private static CardPswModel entry(String card, String name, String password, String start, String end, int weeks) {
        CardPswModel m = new CardPswModel();
        m.setLock_id(1);
        m.setCard(card);
        m.setName(name);
        m.setPassword(password);
        m.setEncrypt((byte) (card.isEmpty() ? 0 : 1));
        m.setCounter_lock((byte) (card.isEmpty() ? 0 : 1));
        m.setStart_date_time(start);
        m.setEnd_date_time(end);
        m.setWeeks((byte) weeks);
        return m;
    }

    private static String hex(byte[] data) {
        return StringUtil.byte2hex(data);
    }

    @Test
    public void downloadSendsTheLockItsHeaderEachCardAndPasswordAndTheEkey() throws Exception {
        // This ID reappears as A1B2C3D4 in the download header.
        Settings.putString("sys_id", "A1B2C3D4");
        db.addLock(lock("Room 101"));
        db.addLock(lock("Room 102"));
        db.addCardPsw(entry("1A2B3C4D", "Front desk", "", "2030-01-02 03:04", "2031-05-06 07:08", 0x3F));
        db.addCardPsw(entry("", "", "123456", "0000-00-00 00:00", "0000-00-00 00:00", 0x7F));
        Activity locks = Cpl.open(Cpl.open(), R.id.btn_lock);
        // Outside edit mode, a tap on Room 101 starts its card/password screen, which Bench.start
        // brings up from the started intent.
        Cpl.tick(locks, R.id.listview, 0);
        Activity cp = Bench.start(shadowOf(locks).getNextStartedActivity());
        Bench.click(cp, R.id.btn_download); // no lock connected: the scan screen opens
        assertEquals(cp.getString(R.string.ble_not_discovered_warning), Bench.toast());
        Lock lock = new Lock("Room101", "00:11:22:33:44:55");
        // Bench.next is the scan screen, and connecting the lock there gives the card/password
        // screen a link.
        Bench.connect(Bench.next(), lock);

        // Clicked directly rather than through the bench, so the watcher is attached to the
        // progress text before Bench.idle and every text set during the idle is recorded.
        cp.findViewById(R.id.btn_download).performClick();
        final List<String> progress = new ArrayList<String>();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.views_progress_msg)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        Bench.idle();
        // There is one progress step per entry, two entries here, and the dialog is closed at the
        // end.
        assertEquals(Arrays.asList("1 / 2", "2 / 2"), progress);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(cp.getString(R.string.general_operate_success), Bench.toast());
        // count, mode 01 | sound 04, section, e-key, system id, name (GBK, 16 bytes reversed)
        assertEquals("02050C135790A1B2C3D40000000000000000313031206D6F6F52", hex(lock.cardPswHead));
        assertEquals(2, lock.cardPsw.size());
        // card, type 0C (encrypt, counter lock), start, end (BCD y m d h min), weekdays, index
        assertEquals("1A2B3C4D0C300102030431050607083F00", hex(lock.cardPsw.get(0)));
        // password (BCD) and 00, type 01, no time window, every weekday, index
        assertEquals("1234560001000000000000000000007F01", hex(lock.cardPsw.get(1)));

        Bench.click(cp, R.id.btn_download_ekey); // e-key, FF, minutes
        // The e-key reuses lock()'s 135790 as the same three bytes, and its 90 minutes.
        assertArrayEquals(new byte[]{0x13, 0x57, (byte) 0x90, (byte) 0xFF}, lock.ekey);
        assertEquals(90, lock.ekeyMinutes);

        Cpl.tick(locks, R.id.listview, 1); // Room 102 has no cards or passwords: its header is all
        cp = Bench.start(shadowOf(locks).getNextStartedActivity());
        Bench.click(cp, R.id.btn_download);
        assertEquals(cp.getString(R.string.general_operate_success), Bench.toast());
        // The header's count byte is 0 for Room 102.
        assertEquals(0, lock.cardPswHead[0]);
    }
}
