/*
 * Tests the lift and access-control jobs, each reached through the hotel hub's grid and then a
 * menu screen, against a test lock that records what the controller was sent. setUp resets the
 * bench, fills the PC data and only then starts the hub and connects it to the lock, so no job is
 * refused for missing data. Each test works the screen's widgets, then checks the lock field the
 * job wrote, the toasts, and that no dialog is left showing. The static helpers confirm the latest
 * AlertDialog, click list rows, read the floor grid as text and read or set NumberPickers.
 */
package com.mivovik.handmachine.lift;

import static com.mivovik.handmachine.Phone.text;
import static com.mivovik.handmachine.Phone.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AccessOperationModeActiviy;
import com.mivovik.handmachine.activity.AccessPasswordActivity;
import com.mivovik.handmachine.activity.AccessSettingActivity;
import com.mivovik.handmachine.activity.AccessUnlockActivity;
import com.mivovik.handmachine.activity.DownLiftNumDataActivity;
import com.mivovik.handmachine.activity.DownLiftTableActivity;
import com.mivovik.handmachine.activity.HotelManageActivity;
import com.mivovik.handmachine.activity.LiftControlTableActivity;
import com.mivovik.handmachine.activity.LiftExtendActiviy;
import com.mivovik.handmachine.activity.LiftSettingActivity;
import com.mivovik.handmachine.activity.LiftTypeActiviy;
import com.mivovik.handmachine.activity.LockActionTimeActivity;
import com.mivovik.handmachine.activity.LockTimeTableActivity;
import com.mivovik.handmachine.activity.MainActivity;
import com.mivovik.handmachine.activity.ShowLiftTableActivity;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.devices.PcSoftware;
import com.mivovik.handmachine.model.LiftTableModel;
import com.mivovik.handmachine.net.PcLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lift and access jobs, each from its screen, with the PC data filled by the PC link and the controller stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class LiftJobsTest {
    /**
     * The tests preload this lock's fields before a read and check them after a download: lift
     * type, extension, numbers, table, action time, time table, access mode, key and unlock count.
     */
    final Lock lock = new Lock("Lift01", "00:11:22:33:44:77");
    /**
     * Started and connected anew in setUp for each test.
     */
    Activity hub;

    @Before
    public void setUp() throws Exception {
        Bench.reset();
        PcLink.fill();
        hub = Bench.start(HotelManageActivity.class);
        Bench.scanAndConnect(hub, lock);
    }

    /** The hub's grid button opens its menu, whose button opens the screen. */
    Activity open(int grid, int button) {
        // For example, open(2, R.id.btn_lifttype) goes from the hub to the lift menu and then to
        // the lift-type screen.
        Bench.tapGrid(hub, grid);
        Bench.click(Bench.next(), button);
        return Bench.next();
    }



    /**
     * Presses the positive button of the latest dialog, which must be a support AlertDialog or the
     * cast throws, then idles so the confirmed send runs.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bench.idle();
    }

    /**
     * Clicks the row with no item view and idles so any screen or dialog it opens is in place.
     */
    static void pick(Activity a, int list, int row) {
        ((AdapterView<?>) a.findViewById(list)).performItemClick(null, row, 0);
        Bench.idle();
    }

    /** The floors on the grid, as "name:floor" with a '*' for a controlled one. */
    static List<String> floors(Activity table) {
        AdapterView<?> grid = (AdapterView<?>) table.findViewById(R.id.lifttable_gridview);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            LiftTableModel m = (LiftTableModel) grid.getAdapter().getItem(i);
            r.add(m.getName() + ":" + m.getFloorNum() + (m.isControl() ? "*" : ""));
        }
        return r;
    }

    /**
     * buttons[i] must open screens[i]; each screen is finished and the looper idled so the menu is
     * on top again for the next click.
     */
    static void assertOpens(Activity menu, int[] buttons, Class<?>... screens) {
        for (int i = 0; i < buttons.length; i++) {
            Bench.click(menu, buttons[i]);
            Activity s = Bench.next();
            assertEquals(screens[i], s.getClass());
            s.finish();
            Bench.idle();
        }
    }

    /**
     * False when no dialog has been shown at all, as well as when the latest one is closed.
     */
    static boolean dialogOpen() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void liftSettingOpensTheFiveLiftScreensFromTheHubAndTheHandMachineTab() {
        Bench.tapGrid(hub, 2);
        Activity menu = Bench.next();
        assertEquals(LiftSettingActivity.class, menu.getClass());
        assertOpens(menu, new int[]{R.id.btn_liftnum, R.id.btn_control_table, R.id.btn_action_time, R.id.btn_lifttype,
                R.id.btn_lift_extend}, DownLiftNumDataActivity.class, ShowLiftTableActivity.class,
                LockActionTimeActivity.class, LiftTypeActiviy.class, LiftExtendActiviy.class);
        Config.APP_MODE = 0;
        Activity main = Bench.start(MainActivity.class);
        // With APP_MODE 0 the main screen's grid button 6 reaches the same lift menu.
        Bench.tapGrid(main, 6);
        assertEquals(LiftSettingActivity.class, Bench.next().getClass());
    }

    @Test
    public void liftTypeGoesAfterTheConfirmAndOnlyFromZeroTo255() {
        Activity type = open(2, R.id.btn_lifttype);
        type(type, R.id.lift_type, "256");
        Bench.click(type, R.id.btn_download);
        assertEquals(type.getString(R.string.text_invalid_value), Bench.toast());
        // A value over 255 fails before the confirm step, so no AlertDialog is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog); // no confirm asked
        type(type, R.id.lift_type, "255");
        Bench.click(type, R.id.btn_download);
        // Nothing is sent until the confirm is pressed.
        assertEquals(0, lock.liftType);
        confirm();
        assertEquals(255, lock.liftType);
        assertFalse(dialogOpen());
    }

    @Test
    public void liftExtensionSendsTheConnectionAndPortChosen() {
        Activity ext = open(2, R.id.btn_lift_extend);
        RadioGroup connect = (RadioGroup) ext.findViewById(R.id.group_connect);
        // The second connection radio with port 37 sends 0x02; the serial button with port 19
        // sends 0x81.
        connect.getChildAt(1).performClick();
        ext.findViewById(R.id.port_37).performClick();
        Bench.click(ext, R.id.btn_download);
        assertEquals(0x02, lock.liftExtend);
        ext.findViewById(R.id.btn_serial).performClick();
        ext.findViewById(R.id.port_19).performClick();
        Bench.click(ext, R.id.btn_download);
        assertEquals(0x81, lock.liftExtend);
        assertFalse(dialogOpen());

        // Once the PC data is cleared, the download is refused with a toast and no dialog opens.
        new DBHelper(ext).clearPcData();
        Bench.click(ext, R.id.btn_download);
        assertEquals(ext.getString(R.string.general_ble_nopcdata_error), Bench.toast());
        assertFalse(dialogOpen());
    }

    @Test
    public void liftNumbersListTheLiftsAndSendTheChosenOnesFloors() throws Exception {
        Activity nums = open(2, R.id.btn_liftnum);
        assertTrue(Phone.texts(nums).containsAll(Arrays.asList("Lift 1", "Lift 2")));
        pick(nums, R.id.lift_listview, 1);
        // Picking row 1 (Lift 2) only asks for confirmation; the lock still has no lift numbers.
        assertEquals(null, lock.liftNum);
        confirm();
        byte[] pc = null;
        for (byte[] f : PcSoftware.hotel()) {
            // The expected 64 bytes are bytes 4 to 67 of the PC frame with byte 1 = 0x0D and byte
            // 3 = 2; if several frames match, the last one is kept.
            if (f[1] == 0x0D && f[3] == 2) {
                pc = Arrays.copyOfRange(f, 4, 68);
            }
        }
        assertArrayEquals(pc, lock.liftNum);
        assertFalse(dialogOpen());
    }

    @Test
    public void liftTableReadsTogglesInvertsAndWritesTheFloors() {
        Activity names = open(2, R.id.btn_control_table);
        assertTrue(Phone.texts(names).containsAll(Arrays.asList("Lift 1", "Lift 2")));
        pick(names, R.id.lift_listview, 0);
        Activity table = Bench.next();
        assertEquals(DownLiftTableActivity.class, table.getClass());
        // Before any read, all nine floors (B1 to 8F) are shown as controlled.
        assertEquals(Arrays.asList("B1:0*", "1F:1*", "2F:2*", "3F:3*", "4F:4*", "5F:5*", "6F:6*", "7F:7*", "8F:8*"),
                floors(table));
        lock.liftTable = new byte[]{0x06, 0, 0, 0, 0, 0, 0, 0}; // floors 1 and 2 free
        Bench.click(table, R.id.readLiftTableBtn);
        // 0x06 sets bits 1 and 2, so floors 1 and 2 lose their '*': a set bit means a free floor.
        assertEquals(Arrays.asList("B1:0*", "1F:1", "2F:2", "3F:3*"), floors(table).subList(0, 4));
        pick(table, R.id.lifttable_gridview, 3);
        Bench.click(table, R.id.downLiftTableBtn);
        // Tapping floor 3 frees it too: 0x06 | 0x08 = 0x0E.
        assertArrayEquals(new byte[]{0x0E, 0, 0, 0, 0, 0, 0, 0}, lock.liftTable);
        ((DownLiftTableActivity) table).getSubTitle().performClick();
        Bench.click(table, R.id.downLiftTableBtn);
        assertArrayEquals(new byte[]{(byte) 0xF1, 0x01, 0, 0, 0, 0, 0, 0}, lock.liftTable);
        assertFalse(dialogOpen());
    }

    @Test
    public void actionTimeReadsAndWritesFromTheLiftAndTheAccessMenus() {
        lock.actionTime = 7;
        Activity time = open(2, R.id.btn_action_time);
        Bench.click(time, R.id.readActionTimeBtn);
        assertEquals("7", text(time, R.id.actionTime));
        // Reading also saves the value to action_sec, which the screen uses to prefill the field
        // next time.
        assertEquals(7, Settings.getInt("action_sec", 1));
        time.finish();
        Bench.idle();
        // Closes the time screen and then the lift menu under it, so the hub's grid is on top
        // again.
        Bench.top().finish();
        Bench.idle();

        time = open(3, R.id.btn_action_time);
        // The access menu opens the same screen, prefilled with 7 from the saved setting rather
        // than from a new read.
        assertEquals("7", text(time, R.id.actionTime));
        type(time, R.id.actionTime, "25");
        Bench.click(time, R.id.downAtionTimeBtn);
        assertEquals(25, lock.actionTime);
        assertEquals(25, Settings.getInt("action_sec", 1));
        assertFalse(dialogOpen());
    }

    @Test
    public void accessSettingOpensTheAccessScreensFromTheHubAndTheHandMachineTab() {
        Bench.tapGrid(hub, 3);
        Activity menu = Bench.next();
        assertEquals(AccessSettingActivity.class, menu.getClass());
        assertOpens(menu, new int[]{R.id.btn_access_time, R.id.btn_action_time, R.id.btn_work, R.id.btn_set_pwd,
                R.id.btn_unlock}, LockTimeTableActivity.class, LockActionTimeActivity.class,
                AccessOperationModeActiviy.class, AccessPasswordActivity.class, AccessUnlockActivity.class);
        Config.APP_MODE = 0;
        Activity main = Bench.start(MainActivity.class);
        Bench.tapGrid(main, 7);
        assertEquals(AccessSettingActivity.class, Bench.next().getClass());
    }

    static void set(Activity a, int id, int value) {
        ((NumberPicker) a.findViewById(id)).setValue(value);
    }

    static int get(Activity a, int id) {
        return ((NumberPicker) a.findViewById(id)).getValue();
    }

    @Test
    public void timeTableReadsAndWritesTheTwoWindowsAndTheInOutModes() {
        // Window 1 is 8:30 to 17:00, window 2 is all zeros, and the last byte is 0x32.
        lock.timeTable = new byte[]{8, 30, 17, 0, 0, 0, 0, 0, 0x32};
        Activity tt = open(3, R.id.btn_access_time);
        Bench.click(tt, R.id.readTimeTableBtn);
        // Only the window with times is checked, and the last byte selects in_radio3 and
        // out_radio4.
        assertTrue(((CheckBox) tt.findViewById(R.id.time1Check)).isChecked());
        assertFalse(((CheckBox) tt.findViewById(R.id.time2check)).isChecked());
        assertEquals(Arrays.asList(8, 30, 17, 0), Arrays.asList(get(tt, R.id.time1_st_hour), get(tt, R.id.time1_st_miu),
                get(tt, R.id.time1_et_hour), get(tt, R.id.time1_et_miu)));
        assertEquals(R.id.in_radio3, ((RadioGroup) tt.findViewById(R.id.rg1)).getCheckedRadioButtonId());
        assertEquals(R.id.out_radio4, ((RadioGroup) tt.findViewById(R.id.rg2)).getCheckedRadioButtonId());

        // Enables window 2 as 18:00 to 20:15; its start minute stays at 0.
        tt.findViewById(R.id.time2check).performClick();
        set(tt, R.id.time2_st_hour, 18);
        set(tt, R.id.time2_et_hour, 20);
        set(tt, R.id.time2_et_miu, 15);
        tt.findViewById(R.id.in_radio2).performClick();
        tt.findViewById(R.id.out_radio1).performClick();
        Bench.click(tt, R.id.downTimeTableBtn);
        // The bytes keep window 1, add window 2, and in_radio2 with out_radio1 gives 0x01.
        assertArrayEquals(new byte[]{8, 30, 17, 0, 18, 0, 20, 15, 0x01}, lock.timeTable);
        assertFalse(dialogOpen());
    }

    @Test
    public void accessModePasswordAndUnlockReachTheController() {
        Activity mode = open(3, R.id.btn_work);
        mode.findViewById(R.id.btn_exit_btn).performClick();
        mode.findViewById(R.id.door_alarm).performClick();
        Bench.click(mode, R.id.btn_download);
        // The exit button and door alarm choices send access mode 0x06.
        assertEquals(0x06, lock.accessMode);
        mode.finish();
        Bench.idle();

        // Bench.top() is the access menu again after the mode screen finished.
        Bench.click(Bench.top(), R.id.btn_set_pwd);
        Activity pwd = Bench.next();
        type(pwd, R.id.password, "24680135");
        type(pwd, R.id.password_confirm, "24680135");
        Bench.click(pwd, R.id.btn_download);
        assertEquals("24680135", lock.key);
        assertFalse(dialogOpen());
        pwd.finish();
        Bench.idle();

        Bench.click(Bench.top(), R.id.btn_unlock);
        Activity unlock = Bench.next();
        type(unlock, R.id.password, "24680135");
        Bench.click(unlock, R.id.btn_download);
        // A matching password unlocks once and is saved as access_password.
        assertEquals(1, lock.unlocks);
        assertEquals("24680135", Settings.getString("access_password"));
        unlock.finish();
        Bench.idle();
        Bench.click(Bench.top(), R.id.btn_unlock);
        unlock = Bench.next();
        assertEquals("24680135", text(unlock, R.id.password)); // kept for next time
        type(unlock, R.id.password, "11112222");
        Bench.click(unlock, R.id.btn_download);
        // A wrong password leaves the unlock count at 1, shows the password error and keeps the
        // saved password.
        assertEquals(1, lock.unlocks);
        assertEquals(unlock.getString(R.string.ble_error_password), Bench.toast());
        assertEquals("24680135", Settings.getString("access_password"));
    }

    @Test
    public void liftControlTableStartedDirectlyReadsTheTableAndLeadsToTheDownload() {
        lock.liftTable = new byte[]{0x06, 0, 0, 0, 0, 0, 0, 1};
        Activity ctl = Bench.start(LiftControlTableActivity.class);
        Bench.click(ctl, R.id.readLiftTalbeBtn);
        Activity shown = Bench.next();
        assertEquals(ShowLiftTableActivity.class, shown.getClass());
        // Reading opens the show screen with the bytes read passed unchanged in the liftTable
        // extra.
        assertArrayEquals(lock.liftTable, shown.getIntent().getByteArrayExtra("liftTable"));
        shown.finish();
        Bench.idle();

        Bench.click(ctl, R.id.downLiftTableBtn);
        pick(Bench.next(), R.id.lift_listview, 1);
        Activity table = Bench.next();
        // Lift 2's five floors all start controlled.
        assertEquals(Arrays.asList("1F:0*", "2F:1*", "3F:2*", "4F:3*", "5F:4*"), floors(table));
        Bench.click(table, R.id.downLiftTableBtn);
        // Downloading with every floor controlled sends eight zero bytes, since a set bit means a
        // free floor.
        assertArrayEquals(new byte[8], lock.liftTable);
    }
}
