/*
 * End-to-end tests of the PC link. A PcSoftware client connects to the server service that the app
 * itself requested, over the USB port or over WiFi after a QR scan and an announcement, and
 * uploads the hotel. The tests then check the transfer screen, the DB and the PC-data header on
 * the main screen and on the hub. transferScreen waits for PCRiciever to start PcTransportActivity
 * and builds that screen by hand over the one showing. stopService puts APP_MODE back and destroys
 * whatever service the test started. The last test reads records from a lock through the hub,
 * serves them to a PC request and checks that they are cleared afterwards.
 */
package com.mivovik.handmachine.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.DownPuliceDataActivity;
import com.mivovik.handmachine.activity.HotelManageActivity;
import com.mivovik.handmachine.activity.MainActivity;
import com.mivovik.handmachine.activity.MipcaActivityCapture;
import com.mivovik.handmachine.activity.PcTransportActivity;
import com.mivovik.handmachine.activity.ShowLiftTableActivity;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.devices.PcSoftware;
import com.mivovik.handmachine.devices.QrCamera;
import com.mivovik.handmachine.reciever.PCRiciever;
import com.mivovik.handmachine.service.MivovikUsbService;
import com.mivovik.handmachine.service.MivovikWifiTransService;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.StringUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The PC link's jobs: the PC stand-in against the servers the app starts. */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test, so that stopService can destroy it. It stays null if a test fails before
     * starting one.
     */
    private ServiceController<?> service;

    @After
    public void stopService() {
        // APP_MODE is static and the USB test sets it to 0, so it is put back to 1 before the next
        // test runs.
        Config.APP_MODE = 1;
        if (service != null) {
            service.destroy();
        }
    }

    /** Waits for PCRiciever to open the transfer screen, covers the given screen with it. */
    private Activity transferScreen(ActivityController<?> under) throws Exception {
        // opened only peeks at the start intent. getNextStartedActivity then takes that intent, so
        // it is not seen again by a later check.
        PcLink.await(() -> PcLink.opened(PcTransportActivity.class));
        // The covered screen is paused and stopped first, as Android would do when another
        // activity comes in front of it.
        under.pause().stop();
        Activity transfer = Robolectric.buildActivity(PcTransportActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Phone.layout(transfer);
        return transfer;
    }

    /** The header line that starts with the text of "of", or says "none". */
    private String header(Activity screen, int of, int none) {
        // Returns the first text that starts with the "of" string or equals the "none" string, and
        // null if no text matches.
        for (String text : Phone.texts(screen)) {
            if (text.startsWith(app.getString(of)) || text.equals(app.getString(none))) {
                return text;
            }
        }
        return null;
    }

    private String pcHeader(Activity screen) {
        return header(screen, R.string.handmacine_pcdata_time, R.string.handmacine_pc_nodata);
    }

    @Test
    public void usbUploadStoresTheHotelAndTheScreensShowIt() throws Exception {
        Config.APP_MODE = 0;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's setup must have asked for the USB service, otherwise startRequested
        // throws.
        service = PcLink.startRequested(MivovikUsbService.class);
        assertEquals(app.getString(R.string.handmacine_pc_nodata), pcHeader(main.get()));

        // The client connects first. The transfer screen is only awaited afterwards, with
        // "nothing" shown before any frame arrives.
        PcSoftware pc = new PcSoftware(PcSoftware.USB_PORT);
        Activity transfer = transferScreen(main);
        assertTrue(Phone.texts(transfer).contains(app.getString(R.string.pc_transport_nothing)));
        pc.upload(PcSoftware.hotel());
        PcLink.await(() -> Phone.texts(transfer).contains(app.getString(R.string.pc_transport_openright)));
        assertTrue(Phone.texts(transfer).contains("->->->->->"));
        pc.close();
        // Closing the link finishes the transfer screen. Destroying it stops the indicator
        // animation, so the indicator text is unchanged after 200 ms of looper time.
        PcLink.await(transfer::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(transfer); // closed mid-transfer: the animation stops
        String frame = Phone.text(transfer, R.id.transport_indicator_p2d);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(frame, Phone.text(transfer, R.id.transport_indicator_p2d));

        // Restarting makes the main screen read the DB again. V16 is the version shown after an
        // upload that includes rooms, and the cache countdown is set 48 hours ahead.
        main.restart().resume();
        String date = new DBHelper(app).getUserPcDate();
        String header = pcHeader(main.get());
        assertEquals(app.getString(R.string.handmacine_pcdata_time) + date + " (V16)", header);
        PcLinkRulesTest.assertNow(date, 0);
        PcLinkRulesTest.assertNow(Settings.getString("cache_overtime_timestamp"), 48);

        // the hub and its hotel screens find the rooms and lifts
        Config.APP_MODE = 1;
        ActivityController<HotelManageActivity> hub = Robolectric.buildActivity(HotelManageActivity.class).setup();
        assertEquals(header, pcHeader(hub.get()));
        GridView grid = (GridView) hub.get().findViewById(R.id.handmachine_gridview);
        // Position numColumns is the first cell of the second row, below the header row.
        grid.performItemClick(null, grid.getNumColumns(), 0); // the first button, under the header row
        Activity rooms = Phone.next(hub.get());
        assertEquals(DownPuliceDataActivity.class, rooms.getClass());
        List<String> texts = Phone.texts(rooms);
        // The five room names of the uploaded hotel, including the GBK-coded one.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("8101", "8102", "8201", "8202", "贵宾楼301")));
        Activity lifts = Robolectric.buildActivity(ShowLiftTableActivity.class).setup().get();
        Phone.layout(lifts);
        assertTrue(Phone.texts(lifts).containsAll(Arrays.asList(app.getString(R.string.views_lift, "1"), app.getString(R.string.views_lift, "2"))));
    }

    @Test
    public void wifiUploadAfterTheQrCodeAndTheAnnouncement() throws Exception {
        // A loopback WiFi address and the camera permission let the QR scan and the announcement
        // run inside the test.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<HotelManageActivity> hub = Robolectric.buildActivity(HotelManageActivity.class).setup();
        service = PcLink.startRequested(MivovikWifiTransService.class);
        // The PC side waits for the phone's announcement on 5120, the same port as the last field
        // of the QR text below.
        FutureTask<PcSoftware> pc = PcSoftware.answerAnnouncement("5120");

        // Connect PC: the phone scans the code the PC software shows
        GridView grid = (GridView) hub.get().findViewById(R.id.handmachine_gridview);
        // numColumns + 4 is the fifth cell under the header row.
        grid.performItemClick(null, grid.getNumColumns() + 4, 0); // the fifth button
        // The scan is started for a result. The capture screen is built from that intent, finishes
        // once it sees the code, and its result is handed back to the hub by hand.
        ShadowActivity.IntentForResult scan = shadowOf(hub.get()).getNextStartedActivityForResult();
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
        QrCamera.show(capture, "(wifi:Hotel-Staff&k8f3Qz21&wpa&127.0.0.1&5120)");
        assertTrue(capture.isFinishing());
        shadowOf(hub.get()).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        // the phone announces itself, the PC connects and uploads
        PcSoftware link = pc.get(10, TimeUnit.SECONDS);
        Activity transfer = transferScreen(hub);
        link.upload(PcSoftware.hotel());
        link.close();
        PcLink.await(transfer::isFinishing);
        hub.restart().resume();
        DBHelper db = new DBHelper(app);
        assertEquals(app.getString(R.string.handmacine_pcdata_time) + db.getUserPcDate() + " (V16)", pcHeader(hub.get()));
        PcLinkRulesTest.assertNow(db.getUserPcDate(), 0);
        // Five room rights, one for each room name the upload carries.
        assertEquals(5, db.getAllPcRoomRight().size());
    }

    /** Also a hotel job: the hub reads the records from the lock, page by page. */
    @Test
    public void recordsReadFromALockThroughTheHubGoBackToThePcAndAreCleared() throws Exception {
        Bench.reset();
        PcLink.fill();
        Lock lock = new Lock("Room8101", "00:11:22:33:44:81");
        // Bytes 16 to 31 of the lock's info hold the room number, which ties this lock to room
        // 8101.
        System.arraycopy(PcSoftware.roomNum("8101"), 0, lock.info, 16, 16); // the lock of room 8101
        for (int i = 0; i < 40; i++) {
            // The last byte differs for each record, so a record that ends up in the wrong slot
            // shows in the comparison.
            lock.records.add(new byte[]{(byte) i, 0x21, 0x43, 0x65, (byte) (i * 7 + 1)});
        }
        HotelManageActivity hub = Bench.start(HotelManageActivity.class);
        Bench.scanAndConnect(hub, lock);
        Bench.tapGrid(hub, 7);
        // Besides the success toast, the progress dialog must be closed once reading ends.
        assertEquals(app.getString(R.string.handmacine_success_read_unlock_record) + 512 + app.getString(R.string.handmacine_unlock_record_unit), Bench.toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The expected data is 16 pages: the 40 records at a 5-byte stride, then 0xFF in all the
        // unused bytes.
        byte[] records = new byte[16 * PcSoftware.PAGE]; // the 40 records, then the empty ones as the lock sends them
        Arrays.fill(records, (byte) 0xFF);
        for (int i = 0; i < 40; i++) {
            System.arraycopy(lock.records.get(i), 0, records, 5 * i, 5);
        }
        DBHelper db = new DBHelper(app);
        // Reading the records stamps the device date, which the PC request later gets back as date
        // bytes.
        String read = db.getUserDevDate();
        PcLinkRulesTest.assertNow(read, 0);

        // The records go back over the WiFi server. The session must close before the clearing is
        // checked.
        service = PcLink.startRequested(MivovikWifiTransService.class);
        int[] closed = PcLink.count(PCRiciever.PC_ONCLOSED_ACTION);
        PcSoftware.Records got = PcSoftware.requestRecords(PcSoftware.WIFI_PORT, "8101");
        assertArrayEquals(records, got.data);
        assertArrayEquals(PcSoftware.roomNum("8101"), got.roomNum);
        assertArrayEquals(DateHelper.getDateBytes(read), got.date);
        PcLink.await(() -> closed[0] == 1);
        // Once the PC has the records, the room's stored records and the device date are both
        // cleared.
        assertTrue(db.getRoomRecord(StringUtil.roomNum2GBK("8101")).isEmpty());
        assertNull(db.getUserDevDate());
    }
}
