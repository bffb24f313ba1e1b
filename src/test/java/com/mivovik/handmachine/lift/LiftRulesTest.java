/*
 * Robolectric tests that drive the lift and access screens against a simulated lock and check what
 * each button sends to it. setUp resets the bench, fills the database through the PC link upload
 * and connects the lock from the hotel hub, so every screen started afterwards talks to the lock
 * held in the field. Each test types into views, clicks buttons, then compares the toast with the
 * app's own strings and reads back the tables, action time or key the lock now holds. Lift floor
 * names come from the lift records that DBHelper returns after the upload.
 */
package com.mivovik.handmachine.lift;

import static com.mivovik.handmachine.Phone.type;
import static com.mivovik.handmachine.lift.LiftJobsTest.dialogOpen;
import static com.mivovik.handmachine.lift.LiftJobsTest.floors;
import static com.mivovik.handmachine.lift.LiftJobsTest.get;
import static com.mivovik.handmachine.lift.LiftJobsTest.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AccessPasswordActivity;
import com.mivovik.handmachine.activity.DownLiftTableActivity;
import com.mivovik.handmachine.activity.HotelManageActivity;
import com.mivovik.handmachine.activity.LockActionTimeActivity;
import com.mivovik.handmachine.activity.LockTimeTableActivity;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.model.LiftNameModel;
import com.mivovik.handmachine.net.PcLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules the lift and access jobs rest on: floor records and mask, action time range, time windows. */
@RunWith(RobolectricTestRunner.class)
public class LiftRulesTest {
    /**
     * The one simulated device per test. Its liftTable, actionTime, timeTable, key and refuses
     * fields are read or set directly to see what a screen sent or to make the lock answer
     * differently.
     */
    final Lock lock = new Lock("Lift01", "00:11:22:33:44:77");

    @Before
    public void setUp() throws Exception {
        // Order matters here. The bench is reset before the DB is filled, so the lift records
        // exist before any screen reads them, and the lock is connected last.
        Bench.reset();
        PcLink.fill();
        Bench.scanAndConnect(Bench.start(HotelManageActivity.class), lock);
    }

    /**
     * The lift to show travels to the screen as the "liftnamemodel" extra.
     */
    static Activity table(LiftNameModel lift) {
        return Bench.start(new Intent(RuntimeEnvironment.getApplication(), DownLiftTableActivity.class)
                .putExtra("liftnamemodel", lift));
    }

    @Test
    public void floorRecordsAreReadToTheLastOneAndRecordsWithoutANameSkipped() {
        List<LiftNameModel> lifts = new DBHelper(RuntimeEnvironment.getApplication()).getAllLiftName();
        LiftNameModel lift = lifts.get(1);
        byte[] data = lift.getLiftNameData();
        assertEquals(384, data.length); // 64 records of 5 name bytes and a floor
        // a lift using all 64 records: its floors fill the end of the data
        byte[] full = new byte[data.length];
        // 30 bytes are five 6-byte records. Copying them to offset 354 puts them in records 59 to
        // 63 and leaves records 0 to 58 all zero, so the five floors only appear if reading goes
        // on to the last record and skips the unnamed ones.
        System.arraycopy(data, 0, full, data.length - 30, 30);
        lift.setLiftNameData(full);
        assertEquals(Arrays.asList("1F:0*", "2F:1*", "3F:2*", "4F:3*", "5F:4*"), floors(table(lift)));
    }

