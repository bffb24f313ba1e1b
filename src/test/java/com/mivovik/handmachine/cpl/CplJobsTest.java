/*
 * Drives the CPL screens end to end under Robolectric, one job per test: the system ID, cards
 * added by holding a MifareCard or by typing, card encryption and recovery, passwords, locks and
 * their settings, and a lock's assigned cards and passwords. Each test reaches its screen from
 * Cpl.open() through taps. Before reading a parent list's rows, it hands the finished child's
 * result back with Cpl.back. It then checks the screen, Settings, DBHelper or the card's blocks.
 * ShadowMifareClassic is registered for every test, so the screens' Mifare Classic calls are
 * served by that shadow.
 */
package com.mivovik.handmachine.cpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.MifareCard;
import com.mivovik.handmachine.devices.ShadowMifareClassic;
import com.mivovik.handmachine.model.CardPswModel;
import com.mivovik.handmachine.model.LockModel;
import com.mivovik.handmachine.utils.Secret_Key;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.List;

/** The jobs of the CPL screens (cards, passwords, locks), each from its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareClassic.class)
public class CplJobsTest {

    /**
     * Cpl.phone resets the BLE bench and sets the NFC feature present and the adapter enabled, so
     * every test starts with NFC on.
     */
    @Before
    public void setUp() {
        Cpl.phone();
    }

    @Test
    public void keepsTheSystemId() throws Exception {
        // Cpl.open() enters app mode 2 and returns CplActivity; its toolbar subtitle opens the
        // settings screen, whose system ID starts as 12345678.
        Activity setting = Cpl.subtitle(Cpl.open());
        assertEquals("12345678", Phone.text(setting, R.id.sys_id));
        Phone.type(setting, R.id.sys_id, "A1B2C3D4");
        Bench.click(setting, R.id.btn_save);
        // A valid eight-character ID closes the screen and is kept under the Settings key sys_id.
        assertTrue(setting.isFinishing());
        assertEquals("A1B2C3D4", Settings.getString("sys_id", ""));
    }

    @Test
    public void addsCardsByHoldingOrTypingRenamesAndDeletesThem() throws Exception {
        Activity cards = Cpl.open(Cpl.open(), R.id.btn_card);
        Activity add = Cpl.open(cards, R.id.btn_add);
        // Holding the card to the add screen fills the card field with its four UID bytes as
        // uppercase hex.
        new MifareCard(new byte[]{0x1A, 0x2B, 0x3C, 0x4D}).holdTo(add);
        assertEquals("1A2B3C4D", Phone.text(add, R.id.card));
        Phone.type(add, R.id.name, "Front desk");
        Bench.click(add, R.id.btn_add);
        // Cpl.back asserts that the add screen is finishing and delivers its result to the list;
        // the later row reads depend on this.
        Cpl.back(cards, add);

        ShadowNfcAdapter.setNfcHardwareExists(false); // a phone without NFC: the id is typed
        add = Cpl.open(cards, R.id.btn_add);
        Phone.type(add, R.id.name, "Spare");
        // The ID is typed in lower case, but the rows below list it in upper case.
        Phone.type(add, R.id.card, "0a0b0c0d");
        Bench.click(add, R.id.btn_add);
        Cpl.back(cards, add);
        assertEquals(Arrays.asList("Front desk 1A2B3C4D", "Spare 0A0B0C0D"), Cpl.rows(cards, R.id.card_listview));

        // Row 1 is the second card, Spare, and its update screen shows the stored ID.
        Activity update = Cpl.row(cards, R.id.card_listview, 1);
        assertEquals("0A0B0C0D", Phone.text(update, R.id.card));
        Phone.type(update, R.id.name, "Maid");
        Bench.click(update, R.id.btn_update);
        Cpl.back(cards, update);
        assertEquals(Arrays.asList("Front desk 1A2B3C4D", "Maid 0A0B0C0D"), Cpl.rows(cards, R.id.card_listview));

        // Edit mode, select all, delete: both rows go, and the database count confirms that
        // nothing is left behind the list.
        Bench.click(cards, R.id.btn_edit);
        Bench.click(cards, R.id.btn_all);
        Bench.click(cards, R.id.btn_del);
        assertEquals(0, Cpl.rows(cards, R.id.card_listview).size());
        assertEquals(0, new DBHelper(cards).getCardCount());
    }

    @Test
    public void encryptsACardInTheChosenSectorAndRecoversIt() throws Exception {
        Activity cards = Cpl.open(Cpl.open(), R.id.btn_card);
        Activity operate = Cpl.subtitle(cards);
        Activity encrypt = Cpl.open(operate, R.id.btn_encrypt);
        // Sector 3 is typed before the card is held, and the choice is kept under
        // card_encrypt_section.
        Phone.type(encrypt, R.id.section, "3");
        MifareCard card = new MifareCard(new byte[]{0x11, 0x22, 0x33, 0x44});
        card.holdTo(encrypt);
        assertEquals("Card encrypted", Bench.toast());
        assertEquals("3", Settings.getString("card_encrypt_section", ""));
        // Key A of sector 3 becomes the key that Secret_Key derives from this card's UID.
        assertArrayEquals(new Secret_Key().getDynamicKey(new byte[]{0x11, 0x22, 0x33, 0x44}), card.keyA(3));

        Activity recovery = Cpl.open(operate, R.id.btn_recovery);
        card.holdTo(recovery);
        assertEquals("Card restored", Bench.toast());
        // In a Mifare Classic 1K card, sector 3 spans blocks 12 to 15. Block 15 is its trailer,
        // which goes back to the default, and block 12 is its first data block, which goes back to
        // zeros.
        assertEquals("Sectors 3 restored", Phone.text(recovery, R.id.recovery_tips));
        assertArrayEquals(Secret_Key.DEFAULT_KEY_BLOCK, card.block(15));
        assertArrayEquals(new byte[16], card.block(12));
    }

    @Test
    public void addsSelectsAndDeletesPasswords() throws Exception {
        Activity passwords = Cpl.open(Cpl.open(), R.id.btn_password);
        // The passwords are added in the order 654321, 123456, but the list shows them in
        // ascending order.
        for (String password : new String[]{"654321", "123456"}) {
            Activity add = Cpl.open(passwords, R.id.btn_add);
            Phone.type(add, R.id.password, password);
            Bench.click(add, R.id.btn_add);
            Cpl.back(passwords, add);
        }
        assertEquals(Arrays.asList("123456", "654321"), Cpl.rows(passwords, R.id.listview));

        Bench.click(passwords, R.id.btn_edit);
        // In edit mode a tap ticks a row rather than opening it: row 0 is 123456, so only 654321
        // remains in the list and the database.
        Cpl.tick(passwords, R.id.listview, 0);
        Bench.click(passwords, R.id.btn_del);
        assertEquals(Arrays.asList("654321"), Cpl.rows(passwords, R.id.listview));
        assertEquals(1, new DBHelper(passwords).getPasswordCount());
    }

    @Test
    public void addsALockSetsItUpAndDeletesIt() throws Exception {
        Activity locks = Cpl.open(Cpl.open(), R.id.btn_lock);
        Activity add = Cpl.open(locks, R.id.btn_add);
        Phone.type(add, R.id.lock, "Room 101");
        Bench.click(add, R.id.btn_add);
        Cpl.back(locks, add);
        assertEquals(Arrays.asList("Room 101"), Cpl.rows(locks, R.id.listview));

        Activity setting = Cpl.subtitle(Cpl.row(locks, R.id.listview, 0));
        assertEquals("12", Phone.text(setting, R.id.section));
        ((RadioButton) setting.findViewById(R.id.radio_feature1)).setChecked(true);
        ((CompoundButton) setting.findViewById(R.id.sound)).setChecked(false);
        Phone.type(setting, R.id.section, "5");
        Phone.type(setting, R.id.e_password, "246810");
        ((SeekBar) setting.findViewById(R.id.sb_e_long_time)).setProgress(60); // step 61: 2 hours
        Bench.click(setting, R.id.btn_save);
        assertTrue(setting.isFinishing());
        LockModel lock = new DBHelper(locks).getAllLock().get(0);
        // feature1 gives feature 0, the unticked sound gives 0, and slider progress 60 is stored
        // as 120 minutes.
        assertEquals(Arrays.asList(0, 0, 5, "246810", 120),
                Arrays.asList(lock.getFeature(), lock.getSound(), lock.getSection(), lock.getE_password(), lock.getE_long_time()));

        Bench.click(locks, R.id.btn_edit);
        Bench.click(locks, R.id.btn_all);
        Bench.click(locks, R.id.btn_del);
        assertEquals(0, new DBHelper(locks).getAllLock().size());
    }

    @Test
    public void assignsEditsAndRemovesALocksCardsAndPasswords() throws Exception {
        // The card, password and lock are written straight into the database before any screen
        // opens. The lock list therefore has one row, and the assignments are read back with
        // getCardPsw(1).
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.addCard("1A2B3C4D", "Front desk");
        db.addPassword("123456");
        LockModel model = new LockModel();
        model.setLock("Room 101");
        model.setE_password("000000");
        db.addLock(model);
        Activity cp = Cpl.row(Cpl.open(Cpl.open(), R.id.btn_lock), R.id.listview, 0);

        Bench.click(cp, R.id.btn_edit);
        // Rows 0 and 1 are the card and the password, and OK assigns both to the lock.
        Cpl.tick(cp, R.id.listview, 0);
        Cpl.tick(cp, R.id.listview, 1);
        Bench.click(cp, R.id.btn_ok);
        // Waits until the edit area is hidden, which marks the end of the OK step, before counting
        // rows.
        Bench.await(() -> cp.findViewById(R.id.btn_area_edit).getVisibility() == View.GONE);
        assertEquals(2, Cpl.rows(cp, R.id.listview).size());

        Activity edit = Cpl.row(cp, R.id.listview, 0);
        // These three taps turn on encryption, the counter lock and the active-time window, which
        // are read back below as 1, 1 and the two dates.
        Bench.click(edit, R.id.id_encrypt);
        Bench.click(edit, R.id.counter_lock);
        Bench.click(edit, R.id.active_time);
        pick(edit, R.id.start_area, 2030, 1, 2, 3, 4);
        pick(edit, R.id.end_area, 2031, 5, 6, 7, 8);
        Bench.click(edit, R.id.week7);
        Bench.click(edit, R.id.btn_save);
        Cpl.back(cp, edit);
        CardPswModel card = db.getCardPsw(1).get(0);
        // The dates come back as yyyy-MM-dd HH:mm text built from the five picked values.
        assertEquals(Arrays.asList("1A2B3C4D", (byte) 1, (byte) 1, "2030-01-02 03:04", "2031-05-06 07:08", (byte) 0x3F),
                Arrays.asList(card.getCard(), card.getEncrypt(), card.getCounter_lock(), card.getStart_date_time(),
                        card.getEnd_date_time(), card.getWeeks()));
        assertTrue(Cpl.rows(cp, R.id.listview).get(0).endsWith("2030-01-02 03:04/2031-05-06 07:08"));

        Bench.click(cp, R.id.btn_edit);
        Cpl.tick(cp, R.id.listview, 1); // the password, unchecked
        Bench.click(cp, R.id.btn_ok);
        Bench.await(() -> cp.findViewById(R.id.btn_area_edit).getVisibility() == View.GONE);
        // Unticking the password and pressing OK removes only that assignment; the card stays.
        List<CardPswModel> left = db.getCardPsw(1);
        assertEquals(1, left.size());
        assertEquals("1A2B3C4D", left.get(0).getCard());
    }

    /** Opens the date picker and sets year, month, day, hour and minute. */
    private static void pick(Activity screen, int area, int... values) {
        // Tapping the area shows the picker dialog. The first NumberPicker's parent is taken as
        // the row holding all five pickers, which are set by index, so values must not outnumber
        // that row's children.
        Bench.click(screen, area);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup row = (ViewGroup) ((NumberPicker) find(dialog.getWindow().getDecorView())).getParent();
        for (int i = 0; i < values.length; i++) {
            ((NumberPicker) row.getChildAt(i)).setValue(values[i]);
        }
        // The positive button saves the choice, and idling the main looper lets its handlers run
        // before the test reads the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first in child order and returns the first NumberPicker found, or null if the
     * tree holds none.
     */
    private static View find(View v) {
        if (v instanceof NumberPicker) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
