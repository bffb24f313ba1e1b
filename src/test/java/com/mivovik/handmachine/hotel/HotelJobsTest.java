/*
 * Runs the hotel jobs under Robolectric against the BLE bench and a Lock object that records what
 * it is sent. Before each test, PcLink.fill loads the hotel's PC data. Most tests connect through
 * hub(), tap grid tiles by position and compare the Lock's recorded fields with the database or
 * Settings; others start MainActivity or a screen directly. The helpers deliver a capture screen's
 * result by hand, read room names from a list's adapter, check the lock's clock against the
 * phone's, and read a room's stored base info straight from SQLite.
 */
package com.mivovik.handmachine.hotel;

import static com.mivovik.handmachine.Phone.text;
import static com.mivovik.handmachine.Phone.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AccessSettingActivity;
import com.mivovik.handmachine.activity.AdditionalFeatureActivity;
import com.mivovik.handmachine.activity.AddMcScSectionSection;
import com.mivovik.handmachine.activity.AppModeActivity;
import com.mivovik.handmachine.activity.CplActivity;
import com.mivovik.handmachine.activity.DevParamTestActivity;
import com.mivovik.handmachine.activity.DoorLockManageActivity;
import com.mivovik.handmachine.activity.DownPuliceDataActivity;
import com.mivovik.handmachine.activity.HotelEkeyActivity;
import com.mivovik.handmachine.activity.HotelManageActivity;
import com.mivovik.handmachine.activity.LiftSettingActivity;
import com.mivovik.handmachine.activity.LockModeActiviy;
import com.mivovik.handmachine.activity.MainActivity;
import com.mivovik.handmachine.activity.McScSectionActivity;
import com.mivovik.handmachine.activity.MipcaActivityCapture;
import com.mivovik.handmachine.activity.ModifyMcScActivity;
import com.mivovik.handmachine.activity.QrInputActivity;
import com.mivovik.handmachine.activity.ShowLockBaseInfoActivity;
import com.mivovik.handmachine.activity.UnlockScanActivity;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.devices.QrCamera;
import com.mivovik.handmachine.model.RoomModel;
import com.mivovik.handmachine.net.PcLink;
import com.mivovik.handmachine.service.MivovikUsbService;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.SysUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The hotel jobs, each from its screen, with the hotel filled by the PC link and the lock stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class HotelJobsTest {
    /**
     * Its last two bytes, 0x35 0x46, recur as the first bytes of the hotel e-key and after MC and
     * SC in the PC data.
     */
    static final byte[] SYSTEM_ID = {0x01, 0x02, 0x35, 0x46}; // the PC's system data
    final Application app = RuntimeEnvironment.getApplication();
    final DBHelper db = new DBHelper(app);
    /**
     * A new Lock for each test, named Room101, whose fields record what the screens send.
     */
    final Lock lock = new Lock("Room101", "00:11:22:33:44:55");

    @Before
    public void setUp() throws Exception {
        // The bench is reset, then PcLink.fill loads the PC data from which the room list, the
        // codes and the header date come.
        Bench.reset();
        PcLink.fill();
    }



    /**
     * Starts the hub and connects it to the lock through the bench, so the grid jobs have a lock
     * to send to.
     */
    static HotelManageActivity hub(Lock lock) {
        HotelManageActivity hub = Bench.start(HotelManageActivity.class);
        Bench.scanAndConnect(hub, lock);
        return hub;
    }

    /** The user taps the hub's scan button and holds the camera over this code; the hub gets the result. */
    static void scan(Activity hub, Bitmap code) {
        // Tile 5 opens MipcaActivityCapture, as the grid test also checks.
        Bench.tapGrid(hub, 5);
        Activity capture = Bench.next();
        QrCamera.show(capture, code);
        // The capture screen's result is handed to the hub with receiveResult, then the bench is
        // idled so the hub acts on it.
        shadowOf(hub).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Bench.idle();
    }

    static List<String> names(ListView rooms) {
        List<String> names = new ArrayList<>();
        // Reads from the adapter, so every room counts whether or not its row is laid out.
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            names.add(((RoomModel) rooms.getAdapter().getItem(i)).getRoomName());
        }
        return names;
    }

    /** The lock's clock is the phone's. */
    static void assertSynced(Lock lock) {
        Time now = new Time();
        now.setToNow();
        // The two clocks may differ by less than two seconds of the phone's local time.
        assertTrue(Math.abs(lock.time() - now.toMillis(false)) < 2000);
    }

    /** What the lock's base info is stored as, for the room named. */
    byte[] storedBase(String room) {
        // Rooms are keyed by their GBK form from roomNum2GBK, and null means there is no row for
        // that room. The cursor is closed even when reading throws.
        Cursor c = db.getReadableDatabase("mivovik_handmachine").rawQuery(
                "SELECT base_info FROM dev_room_base WHERE room_num = ?", new String[]{StringUtil.roomNum2GBK(room)});
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void hubHeaderShowsDeviceDatesAndPhoneItsGridOpensTheScreensTheMenuAndRotateWork() {
        HotelManageActivity hub = Bench.start(HotelManageActivity.class);
        List<String> texts = Phone.texts(hub);
        // Before any lock connects, the header shows the no-data text, the PC data date tagged
        // (V16), the Wi-Fi IP and the phone ID.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(app.getString(R.string.handmacine_dev_nodata),
                app.getString(R.string.handmacine_pcdata_time) + db.getUserPcDate() + " (V16)",
                "IP: " + SysUtil.getWifiIp(app), "ID: " + SysUtil.getID(app))));
        Bench.scanAndConnect(hub, lock);
        assertTrue(Phone.texts(hub).contains("Device: Room101"));

        // Each tile position is paired with the screen it opens; each screen is finished and the
        // bench idled so the next tap starts from the hub.
        Object[][] opens = {{1, DownPuliceDataActivity.class}, {2, LiftSettingActivity.class},
                {3, AccessSettingActivity.class}, {5, MipcaActivityCapture.class}, {8, HotelEkeyActivity.class}};
        for (Object[] o : opens) {
            Bench.tapGrid(hub, (Integer) o[0]);
            assertEquals(o[1], Bench.next().getClass());
            Bench.top().finish();
            Bench.idle();
        }

        // records read, then back from the lock's info: the header has the device data's date
        Bench.tapGrid(hub, 7);
        // Tile 6 opens the lock's info screen, and finishing it brings the hub back with the
        // device data date in its header.
        Bench.tapGrid(hub, 6);
        Bench.next().finish();
        Bench.idle();
        assertTrue(Phone.texts(hub).contains(app.getString(R.string.handmacine_devdata_time) + db.getUserDevDate()));

        // the rename menu opens in the screen's window
        hub.findViewById(R.id.cv_carview).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // A set window token shows that the popup is attached to the activity's window; Cancel
        // then closes it before the rotate button is tapped.
        assertNotNull(((WindowManager.LayoutParams) menu.getContentView().getRootView().getLayoutParams()).token);
        menu.getContentView().findViewById(R.id.btnCancel).performClick();

        Bench.click(hub, R.id.rotate_btn);
        // The rotate button asks for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hub.getRequestedOrientation());
    }

    @Test
    public void clockSyncSendsThePcSystemIdOrInAppFormTheSysIdSetting() {
        HotelManageActivity hub = hub(lock);
        // Tile 4 is the clock sync: it sends the PC's system ID and sets the lock's time.
        Bench.tapGrid(hub, 4);
        assertArrayEquals(SYSTEM_ID, lock.sysId);
        assertSynced(lock);

        // With byte 36 of the lock's info set to 3 and sys_id set, the next sync instead sends the
        // setting's A1B2C3D4 as four bytes.
        lock.info[36] = 3;
        Settings.putString("sys_id", "A1B2C3D4");
        Bench.tapGrid(hub, 4);
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}, lock.sysId);
    }

    @Test
    public void lockStateIsStoredForItsRoomAndShown() {
        HotelManageActivity hub = hub(lock);
        // Tile 6 uploads the lock's state, stores it for room 101 and opens the info screen with
        // it as the baseInfo extra.
        Bench.tapGrid(hub, 6);
        assertEquals(app.getString(R.string.handmacine_success_upload_lock_state), Bench.toast());
        Activity info = Bench.next();
        assertEquals(ShowLockBaseInfoActivity.class, info.getClass());
        assertEquals("101", text(info, R.id.roomName));
        assertEquals("F01.02", text(info, R.id.versionNum));
        byte[] stored = storedBase("101");
        assertArrayEquals(info.getIntent().getByteArrayExtra("baseInfo"), stored);
        // Bytes 16 to 39 of the stored info match the lock's own.
        assertArrayEquals(Arrays.copyOfRange(lock.info, 16, 40), Arrays.copyOfRange(stored, 16, 40));
    }

    // Job 4, records read through the hub, is net.PcLinkTest's test of records going back to the PC.

    @Test
    public void downloadListsThePcRoomsSearchesAndSendsARoomsDataCodesAndTheClock() {
        HotelManageActivity hub = hub(lock);
        Bench.tapGrid(hub, 1);
        Activity down = Bench.next();
        ListView rooms = (ListView) down.findViewById(R.id.room_listview);
        // The rooms come from the PC data in this order, and the search keeps only 8201 and 8202.
        assertEquals(Arrays.asList("8101", "8102", "8201", "8202", "贵宾楼301"), names(rooms));
        type(down, R.id.txtSearch, "82");
        assertEquals(Arrays.asList("8201", "8202"), names(rooms));
        // Position 0 of the filtered list is 8201, and selecting it sends that room's data.
        rooms.performItemClick(null, 0, 0);
        Bench.idle();

        byte[] room = StringUtil.hex2byte(db.getPcRoomRight(StringUtil.roomNum2GBK("8201")).roomData);
        // The first 11 bytes the lock gets are the room's data, and the next 32, bytes 11 to 42,
        // are PC data block 1.
        assertArrayEquals(room, Arrays.copyOf(lock.publicData, 11));
        assertArrayEquals(db.getPcData((byte) 1).getData().toByteArray(), Arrays.copyOfRange(lock.publicData, 11, 43));
        // The room name is written into bytes 16 to 31 of the lock's info in GBK.
        assertEquals("8201", StringUtil.gbkRoomToString(Arrays.copyOfRange(lock.info, 16, 32)));
        assertEquals(Arrays.asList(4, 5, 28, 29), new ArrayList<>(lock.roomCodes.keySet())); // its codes and the master codes
        // Code 4's four bytes are bytes 16 to 19 of all room codes, that is 4 × 4 onward.
        assertArrayEquals(Arrays.copyOfRange(db.getAllPcRoomCode(), 16, 20), lock.roomCodes.get(4));
        assertEquals("(8201) " + app.getString(R.string.text_dev_comfirm), Bench.toast());

        // The download screen's own sync button sends the same system ID and clock.
        Bench.click(down, R.id.btn_synctime);
        assertArrayEquals(SYSTEM_ID, lock.sysId);
        assertSynced(lock);
    }

    @Test
    public void hotelEkeyIsTheHotelCodeAndFirstRoomsNumberWithItsTime() {
        HotelManageActivity hub = hub(lock);
        Bench.tapGrid(hub, 8);
        Activity ekey = Bench.next();
        // The hotel e-key screen masks its code as eight asterisks.
        assertEquals("********", text(ekey, R.id.e_password));
        ((SeekBar) ekey.findViewById(R.id.sb_e_long_time)).setProgress(61); // step 62: 3 hours
        Bench.click(ekey, R.id.btn_download);
        // The e-key is SYSTEM_ID's last two bytes followed by 01 01, and progress 61 is kept as
        // 180 minutes.
        assertArrayEquals(new byte[]{0x35, 0x46, 0x01, 0x01}, lock.ekey);
        assertEquals(180, lock.ekeyMinutes);
        assertEquals(180, Settings.getInt("hotel_ekey_long_time", 0));
        assertEquals(app.getString(R.string.general_operate_success), Bench.toast());
    }

    @Test
    public void mcScReachesTheLockIsKeptAndPatchedIntoThePcDataParamTestAndDevTestToo() {
        Settings.putBoolean("dev_test_enable", true); // as About's code "devtest" sets it
        hub(lock);
        Activity mcsc = Bench.start(ModifyMcScActivity.class);
        // An 11-digit MC is refused with the MC warning.
        type(mcsc, R.id.mc, "99999999999");
        type(mcsc, R.id.sc, "34");
        type(mcsc, R.id.skey, "K");
        Bench.click(mcsc, R.id.ModifyBtn);
        assertEquals(app.getString(R.string.modifymcsc_warning_mc), Bench.toast());
        type(mcsc, R.id.mc, "12");
        ((RadioGroup) mcsc.findViewById(R.id.group_ekey)).check(R.id.radio_feature2);
        mcsc.findViewById(R.id.fire_alarm).performClick();
        Bench.click(mcsc, R.id.ModifyBtn);
        // MC 12 and SC 34 land in info bytes 7 and 8. The key K is stored in lower case in byte
        // 34, and feature2 sets byte 35 to 1.
        assertArrayEquals(new byte[]{12, 34}, Arrays.copyOfRange(lock.info, 7, 9));
        assertArrayEquals(new byte[]{'k', 1}, Arrays.copyOfRange(lock.info, 34, 36));
        assertEquals(1, lock.fireAlarm);
        assertEquals(34, Settings.getInt("cache_sc", 0));
        assertEquals("k", Settings.getString("cache_skey_s"));
        assertTrue(Settings.getBoolean("fire_alarm", false));
        // Both PC data blocks get MC and SC patched into their first two bytes, ahead of the
        // hotel's 0x35 0x46.
        assertArrayEquals(new byte[]{12, 34, 0x35, 0x46}, Arrays.copyOf(db.getPcData((byte) 1).getData().toByteArray(), 4));
        assertArrayEquals(new byte[]{12, 34, 0x35, 0x46}, Arrays.copyOf(db.getPcData((byte) 2).getData().toByteArray(), 4));

        Bench.click(mcsc, R.id.ParamTestBtn);
        // Param test shows the readings the lock returns.
        assertEquals("528", text(mcsc, R.id.launchValue));
        assertEquals("5.5V", text(mcsc, R.id.battery_level));
        assertEquals("<-200s", text(mcsc, R.id.time_error)); // the lock runs a day behind

        // With dev_test_enable set, the subtitle reads as the dev parameter test and opens
        // DevParamTestActivity.
        assertEquals(app.getString(R.string.text_devparamtest), ((BaseActivity) mcsc).getSubTitle().getText().toString());
        ((BaseActivity) mcsc).getSubTitle().performClick();
        Activity test = Bench.next();
        assertEquals(DevParamTestActivity.class, test.getClass());
        ((SeekBar) test.findViewById(R.id.counter)).setProgress(1000);
        Bench.click(test, R.id.btn_download_counter);
        assertEquals(1000, lock.devCounter);
        ((SeekBar) test.findViewById(R.id.sb_pe_time)).setProgress(20);
        ((SeekBar) test.findViewById(R.id.sb_ns_time)).setProgress(15);
        ((SeekBar) test.findViewById(R.id.speed)).setProgress(150); // speed 450
        Bench.click(test, R.id.btn_download_param);
        // Speed 450 is 0x01C2, and its two bytes are sent low byte first as C2 01.
        assertArrayEquals(new byte[]{20, 0, 0, 15, (byte) 0xC2, 0x01}, lock.devParam);
        assertEquals(450, Settings.getInt("dev_test_speed", 300));
    }

    @Test
    public void aQrCodeMadeForThisPhoneIsSavedAndScannedFromTheHubTurnsOnTheEntryForItsDays() {
        // Camera permission is granted before the hub's scan tile is used.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String id = SysUtil.getID(app);
        Activity input = Bench.start(QrInputActivity.class);
        type(input, R.id.qr_days, "3");
        type(input, R.id.qr_id, id);
        // Makes a three-day code for this phone's own ID.
        Bench.click(input, R.id.btn_generate);
        BaseActivity gen = (BaseActivity) Bench.next();
        assertEquals(id, gen.getToolbarTitle().getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) gen.findViewById(R.id.qr_img)).getDrawable()).getBitmap();
        // The subtitle asks to save the code. After confirming, the test waits for the save toast
        // and then checks the JPEG in the app's pictures folder.
        gen.getSubTitle().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bench.await(() -> app.getString(R.string.text_save_success).equals(Bench.toast()));
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), id + "_qr.jpg").length() > 0);

        HotelManageActivity hub = Bench.start(HotelManageActivity.class);
        scan(hub, code);
        // Scanning the code from the hub reports the days as 03 and turns show_mcsc on.
        assertEquals(app.getString(R.string.about_mcsc) + "03" + app.getString(R.string.general_day), Bench.toast());
        assertTrue(Settings.getBoolean("show_mcsc"));
        // The stored end time is 72 hours (3 days × 24) from now, within 5 seconds.
        assertTrue(Math.abs(DateHelper.getTimeDifferenceSec(Settings.getString("show_mcsc_time"), DateHelper.getNowDateTimeAfterHours(72))) < 5);
        // A long click on the subtitle then opens UnlockScanActivity.
        assertTrue(hub.getSubTitle().performLongClick());
        assertEquals(UnlockScanActivity.class, Bench.next().getClass());
    }

    @Test
    public void mainActivityTabsTheHandMachineHeaderItsJobsAndButtonsAndBackTwiceExits() {
        // Mode 0 is set and show_mcsc is turned on before MainActivity starts.
        Config.APP_MODE = 0;
        Settings.putBoolean("show_mcsc", true);
        MainActivity main = Bench.start(MainActivity.class);
        // Starting MainActivity also starts MivovikUsbService.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                it -> it.getComponent().getClassName().equals(MivovikUsbService.class.getName())));
        assertEquals(app.getString(R.string.main_tab_name_handmachine), main.getToolbarTitle().getText().toString());
        assertTrue(Phone.texts(main).containsAll(Arrays.asList(app.getString(R.string.handmacine_connect_state_offline),
                app.getString(R.string.handmacine_pcdata_time) + db.getUserPcDate() + " (V16)", "ID: " + SysUtil.getID(app))));
        Bench.scanAndConnect(main, lock);
        assertTrue(Phone.texts(main).containsAll(Arrays.asList("Device: Room101", app.getString(R.string.handmacine_connect_state_online))));

        // MainActivity's grid numbers its tiles differently from the hub's: 1 is the clock, 3 the
        // lock state and 4 the records.
        Bench.tapGrid(main, 1); // clock
        assertArrayEquals(SYSTEM_ID, lock.sysId);
        Bench.tapGrid(main, 3); // lock state
        assertEquals(ShowLockBaseInfoActivity.class, Bench.next().getClass());
        Bench.top().finish();
        Bench.idle();
        Bench.tapGrid(main, 4); // records
        // 512 records are reported, and 16 × 160 = 2560 bytes are stored for room 101.
        assertEquals(app.getString(R.string.handmacine_success_read_unlock_record) + 512 + app.getString(R.string.handmacine_unlock_record_unit), Bench.toast());
        assertEquals(16 * 160, db.getRoomRecord(StringUtil.roomNum2GBK("101")).get(0).getRoomRecord().length);

        Object[][] opens = {{2, DownPuliceDataActivity.class}, {6, LiftSettingActivity.class}, {7, AccessSettingActivity.class},
                {8, LockModeActiviy.class}, {9, AdditionalFeatureActivity.class}, {10, ModifyMcScActivity.class}};
        for (Object[] o : opens) {
            Bench.tapGrid(main, (Integer) o[0]);
            assertEquals(o[1], Bench.next().getClass());
            Bench.top().finish();
            Bench.idle();
        }
        // The NFC button opens the CPL screens.
        Bench.click(main, R.id.nfc_btn);
        assertEquals(CplActivity.class, Bench.next().getClass());
        Bench.top().finish();
        Bench.idle();

        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Tab 2 is settings and tab 0 the hand machine, and the toolbar title follows the tab.
        assertEquals(app.getString(R.string.main_tab_name_setting), main.getToolbarTitle().getText().toString());
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        assertEquals(app.getString(R.string.main_tab_name_handmachine), main.getToolbarTitle().getText().toString());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows a toast, and a second one finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.views_press_again_exit), Bench.toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theProgrammerTabBetweenTheOtherTwoTitlesItselfAndItsTilesOpenTheirScreens() {
        Config.APP_MODE = 0;
        MainActivity main = Bench.start(MainActivity.class);
        assertTrue(Phone.texts(main).containsAll(Arrays.asList(app.getString(R.string.main_tab_name_programmer),
                app.getString(R.string.main_tab_name_setting))));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Bench.idle();
        // Tab 1, between the other two, titles the toolbar as the programmer.
        assertEquals(app.getString(R.string.main_tab_name_programmer), main.getToolbarTitle().getText().toString());
        // The tiles open these screens in grid order 0 to 4.
        Class<?>[] opens = {HotelManageActivity.class, AppModeActivity.class, LockModeActiviy.class,
                AdditionalFeatureActivity.class, ModifyMcScActivity.class};
        AdapterView<?> tiles = (AdapterView<?>) main.findViewById(R.id.gridview);
        for (int i = 0; i < opens.length; i++) {
            tiles.performItemClick(null, i, 0);
            assertEquals(opens[i], Bench.next().getClass());
            Bench.top().finish();
            Bench.idle();
        }
    }

    @Test
    public void theScreensNothingOpensWorkWhenStartedDirectly() {
        // Connects through the hub first, so the door-lock screen, started directly, can read
        // records.
        hub(lock);
        Activity door = Bench.start(DoorLockManageActivity.class);
        Bench.click(door, R.id.btn_read_record);
        assertEquals(app.getString(R.string.handmacine_success_read_unlock_record) + 512 + app.getString(R.string.handmacine_unlock_record_unit), Bench.toast());
        assertEquals(16 * 160, db.getRoomRecord(StringUtil.roomNum2GBK("101")).get(0).getRoomRecord().length);
        // Its download button opens the same download screen as the hub's tile 1.
        Bench.click(door, R.id.btn_download_data);
        assertEquals(DownPuliceDataActivity.class, Bench.next().getClass());

        BaseActivity list = Bench.start(McScSectionActivity.class);
        // The list's subtitle opens the add screen.
        list.getSubTitle().performClick();
        Activity add = Bench.next();
        assertEquals(AddMcScSectionSection.class, add.getClass());
        type(add, R.id.mivovik_mc, "12");
        type(add, R.id.mivovik_sc, "34");
        Bench.click(add, R.id.ModifyBtn);
        // MC and SC without a section are refused with the section warning.
        assertEquals(app.getString(R.string.modifymcsc_warning_section), Bench.toast());
        type(add, R.id.mivovik_section, "5");
        Bench.click(add, R.id.ModifyBtn);
        // The add screen's result code is delivered with no data, and the list is laid out before
        // it is read.
        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        Bench.idle();
        Phone.layout(list);
        // The values are shown padded to three digits, so 12 becomes MC:012.
        assertTrue(Phone.texts(list).containsAll(Arrays.asList("MC:012", "SC:034")));
        ListView rows = (ListView) list.findViewById(R.id.mcscsection_listview);
        // A long click on row 0 asks to delete, and confirming empties both the list and the
        // table.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bench.idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(db.getAllMcScSection().isEmpty());
    }
}
