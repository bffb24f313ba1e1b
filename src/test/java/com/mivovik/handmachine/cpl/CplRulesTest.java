package com.mivovik.handmachine.cpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.LockCPActivity;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.MifareCard;
import com.mivovik.handmachine.devices.ShadowMifareClassic;
import com.mivovik.handmachine.model.CardPswModel;
import com.mivovik.handmachine.model.LockModel;
import com.mivovik.handmachine.service.BluetoothLeService;
import com.mivovik.handmachine.utils.Secret_Key;
import com.mivovik.handmachine.utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The checks and the bytes the CPL jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareClassic.class)
public class CplRulesTest {

    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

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
        Cpl.type(add, R.id.name, "Spare");
        for (String id : new String[]{"1234567", "1234567G"}) {
            Cpl.type(add, R.id.card, id);
            Cpl.click(add, R.id.btn_add);
            assertEquals("Enter a card ID of 8 hex digits", Cpl.toast());
        }
        Cpl.type(add, R.id.card, "000000c7"); // stored as 000000C7
        Cpl.click(add, R.id.btn_add);
        assertEquals("This card already exists", Cpl.toast());
        assertFalse(add.isFinishing());

        Cpl.type(add, R.id.card, "ABCDEF01"); // the 201st: more than 200 are refused
        Cpl.click(add, R.id.btn_add);
        Cpl.back(cards, add);
        add = Cpl.open(cards, R.id.btn_add);
        Cpl.type(add, R.id.name, "One more");
        Cpl.type(add, R.id.card, "ABCDEF02");
        Cpl.click(add, R.id.btn_add);
        assertEquals("Too many entries (200 at most)", Cpl.toast());
        assertEquals(201, db.getCardCount());
    }

    @Test
    public void aPasswordMustBeSixCharactersNewAndWithinTheLimit() throws Exception {
        for (int i = 0; i < 201; i++) {
            db.addPassword(String.format("%06d", i));
        }
        Activity add = Cpl.open(Cpl.open(Cpl.open(), R.id.btn_password), R.id.btn_add);
        String[][] cases = {{"12345", "The password must be 6 characters"},
                {"000200", "This password already exists"}, {"999999", "Too many entries (200 at most)"}};
        for (String[] c : cases) {
            Cpl.type(add, R.id.password, c[0]);
            Cpl.click(add, R.id.btn_add);
            assertEquals(c[1], Cpl.toast());
        }
        assertEquals(201, db.getPasswordCount());
    }

    @Test
    public void systemIdLockNameAndLockSettingsOutOfRangeAreRefused() throws Exception {
        Activity cpl = Cpl.open();
        Activity setting = Cpl.subtitle(cpl);
        Cpl.type(setting, R.id.sys_id, "1234567");
        Cpl.click(setting, R.id.btn_save);
        assertEquals("The system ID must be 8 characters", Cpl.toast());
        assertEquals("12345678", Settings.getString("sys_id", "12345678"));

        Activity locks = Cpl.open(cpl, R.id.btn_lock);
        Activity add = Cpl.open(locks, R.id.btn_add);
        Cpl.type(add, R.id.lock, "Room 101");
        Cpl.click(add, R.id.btn_add);
        Cpl.back(locks, add);
        add = Cpl.open(locks, R.id.btn_add);
        Cpl.type(add, R.id.lock, "Room 101");
        Cpl.click(add, R.id.btn_add);
        assertEquals("This lock already exists", Cpl.toast());
        assertEquals(1, db.getAllLock().size());

        Activity lockSetting = Cpl.subtitle(Cpl.row(locks, R.id.listview, 0));
        String[][] cases = {{"0", "123456", "The sector must be 1 to 15"}, {"16", "123456", "The sector must be 1 to 15"},
                {"15", "12345", "The password must be 6 characters"}};
        for (String[] c : cases) {
            Cpl.type(lockSetting, R.id.section, c[0]);
            Cpl.type(lockSetting, R.id.e_password, c[1]);
            Cpl.click(lockSetting, R.id.btn_save);
            assertEquals(c[2], Cpl.toast());
        }
        assertEquals(12, db.getAllLock().get(0).getSection());
    }

    @Test
    public void aLockTakesAtMost200CardsAndPasswords() throws Exception {
        addCards(201);
        db.addLock(lock("Room 101"));
        Activity cp = Cpl.row(Cpl.open(Cpl.open(), R.id.btn_lock), R.id.listview, 0);
        Cpl.click(cp, R.id.btn_edit);
        Cpl.click(cp, R.id.btn_all);
        Cpl.click(cp, R.id.btn_ok);
        assertEquals("Too many entries (200 at most)", Cpl.toast());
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
        assertEquals("2", Cpl.text(encrypt, R.id.section));
        Cpl.type(encrypt, R.id.section, "20");
        assertEquals("15", Cpl.text(encrypt, R.id.section));
        MifareCard card = new MifareCard(UID);
        card.holdTo(encrypt);
        assertEquals("Card encrypted", Cpl.toast());

        byte[][] expected = blocks(new MifareCard(UID));
        byte[][] sector = encrypted(UID);
        expected[60] = sector[0];
        expected[63] = sector[1];
        assertArrayEquals(expected, blocks(card));
        assertNotEquals(StringUtil.byte2hex(card.keyA(15)), StringUtil.byte2hex(new Secret_Key().getDynamicKey(new byte[]{1, 2, 3, 4})));

        card.holdTo(encrypt); // sector 15 no longer opens with the factory key
        assertEquals("Card authentication failed", Cpl.toast());
        assertArrayEquals(expected, blocks(card));
    }

    @Test
    public void recoveryRestoresEverySectorTheCardsKeyOpensAndNoOther() throws Exception {
        Activity operate = Cpl.subtitle(Cpl.open(Cpl.open(), R.id.btn_card));
        Activity encrypt = Cpl.open(operate, R.id.btn_encrypt);
        MifareCard card = new MifareCard(UID);
        for (String section : new String[]{"2", "9"}) {
            Cpl.type(encrypt, R.id.section, section);
            card.holdTo(encrypt);
        }
        Activity recovery = Cpl.open(operate, R.id.btn_recovery);
        card.holdTo(recovery);
        assertEquals("Sectors 2 9 restored", Cpl.text(recovery, R.id.recovery_tips));
        assertArrayEquals(blocks(new MifareCard(UID)), blocks(card));

        card.holdTo(recovery);
        assertEquals("Restore failed", Cpl.toast());
        assertEquals("", Cpl.text(recovery, R.id.recovery_tips));
    }

    /** LockCPActivity whose link to the lock is a list of the frames it sends (the lock stand-in comes later). */
    public static class LinkedLockCP extends LockCPActivity {
        final List<byte[]> sent = new ArrayList<byte[]>();

        @Override
        public boolean isBleDicovered() {
            return true;
        }

        @Override
        public void bleSendData_Ex(byte[] frame) {
            sent.add(frame);
        }
    }

    private static LockModel lock(String name) {
        LockModel lock = new LockModel();
        lock.setLock(name);
        lock.setFeature(1);
        lock.setSound(1);
        lock.setSection(12);
        lock.setE_password("135790");
        return lock;
    }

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

    /** The lock's "done" as the service broadcasts it: the frame without its checksum. */
    private static void reply(byte cmd) {
        byte[] frame = MivovikBLEProtocalTool.packData(cmd, new byte[]{(byte) 0xFF});
        Intent data = new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, Arrays.copyOf(frame, frame.length - 1));
        RuntimeEnvironment.getApplication().sendBroadcast(data);
        ShadowLooper.idleMainLooper();
    }

    private static String hex(byte[] frame) {
        return StringUtil.byte2hex(frame);
    }

    @Test
    public void theLockIsSentItsHeaderThenEachCardAndPasswordEntry() throws Exception {
        Cpl.phone();
        Settings.putString("sys_id", "A1B2C3D4");
        db.addLock(lock("Room 101"));
        db.addCardPsw(entry("1A2B3C4D", "Front desk", "", "2030-01-02 03:04", "2031-05-06 07:08", 0x3F));
        db.addCardPsw(entry("", "", "123456", "0000-00-00 00:00", "0000-00-00 00:00", 0x7F));
        LinkedLockCP cp = Robolectric.buildActivity(LinkedLockCP.class,
                new Intent().putExtra("lm", db.getLock(1))).setup().get();

        Cpl.click(cp, R.id.btn_download);
        reply((byte) 34);
        reply((byte) 35);
        assertEquals(3, cp.sent.size());
        assertEquals("" // count, mode 01 | sound 04, section, e-key, system id, name (GBK, 16 bytes reversed)
                + hex(MivovikBLEProtocalTool.packData((byte) 34, StringUtil.hex2byte("02050C135790A1B2C3D4"
                + "0000000000000000313031206D6F6F52"))), hex(cp.sent.get(0)));
        assertEquals("" // card, type 0C (encrypt, counter lock), start, end (BCD y m d h min), weekdays, index
                + hex(MivovikBLEProtocalTool.packData((byte) 35, StringUtil.hex2byte("1A2B3C4D0C30010203043105060708"
                + "3F00"))), hex(cp.sent.get(1)));
        assertEquals("" // password (BCD) and 00, type 01, no time window, every weekday, index
                + hex(MivovikBLEProtocalTool.packData((byte) 35, StringUtil.hex2byte("1234560001000000000000000000007F"
                + "01"))), hex(cp.sent.get(2)));
    }
}