    @Test
    public void theTableIsOneBitAFloorSetWhenFreeAndFloorZerosReadBitIsIgnored() {
        Activity t = table(new DBHelper(RuntimeEnvironment.getApplication()).getAllLiftName().get(0));
        // A table of all set bits. After the read, floors 1 and 8 lose their star but floor 0
        // keeps it, so the bit for floor zero is not taken from the lock.
        Arrays.fill(lock.liftTable, (byte) 0xFF);
        Bench.click(t, R.id.readLiftTableBtn);
        assertEquals(Arrays.asList("B1:0*", "1F:1", "8F:8"), Arrays.asList(floors(t).get(0), floors(t).get(1), floors(t).get(8)));
        Bench.click(t, R.id.downLiftTableBtn);
        // floors with no record go as controlled
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x01, 0, 0, 0, 0, 0, 0}, lock.liftTable);
    }

    @Test
    public void actionTimeIsOneTo25Seconds() {
        Activity time = Bench.start(LockActionTimeActivity.class);
        assertEquals("1", ((TextView) time.findViewById(R.id.actionTime)).getText().toString());
        // 0 and 26 lie just outside 1 to 25, and "-3" and "" are not valid numbers. The lock's
        // value stays 3 after each one, so no refused entry reaches it.
        for (String bad : new String[]{"0", "26", "-3", ""}) {
            type(time, R.id.actionTime, bad);
            Bench.click(time, R.id.downAtionTimeBtn);
            assertEquals(bad, time.getString(R.string.lockactiontime_over), Bench.toast());
            assertEquals(3, lock.actionTime);
        }
        type(time, R.id.actionTime, "1");
        Bench.click(time, R.id.downAtionTimeBtn);
        assertEquals(1, lock.actionTime);
    }

    @Test
    public void aWindowEndingBeforeItsStartIsRefusedAndAnOffWindowIsAllZero() {
        Activity tt = Bench.start(LockTimeTableActivity.class);
        // Window 1 ends one minute before it starts. Window 2 gets only a start hour, so its end
        // stays before 18:00 and it is refused once window 1 passes.
        tt.findViewById(R.id.time1Check).performClick();
        set(tt, R.id.time1_st_hour, 8);
        set(tt, R.id.time1_st_miu, 30);
        set(tt, R.id.time1_et_hour, 8);
        set(tt, R.id.time1_et_miu, 29);
        tt.findViewById(R.id.time2check).performClick();
        set(tt, R.id.time2_st_hour, 18);
        Bench.click(tt, R.id.downTimeTableBtn);
        assertEquals(tt.getString(R.string.locktimetable_time1_end_small_start), Bench.toast());
        set(tt, R.id.time1_et_miu, 30); // an end equal to its start passes
        Bench.click(tt, R.id.downTimeTableBtn);
        assertEquals(tt.getString(R.string.locktimetable_time2_end_small_start), Bench.toast());
        // Nine zero bytes: neither refusal sent anything to the lock.
        assertArrayEquals(new byte[9], lock.timeTable);
        set(tt, R.id.time2_et_hour, 23);
        set(tt, R.id.time2_et_miu, 59);
        Bench.click(tt, R.id.downTimeTableBtn);
        // Each window is start hour, start minute, end hour, end minute, followed by a ninth byte
        // that stays 0 here.
        assertArrayEquals(new byte[]{8, 30, 8, 30, 18, 0, 23, 59, 0}, lock.timeTable);

        tt.findViewById(R.id.time1Check).performClick(); // off: sent as zeros
        Bench.click(tt, R.id.downTimeTableBtn);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 18, 0, 23, 59, 0}, lock.timeTable);
        // Window 1 is checked again before the read. The read then unchecks it because its four
        // bytes are zero, while window 2 comes back with its end minute 59.
        tt.findViewById(R.id.time1Check).performClick();
        Bench.click(tt, R.id.readTimeTableBtn);
        assertFalse(((CheckBox) tt.findViewById(R.id.time1Check)).isChecked());
        assertTrue(((CheckBox) tt.findViewById(R.id.time2check)).isChecked());
        assertEquals(59, get(tt, R.id.time2_et_miu));

        // A one-byte table is too short to read. The screen shows error code 8 and leaves no
        // dialog open.
        lock.timeTable = new byte[]{3};
        Bench.click(tt, R.id.readTimeTableBtn);
        assertEquals(tt.getString(R.string.lock_error_code_8), Bench.toast());
        assertFalse(dialogOpen());
    }

    @Test
    public void accessPasswordChecksTheTypingAndClosesOnARefusal() {
        Activity pwd = Bench.start(AccessPasswordActivity.class);
        // The pairs are: both empty, then two that differ, then two that match but are refused.
        // Each pair gives the warning with the same index.
        String[] typed = {"", "", "1234567", "1234568", "12345", "12345"};
        int[] warns = {R.string.warn_password, R.string.warn_password_not_equal, R.string.warn_password_invalid};
        for (int i = 0; i < warns.length; i++) {
            type(pwd, R.id.password, typed[2 * i]);
            type(pwd, R.id.password_confirm, typed[2 * i + 1]);
            Bench.click(pwd, R.id.btn_download);
            assertEquals(pwd.getString(warns[i]), Bench.toast());
        }
        assertEquals("123456", lock.key);
        // With the lock set to refuse, the screen shows the format error, closes its dialog and
        // keeps the old key.
        lock.refuses = 0x1E;
        type(pwd, R.id.password, "654321");
        type(pwd, R.id.password_confirm, "654321");
        Bench.click(pwd, R.id.btn_download);
        assertEquals(pwd.getString(R.string.general_ble_formate_error), Bench.toast());
        assertFalse(dialogOpen());
        assertEquals("123456", lock.key);
    }
}
