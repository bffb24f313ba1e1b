/*
 * Robolectric tests that drive each lock job from its own screen through Bench. After each
 * exchange they check the Lock object's fields and what the app keeps in Settings or DBHelper.
 * Every test starts from Bench.reset and builds its screens on Bench's back stack. Most tests
 * connect through a scan screen, then press a button and idle the main looper so the reply is
 * handled before the asserts. The WiFi test binds WifiTransService to the lock's listening port
 * and awaits, since those replies come from threads. The last test presses each screen's button
 * with no device connected.
 */
package com.mivovik.handmachine.ble;

import static com.mivovik.handmachine.Phone.text;
import static com.mivovik.handmachine.Phone.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.Time;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AdditionalFeatureActivity;
import com.mivovik.handmachine.activity.AppModeActivity;
import com.mivovik.handmachine.activity.AppModeRecordActivity;
import com.mivovik.handmachine.activity.BleScanActivity;
import com.mivovik.handmachine.activity.EkeyActivity;
import com.mivovik.handmachine.activity.HotelManageActivity;
import com.mivovik.handmachine.activity.LockModeActiviy;
import com.mivovik.handmachine.activity.ModifyDevNameActivity;
import com.mivovik.handmachine.activity.SettingActivity;
import com.mivovik.handmachine.activity.ShowLockBaseInfoActivity;
import com.mivovik.handmachine.activity.UnlockActivity;
import com.mivovik.handmachine.activity.UnlockScanActivity;
import com.mivovik.handmachine.activity.WifiSettingActivity;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.model.BleDevExModel;
import com.mivovik.handmachine.service.WifiTransService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The lock jobs, each from its screen with the lock stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    /**
     * JUnit builds a new test instance for each test, so this lock's fields start fresh every
     * time.
     */
    private final Lock lock = new Lock("Room101", "00:11:22:33:44:55");

    @Before
    public void setUp() {
        Bench.reset();
    }



    @Test
    public void scanListsTheLocksAndTappingOneConnectsIt() {
        // A second lock, so that the scan lists two rows and the tap has to pick the right one.
        Lock sy = new Lock("SyRoom102", "00:11:22:33:44:66");
        Activity hub = Bench.start(HotelManageActivity.class);
        ((HotelManageActivity) hub).getSubTitle().performClick();
        Activity scan = Bench.next();
        assertEquals(BleScanActivity.class, scan.getClass());
        Bench.connect(scan, lock, sy);
        // The advertised name shows on the scan screen.
        assertTrue(Phone.texts(scan).contains("Room101"));
        assertEquals(scan.getString(R.string.scanble_connect_success), Bench.toast());
        // A successful connect finishes the scan screen; Bench.idle destroys it and resumes the
        // hub.
        assertTrue(scan.isDestroyed());
        assertTrue(lock.isConnected());
        // The first lock uses module 0; connecting the second below switches Config.BLE_MOUDLE to
        // 1.
        assertEquals(0, Config.BLE_MOUDLE);
        Bench.tapGrid(hub, 6); // device info: cmd 9 goes out, the answer opens the info screen
        assertEquals(ShowLockBaseInfoActivity.class, Bench.next().getClass());
        // Finishing and idling pops the info screen, so the hub is on top again for the next scan.
        Bench.top().finish();
        Bench.idle();

        Bench.scanAndConnect(hub, sy);
        assertTrue(sy.isConnected());
        // Connecting the second lock drops the first, so only one link is held at a time.
        assertFalse(lock.isConnected());
        assertEquals(1, Config.BLE_MOUDLE);
        Bench.tapGrid(hub, 6);
        assertEquals(ShowLockBaseInfoActivity.class, Bench.next().getClass());
    }

    @Test
    public void renameFromTheHubPopupAdvertisesTheNewName() throws Exception {
        Activity hub = Bench.start(HotelManageActivity.class);
        Bench.scanAndConnect(hub, lock);
        hub.findViewById(R.id.cv_carview).performClick();
        // The device card opens a popup window, and its rename entry is reached through the
        // shadow's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bleChangeName).performClick();
        Activity rename = Bench.next();
        assertEquals(ModifyDevNameActivity.class, rename.getClass());
        type(rename, R.id.bledevname, "Suite7");
        Bench.click(rename, R.id.ModifyBtn);
        // The new name reaches the lock, which then advertises it and drops the link.
        assertEquals("Suite7", lock.name);
        assertFalse(lock.isConnected());
        assertTrue(rename.isDestroyed());
        // Idling 1.5 s lets the delayed work run that opens the scan screen again.
        Bench.idle(1500);
        Activity scan = Bench.next();
        assertEquals(BleScanActivity.class, scan.getClass());
        Bench.connect(scan, lock);
        // The scan now lists the lock under its new name.
        assertTrue(Phone.texts(scan).contains("Suite7"));
        assertTrue(lock.isConnected());
    }

    @Test
    public void lockModeReachesTheLockAndIsKept() {
        Activity hub = Bench.start(HotelManageActivity.class);
        Bench.scanAndConnect(hub, lock);
        Activity mode = Bench.start(LockModeActiviy.class);
        ((RadioGroup) mode.findViewById(R.id.group_feature)).check(R.id.radio_feature1);
        ((CheckBox) mode.findViewById(R.id.sound)).setChecked(false);
        ((SeekBar) mode.findViewById(R.id.falseopen_duration)).setProgress(30);
        // radio_feature1 with sound off and a 30 s open time are set just above and reach the lock
        // as mode 0x12, sound 0 and openTime 30.
        Bench.click(mode, R.id.btn_download);
        assertEquals(0x12, lock.mode);
        assertEquals(0, lock.sound);
        assertEquals(30, lock.openTime);
        // The progress dialog shown while waiting has closed once the reply came.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Each default passed is the opposite of the value expected, so every assert fails if
        // nothing was written.
        assertTrue(Settings.getBoolean("lockmode_lock", false));
        assertFalse(Settings.getBoolean("lockmode_sound", true));
        assertEquals(30, Settings.getInt("lockmode_duration", 15));
    }

    @Test
    public void ekeyPasswordAndTimeReachTheLock() {
        Activity hub = Bench.start(HotelManageActivity.class);
        Bench.scanAndConnect(hub, lock);
        Activity ekey = Bench.start(EkeyActivity.class);
        type(ekey, R.id.e_password, "4321");
        ((SeekBar) ekey.findViewById(R.id.sb_e_long_time)).setProgress(64); // step 65: 6 hours
        Bench.click(ekey, R.id.btn_download);
        // The password digits go two to a byte with 0xFF filling the unused bytes: 4321 becomes 43
        // 21 FF FF.
        assertArrayEquals(new byte[]{0x43, 0x21, (byte) 0xFF, (byte) 0xFF}, lock.ekey);
        // 6 hours times 60 gives 360 minutes.
        assertEquals(360, lock.ekeyMinutes);
        assertEquals(ekey.getString(R.string.general_operate_success), Bench.toast());
    }

    @Test
    public void remotePairingAndWifiSettingsReachTheLock() {
        Activity hub = Bench.start(HotelManageActivity.class);
        Bench.scanAndConnect(hub, lock);
        Activity more = Bench.start(AdditionalFeatureActivity.class);
        // Remote pairing is a single command: the lock marks itself paired and the screen shows
        // the success toast.
        Bench.click(more, R.id.btn_remote_pair);
        assertTrue(lock.paired);
        assertEquals(more.getString(R.string.general_operate_success), Bench.toast());

        Bench.click(more, R.id.btn_wifisetting);
        // The WiFi button only opens WifiSettingActivity; nothing goes to the lock until its
        // download.
        Activity wifi = Bench.next();
        assertEquals(WifiSettingActivity.class, wifi.getClass());
        type(wifi, R.id.wifi_ssid, "Hotel");
        type(wifi, R.id.wifi_password, "secret");
        type(wifi, R.id.wifi_domain, "lock.example");
        ((RadioGroup) wifi.findViewById(R.id.group_workway)).check(R.id.radio_feature2);
        // radio_feature2, checked above, gives work mode 2 on the lock and in Settings.
        Bench.click(wifi, R.id.btn_download);
        // The lock gets SSID, password, port and domain in that order; 8080 was never typed, so it
        // comes from the screen itself.
        assertEquals(Arrays.asList("Hotel", "secret", "8080", "lock.example"), Arrays.asList(lock.wifi));
        assertEquals(2, lock.wifiMode);
        assertEquals("lock.example", Settings.getString("wifi_domain"));
        assertEquals(2, Settings.getInt("wifi_workmode", 1));
    }

    @Test
    public void appModeSyncsTheClockShowsTheInfoAndListsTheRecords() {
        Config.APP_MODE = 2;
        // The card record below carries this card number, so its row can show the name kept here.
        new DBHelper(RuntimeEnvironment.getApplication()).addCard("A1B2C3D4", "Alice");
        lock.info[36] = 3;
        // A card at 3-15 10:43, then a password 123456 at 12-1 8:5.
        lock.records.add(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, 0x03, 0x6F, (byte) 0xAA});
        lock.records.add(new byte[]{0x12, 0x34, 0x56, 0, 0x1C, (byte) 0xA1, 0x08});
        Activity app = Bench.start(AppModeActivity.class);
        // scanAndConnect clicks the subtitle of any BaseActivity, so the app-mode screen opens the
        // scan just as the hub does.
        Bench.scanAndConnect(app, lock);

        Bench.click(app, R.id.btn_synctime);
        // Clock sync also writes this system id to the lock.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, lock.sysId);
        Time now = new Time();
        now.setToNow();
        // Bench.reset set the Robolectric clock from the real one, so the lock's clock must be
        // within 2 s of now.
        assertTrue(Math.abs(lock.time() - now.toMillis(false)) < 2000);

        Bench.click(app, R.id.btn_devinfo);
        Activity info = Bench.next();
        assertEquals("101", text(info, R.id.roomName));
        assertEquals(info.getString(R.string.text_app_mode1), text(info, R.id.wordmode));
        assertEquals("F01.02", text(info, R.id.versionNum));
        // Only date and hour are compared, so a minute change between sync and reading does not
        // matter.
        assertTrue(text(info, R.id.lock_time).startsWith(now.format("%Y-%m-%d %H:")));
        // Closing the info screen puts AppModeActivity back on top for the next button.
        info.finish();
        Bench.idle();

        Bench.click(app, R.id.btn_read_record);
        Activity list = Bench.next();
        assertEquals(AppModeRecordActivity.class, list.getClass());
        // The records are read on a thread, so await polls until both rows are in the adapter.
        Bench.await(() -> ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount() == 2);
        // Laying out again makes the list create its row views, so texts can read them.
        Phone.layout(list);
        String rows = Phone.texts(list).toString();
        assertTrue(rows, rows.contains("Alice") && rows.contains("3-15 10:43") && rows.contains("123456")
                && rows.contains("12-1 8:5"));
    }

    @Test
    public void anOldLockShowsItsSixteenByteInfo() {
        // Cutting the info to 16 bytes makes the lock answer as an older lock does.
        lock.info = Arrays.copyOf(lock.info, 16);
        Activity app = Bench.start(AppModeActivity.class);
        Bench.scanAndConnect(app, lock);
        Bench.click(app, R.id.btn_devinfo);
        Activity info = Bench.next();
        assertEquals("101", text(info, R.id.roomName));
        assertEquals(info.getString(R.string.showbaseinfo_devtype_1), text(info, R.id.devType));
        // The v16Area view is not shown for a 16-byte answer.
        assertFalse(info.findViewById(R.id.v16Area).isShown());
    }

    @Test
    public void unlockKeepsTheKeyUsesItNextTimeAndShowsAWrongKey() {
        // The lock accepts only this key for unlocking.
        lock.key = "135790";
        Settings.putBoolean("show_mcsc", true);
        Activity hub = Bench.start(HotelManageActivity.class);
        ((HotelManageActivity) hub).getSubTitle().performLongClick();
        Activity scan = Bench.next();
        assertEquals(UnlockScanActivity.class, scan.getClass());
        // One second lets the scan start before the lock advertises.
        Bench.idle(1000);
        lock.advertise();
        Bench.idle();
        ListView rows = (ListView) scan.findViewById(R.id.scanble_listview);
        // Taps the only row, at position 0.
        rows.performItemClick(null, 0, 0);
        Bench.idle();
        Activity unlock = Bench.next(); // no key kept for this lock yet
        assertEquals(UnlockActivity.class, unlock.getClass());
        type(unlock, R.id.password, "135790");
        Bench.click(unlock, R.id.btn_download);
        assertEquals(1, lock.unlocks);
        assertTrue(unlock.isDestroyed());
        // The accepted key is stored against the lock's address.
        assertEquals("135790", new DBHelper(hub).getLockKey(lock.address));

        assertTrue(((BleDevExModel) rows.getAdapter().getItem(0)).isConnected());
        // The row stays connected, and a second tap uses the stored key with no password screen,
        // so the lock unlocks again.
        rows.performItemClick(null, 0, 0);
        Bench.idle();
        assertEquals(2, lock.unlocks);

        // Changing the lock's key makes the stored one wrong: the count stays at 2, a
        // password-error toast shows and the password screen opens again.
        lock.key = "246800";
        rows.performItemClick(null, 0, 0);
        Bench.idle();
        assertEquals(2, lock.unlocks);
        assertEquals(scan.getString(R.string.ble_error_password), Bench.toast());
        assertEquals(UnlockActivity.class, Bench.next().getClass());
    }

    @Test
    public void lockModeGoesThroughTheWifiModuleWhenSetSo() throws Exception {
        Activity setting = Bench.start(SettingActivity.class);
        ((RadioGroup) setting.findViewById(R.id.group_transfer)).check(R.id.radio_feature2);
        // Calling onCreate again sets Config.TRANSFER_METHOD from the radio choice just saved.
        RuntimeEnvironment.getApplication().onCreate(); // the choice holds from the next start
        assertEquals(1, Config.TRANSFER_METHOD);
        WifiTransService module = Bench.bindWifi(lock.listen());
        try {
            // Waits until the service's connection to the lock is up before the screen starts.
            Bench.await(module::isConnected);
            Activity mode = Bench.start(LockModeActiviy.class);
            ((SeekBar) mode.findViewById(R.id.falseopen_duration)).setProgress(20);
            Bench.click(mode, R.id.btn_download);
            // The reply comes from a thread, so the test waits for the progress dialog to close
            // before reading the lock.
            Bench.await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // No feature radio is checked here, unlike the BLE lock-mode test, and the mode
            // arrives as 0x11.
            assertEquals(0x11, lock.mode);
            assertEquals(20, lock.openTime);
        } finally {
            lock.close();
        }
    }

    @Test
    public void withNoDeviceEachScreenSaysSoAndOpensTheScan() {
        // Each pair is a screen and its button that needs a lock; the extras give the name and
        // address the way a scan passes them, though nothing is connected.
        Object[][] buttons = {{LockModeActiviy.class, R.id.btn_download}, {EkeyActivity.class, R.id.btn_download},
                {AdditionalFeatureActivity.class, R.id.btn_remote_pair}, {WifiSettingActivity.class, R.id.btn_download},
                {AppModeActivity.class, R.id.btn_synctime}, {AppModeActivity.class, R.id.btn_devinfo},
                {AppModeActivity.class, R.id.btn_read_record}, {UnlockActivity.class, R.id.btn_download}};
        for (Object[] b : buttons) {
            Activity screen = Bench.start(new Intent(RuntimeEnvironment.getApplication(), (Class<?>) b[0])
                    .putExtra("lockName", lock.name).putExtra("lockMac", lock.address));
            // Each press shows the not-discovered toast and starts BleScanActivity; Bench.next
            // pushes that screen, so the stack grows by two screens each round.
            Bench.click(screen, (Integer) b[1]);
            assertEquals(screen.getString(R.string.ble_not_discovered_warning), Bench.toast());
            assertEquals(BleScanActivity.class, Bench.next().getClass());
        }
    }
}
