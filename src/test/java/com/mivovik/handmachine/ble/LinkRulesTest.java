/*
 * Robolectric tests of how the Bluetooth and WiFi links treat lock replies. A frame with a wrong
 * final byte is dropped, and a frame that arrives in two notifications is joined. The status byte
 * of a command reply becomes the matching toast, and a record read over WiFi fills pages longer
 * than 127 bytes. The first two tests run against both locks and check what the link passed on by
 * reading the app's ACTION_DATA_AVAILABLE broadcasts.
 */
package com.mivovik.handmachine.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.HotelManageActivity;
import com.mivovik.handmachine.activity.LockModeActiviy;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.net.PcLink;
import com.mivovik.handmachine.service.BluetoothLeService;
import com.mivovik.handmachine.service.WifiTransService;
import com.mivovik.handmachine.utils.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the link rests on: checksums, replies in pieces, error statuses, long replies over WiFi. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    /**
     * A reply frame for command 0x09 with a 40-byte zero body; its final byte is the one the link
     * checks and strips.
     */
    private static final byte[] INFO = Lock.frame(0x09, new byte[40]);

    @Before
    public void setUp() {
        Bench.reset();
    }

    /** A lock of each module. */
    private static Lock[] locks() {
        // Connecting the second lock sets Config.BLE_MOUDLE to 1, as LockJobsTest checks, so the
        // loops test both module paths.
        return new Lock[]{new Lock("Room101", "00:11:22:33:44:55"), new Lock("SyRoom102", "00:11:22:33:44:66")};
    }

    /** The frames the link has handed to the screens, checksum removed. */
    private static List<byte[]> delivered() {
        List<byte[]> out = new ArrayList<byte[]>();
        // Robolectric keeps every broadcast sent, so the list grows over a test and callers
        // compare sizes taken before and after.
        for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(it.getAction())) {
                out.add(it.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
        return out;
    }

    @Test
    public void aReplyWithABadChecksumIsRefused() {
        Activity hub = Bench.start(HotelManageActivity.class);
        for (Lock lock : locks()) {
            Bench.scanAndConnect(hub, lock);
            // Counted before sending, so delivered().get(before) is the first frame from this
            // lock.
            int before = delivered().size();
            byte[] bad = INFO.clone();
            // Raising only the last byte leaves the length and body as they were, so the refusal
            // can come only from the checksum.
            bad[bad.length - 1]++;
            lock.send(bad);
            Bench.idle();
            assertEquals(lock.name, before, delivered().size());
            // A good frame sent right after shows that the link still works after refusing one.
            lock.send(INFO);
            Bench.idle();
            assertArrayEquals(lock.name, Arrays.copyOf(INFO, INFO.length - 1), delivered().get(before));
        }
    }

    @Test
    public void aReplySplitAcrossTwoNotificationsIsPutTogether() {
        Activity hub = Bench.start(HotelManageActivity.class);
        for (Lock lock : locks()) {
            Bench.scanAndConnect(hub, lock);
            int before = delivered().size();
            // Read after connecting, since the connect sets the module; in module 0 the frame goes
            // out through Lock.toNibbles, so its wire form differs from INFO.
            byte[] wire = Config.BLE_MOUDLE == 0 ? Lock.toNibbles(INFO) : INFO;
            // Eleven bytes is short of a whole frame in either form, so nothing may be delivered
            // until the rest comes.
            lock.notify(Arrays.copyOf(wire, 11));
            Bench.idle();
            assertEquals(lock.name, before, delivered().size());
            lock.notify(Arrays.copyOfRange(wire, 11, wire.length));
            Bench.idle();
            assertArrayEquals(lock.name, Arrays.copyOf(INFO, INFO.length - 1), delivered().get(before));
        }
    }

    @Test
    public void anErrorStatusReachesTheScreenAsAnError() {
        Lock lock = new Lock("Room101", "00:11:22:33:44:55");
        Bench.scanAndConnect(Bench.start(HotelManageActivity.class), lock);
        Activity mode = Bench.start(LockModeActiviy.class);
        // Each pair is a status byte and the string its toast must show; status 0 falls to the
        // unknown-error string.
        int[][] errors = {{3, R.string.ble_error_state}, {4, R.string.ble_error_invalid_cmd},
                {5, R.string.ble_error_30second}, {6, R.string.ble_error_password}, {0, R.string.general_ble_unknow_error}};
        for (int[] e : errors) {
            // Each round presses download again, so a fresh command is waiting when the status
            // reply arrives.
            Bench.click(mode, R.id.btn_download);
            lock.send(Lock.frame(0x04, new byte[]{(byte) e[0]})); // in place of the lock's own answer
            Bench.idle();
            assertEquals(mode.getString(e[1]), Bench.toast());
        }
    }

    @Test
    public void recordPagesOfMoreThan127BytesComeThroughTheWifiModule() throws Exception {
        // Set before the service is bound and the hub starts, so the hub's commands go through
        // WifiTransService.
        Config.TRANSFER_METHOD = 1;
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        PcLink.fill(); // the hub reads records only with PC data
        Lock lock = new Lock("Room101", "00:11:22:33:44:55");
        // Forty 5-byte records whose last byte counts 0 to 39, so the last record sits at offset
        // 39 * 5 = 195.
        for (int i = 0; i < 40; i++) {
            lock.records.add(new byte[]{1, 2, 3, 4, (byte) i});
        }
        // lock.listen gives the port the lock opened; binding the service makes it connect there
        // at 127.0.0.1.
        WifiTransService module = Bench.bindWifi(lock.listen());
        try {
            Bench.await(module::isConnected);
            Activity hub = Bench.start(HotelManageActivity.class);
            Bench.tapGrid(hub, 7); // cmd 9, then pages 0x80..0x8F of 160 bytes
            // Over WiFi the answers come from threads, so the test waits up to 5 s for the closing
            // toast containing 512.
            Bench.await(() -> Bench.toast() != null && Bench.toast().contains("512"));
            byte[] kept = db.getRoomRecord(StringUtil.byte2hex(StringUtil.roomNum2GBK_B("101"))).get(0).getRoomRecord();
            // 16 pages, 0x80 to 0x8F, of 160 bytes each make 2560 bytes kept for room 101.
            assertEquals(16 * 160, kept.length);
            // Bytes 195 to 200 hold the fortieth record 1, 2, 3, 4, 39 and then a 0xFF byte just
            // after the last record.
            assertArrayEquals(new byte[]{1, 2, 3, 4, 39, -1}, Arrays.copyOfRange(kept, 39 * 5, 40 * 5 + 1));
            assertTrue(module.isConnected());
        } finally {
            // Runs even when an assertion fails, so the lock's listener does not outlive the test.
            lock.close();
        }
    }
}
