/*
 * Drives the hotel hub and main screen under Robolectric against a test lock and the PC link, then
 * checks toasts, started screens and the bytes saved to the database. setUp resets the bench
 * before each test. Most tests call PcLink.fill() before opening a screen, because the last test
 * shows the hub refuses these jobs without PC data. The read and stored helpers build the expected
 * record-count toast and fetch the saved record bytes for a room, so the tests compare what a
 * screen reports with what it wrote.
 */
package com.mivovik.handmachine.hotel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AppModeRecordActivity;
import com.mivovik.handmachine.activity.HotelManageActivity;
import com.mivovik.handmachine.activity.MainActivity;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.devices.PcSoftware;
import com.mivovik.handmachine.model.HandmachineFucModel;
import com.mivovik.handmachine.model.RoomCodeModel;
import com.mivovik.handmachine.net.PcLink;
import com.mivovik.handmachine.qrcode.QRCodeUtil;
import com.mivovik.handmachine.service.MivovikWifiTransService;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.SysUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules under the hotel jobs: record pages counted and stopped, the QR code's window and ID, the room chosen. */
@RunWith(RobolectricTestRunner.class)
public class HotelRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application the screens use, so the tests can read back what the
     * activities saved.
     */
    final DBHelper db = new DBHelper(app);
    /**
     * Each test sets this lock's records or info bytes before a hub connects to it.
     */
    final Lock lock = new Lock("Room101", "00:11:22:33:44:55");

    @Before
    public void setUp() {
        Bench.reset();
    }

    /**
     * The success text wrapped around a record count; read(64) is the text for two pages of 32
     * records.
     */
    String read(int records) {
        return app.getString(R.string.handmacine_success_read_unlock_record) + records + app.getString(R.string.handmacine_unlock_record_unit);
    }

    /**
     * Looks the room up by its GBK-encoded number and returns the first row's record bytes; get(0)
     * throws if the room has nothing stored.
     */
    byte[] stored(String room) {
        return db.getRoomRecord(StringUtil.roomNum2GBK(room)).get(0).getRoomRecord();
    }

    @Test
    public void recordPagesCountThirtyTwoEachAndCancelStopsTheReadKeepingThePagesRead() throws Exception {
        PcLink.fill();
        lock.records.add(new byte[]{0x12, 0x34, 0x56, 0x78, 0x01});
        HotelManageActivity hub = HotelJobsTest.hub(lock);
        AdapterView<?> grid = (AdapterView<?>) hub.findViewById(R.id.handmachine_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object m = grid.getAdapter().getItem(i);
            // Finds the grid item whose button id is 7, the record read, by its model rather than
            // by position.
            if (m instanceof HandmachineFucModel && ((HandmachineFucModel) m).getBtnId() == 7) {
                grid.performItemClick(null, i, 0);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView msg = (TextView) dialog.findViewById(R.id.views_unlock_msg);
        // Runs the main looper one task at a time until the dialog reports 64 records (two pages);
        // the bound of 1000 fails the test instead of looping forever.
        for (int i = 0; !msg.getText().toString().equals(read(64)); i++) { // two pages in
            assertTrue(i < 1000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        dialog.findViewById(R.id.views_unlock_cancel).performClick();
        // Cancelling still toasts the count read so far, not zero.
        assertEquals(read(64), Bench.toast());
        Bench.idle();
        assertFalse(dialog.isShowing());
        assertEquals(read(64), msg.getText().toString());
        byte[] two = stored("101");
        // Two pages at 160 bytes each: 2 × 160 = 320 bytes, with byte 5 = 0xFF right after the
        // five-byte record.
        assertEquals(2 * 160, two.length);
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, 0x01, -1}, Arrays.copyOf(two, 6));
        // The service is started so PcSoftware can ask it over the WiFi port for room 101's
        // records.
        ServiceController<?> pc = PcLink.startRequested(MivovikWifiTransService.class);
        try { // the PC gets the pages read, then empty ones
            byte[] got = PcSoftware.requestRecords(PcSoftware.WIFI_PORT, "101").data;
            assertArrayEquals(two, Arrays.copyOf(got, two.length));
            // The reply is 16 pages: the two read, then 14 × 160 = 2240 zero bytes, 2560 in all.
            assertArrayEquals(new byte[14 * 160], Arrays.copyOfRange(got, two.length, got.length));
        } finally {
            // Destroyed in finally, so the service ends even when an assertion fails.
            pc.destroy();
        }

        // The same lock read without cancelling reports 512 records and replaces the saved data
        // with 16 × 160 = 2560 bytes.
        Bench.tapGrid(hub, 7); // a new read goes to the last page
        assertEquals(read(512), Bench.toast());
        assertEquals(16 * 160, stored("101").length);
    }

    @Test
    public void inAppFormTheHandMachineTabCountsSixteenAPageOverThirtyTwoPagesAndListsThemUnstored() throws Exception {
        PcLink.fill();
        Config.APP_MODE = 0;
        lock.info[36] = 3;
        // A seven-byte record, matching the seven bytes per record the list data is sized by
        // below.
        lock.records.add(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, 0x03, 0x6F, (byte) 0xAA});
        Activity main = Bench.start(MainActivity.class);
        Bench.scanAndConnect(main, lock);
        Bench.tapGrid(main, 4);
        assertEquals(read(512), Bench.toast());
        Activity list = Bench.next();
        assertEquals(AppModeRecordActivity.class, list.getClass());
        byte[] data = list.getIntent().getByteArrayExtra("data");
        // 32 pages × 16 records × 7 bytes = 3584 bytes handed to the list screen in the intent.
        assertEquals(32 * 16 * 7, data.length);
        assertArrayEquals(lock.records.get(0), Arrays.copyOf(data, 7));
        // The app-mode read only passes the data on; nothing is saved for the room.
        assertTrue(db.getRoomRecord(StringUtil.roomNum2GBK("101")).isEmpty());
    }

    /** An "(ms:…)" code made the given minutes ago, for days and an ID. */
    static String msCode(int minutesAgo, String days, String id) {
        // MMddHHmm gives eight characters; with two day digits and an eight-character ID such as
        // sy000000 the encoded text is 18 characters long.
        String time = DateHelper.format(new Date(new Date().getTime() - minutesAgo * 60000L), "MMddHHmm");
        return "(ms:" + Base64.encodeToString((time + days + id).getBytes(), Base64.DEFAULT) + ")";
    }

    void scan(Activity hub, String text) {
        // Renders the text as a 400×400 QR image and passes it to the hub's scanner.
        HotelJobsTest.scan(hub, QRCodeUtil.createImage(text, 400, 400, null));
    }

    @Test
    public void anMsCodeCountsOnlyWithinThirtyMinutesAndForThisPhonesId() {
        // Without the camera permission the scan would not run.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String id = SysUtil.getID(app);
        String error = app.getString(R.string.error_qr_code);
        Activity hub = Bench.start(HotelManageActivity.class);
        // 31 minutes old is past the 30-minute window, so it gets the QR error toast.
        scan(hub, msCode(31, "07", id));
        assertEquals(error, Bench.toast());
        // Picks an ID that differs from this phone's, whatever the phone's ID is, so only the ID
        // check can reject it.
        scan(hub, msCode(0, "07", "sy000000".equals(id) ? "sy000001" : "sy000000"));
        assertEquals(error, Bench.toast());
        scan(hub, "(ms:" + Base64.encodeToString("hello".getBytes(), Base64.DEFAULT) + ")"); // not 18 characters: ignored
        // The wrong-length code shows no toast, so the count stays at the two errors; plain text
        // then shows one more.
        assertEquals(2, ShadowToast.shownToastCount());
        scan(hub, "hello");
        assertEquals(3, ShadowToast.shownToastCount());
        // Nothing has been accepted yet: the flag is off and a long press on the subtitle is not
        // handled.
        assertFalse(Settings.getBoolean("show_mcsc"));
        assertFalse(((HotelManageActivity) hub).getSubTitle().performLongClick());

        scan(hub, msCode(28, "07", id)); // 28 minutes ago, to the minute: under 30
        assertEquals(app.getString(R.string.about_mcsc) + "07" + app.getString(R.string.general_day), Bench.toast());
        // Accepting the code turns the flag on and sets the cache hours to 1440.
        assertTrue(Settings.getBoolean("show_mcsc"));
        assertEquals(1440, Settings.getCacheHours());
    }

    @Test
    public void aRoomGetsTheCodesItsRightSelectsUpToTheLastStoredOne() throws Exception {
        PcLink.fill();
        byte[] codes = db.getAllPcRoomCode(); // 32 codes from the PC
        // A 128-byte bitmap, one bit per code: code 31 is byte 31 / 8 = 3, bit 31 % 8 = 7 (0x80);
        // code 40 is byte 5, bit 0.
        byte[] right = new byte[128];
        right[0] = 0x01;          // code 0
        right[3] = (byte) 0x80;   // code 31, the last
        right[5] = 0x01;          // code 40: the PC sent none
        List<RoomCodeModel> sent = MivovikBLEProtocalTool.getSendRoomCodeList(codes, right);
        // Codes 0 and 31 are sent; code 40 is dropped because the PC supplied only 32 four-byte
        // codes.
        assertEquals(2, sent.size());
        assertArrayEquals(new byte[]{31, 0}, sent.get(1).cardNum);
        // The card number holds the code index 31 in its first byte, and the room code is bytes
        // 124 to 127 of the PC data.
        assertArrayEquals(Arrays.copyOfRange(codes, 31 * 4, 32 * 4), sent.get(1).roomCode);
    }

    @Test
    public void theRoomOfALockIsItsGbkNameOrOnAnOldLockItsBcdNumber() throws Exception {
        PcLink.fill();
        // Writes the GBK name into info bytes 16 to 31, where the hub reads the room name.
        System.arraycopy(PcSoftware.roomNum("贵宾楼301"), 0, lock.info, 16, 16);
        Lock old = new Lock("Room102", "00:11:22:33:44:66");
        // Cutting info to 16 bytes leaves no name field, so the room comes from the number in byte
        // 3.
        old.info = Arrays.copyOf(old.info, 16);
        old.info[3] = 0x02; // BCD 000102
        for (Lock l : new Lock[]{lock, old}) {
            l.records.add(new byte[]{1, 2, 3, 4, 5});
            Bench.tapGrid(HotelJobsTest.hub(l), 7);
        }
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Arrays.copyOf(stored("贵宾楼301"), 5));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Arrays.copyOf(stored("102"), 5));
    }

    @Test
    public void withoutPcDataTheHubRefusesTheJobsThatNeedIt() {
        HotelManageActivity hub = HotelJobsTest.hub(lock);
        // Buttons 1, 4, 7 and 8 each stop with the no-PC-data toast when PcLink.fill() has not
        // been called.
        for (int button : new int[]{1, 4, 7, 8}) {
            Bench.tapGrid(hub, button);
            assertEquals(app.getString(R.string.general_ble_nopcdata_error), Bench.toast());
        }
        // Drains every started intent; a component would mean a screen opened, while the
        // permission requests have none.
        for (Intent it; (it = shadowOf(hub).getNextStartedActivity()) != null; ) {
            assertNull(it.getComponent()); // no screen, only the permission requests
        }
        // The lock got no system ID and no user device date was written, so the refusal comes
        // before any lock or database work.
        assertNull(lock.sysId);
        assertNull(db.getUserDevDate());
    }
}
