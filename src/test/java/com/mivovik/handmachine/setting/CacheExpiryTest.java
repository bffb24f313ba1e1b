/*
 * Drives the cache screen under Robolectric: its on/off switch, its hours slider and its typed
 * hours. Tapping the toolbar subtitle stores the values in Settings and closes the screen, while
 * Back discards them. The tests then check that once the stored deadline has passed and PC data is
 * in the database, a start warns and the Download Public Data item opens no screen. Each screen is
 * reopened from the setting tab, and tearDown puts back the static state that Screens changes.
 */
package com.mivovik.handmachine.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.MainActivity;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.HandmachineFucModel;
import com.mivovik.handmachine.protocol.MsgReciver;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.view.RangeSliderViewEx;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Job 4: the PC-data expiry set on SettingCacheActivity, its hours' bounds, and the refused download. */
@RunWith(RobolectricTestRunner.class)
public class CacheExpiryTest {

    /**
     * The same toast is expected both when the app starts and when a download is refused.
     */
    private static final String EXPIRED = "PC data has expired. Upload new data from the PC.";
    private static final String DOWNLOAD = "Download Public Data";

    @After
    public void tearDown() throws Exception {
        // Closes the loopback module and its link and removes any MainActivity left over, so the
        // next test starts fresh.
        Screens.reset();
    }

    @Test
    public void theExpirySetOnItsScreenMakesTheHandMachineTabRefuseDownloadsOnceItPasses() throws Exception {
        MainActivity main = settingTab();
        Activity cache = Screens.open(main, R.id.bt_cache);
        // Defaults: the expiry is on, at 48 hours.
        assertTrue(toggle(cache).isOn());
        assertEquals("48 hours", Phone.text(cache, R.id.tv_label_min_wifi));
        // Switching off hides the hours row with INVISIBLE, not GONE.
        Screens.tap(cache, R.id.switch_view);
        assertEquals(View.INVISIBLE, cache.findViewById(R.id.rl_wifi_cache).getVisibility());
        Screens.tap(cache, R.id.toolbar_subtitle);
        assertTrue(cache.isFinishing());
        assertFalse(Settings.isCacheOverEnable());

        cache = Screens.open(main, R.id.bt_cache);
        assertFalse(toggle(cache).isOn());
        Screens.tap(cache, R.id.switch_view);
        // Each slider step i stands for (i + 1) * 10 hours, so step 1 gives 20. The drag assumes
        // the knob starts at step 3.
        slide(cache, 3, 1);
        assertEquals("20 hours", Phone.text(cache, R.id.tv_label_min_wifi));
        Screens.tap(cache, R.id.toolbar_subtitle);
        assertTrue(Settings.isCacheOverEnable());
        assertEquals(20, Settings.getCacheHours());
        // Saving with the expiry on sets the deadline 20 hours from now. assertHoursLeft allows 5
        // seconds of slack.
        assertHoursLeft(20);

        // PC data on the phone, then the 20 hours pass.
        pcData();
        // Moves the deadline back by 20 h plus 1 s, so it now lies one second in the past.
        later(20 * 3600 + 1);
        // The next start, linked to a device over WiFi (the tab's download needs a device).
        Screens.reset();
        Config.TRANSFER_METHOD = 1;
        MainActivity next = Screens.mainWithModule();
        // The start itself warns. The toast is reset so the next assertion sees only the toast
        // from the tap.
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tapItem(next, DOWNLOAD);
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        // Null means the tap opened no screen.
        assertNull(Screens.started(next));
    }

    @Test
    public void theHoursGoInStepsOfTenAndOnlyTheLastStepTakesTypedHoursUpToAHundred() throws Exception {
        Activity cache = Screens.open(settingTab(), R.id.bt_cache);
        EditText typed = (EditText) cache.findViewById(R.id.et_label_min_wifi);
        // Steps below the last one hide the typed field. Step 0 reads 10 hours.
        slide(cache, 3, 0);
        assertEquals("10 hours", Phone.text(cache, R.id.tv_label_min_wifi));
        assertEquals(View.GONE, typed.getVisibility());
        // Step 9, the last, shows the typed field filled with 100 and relabels the row.
        slide(cache, 0, 9);
        assertEquals(View.VISIBLE, typed.getVisibility());
        assertEquals("100", typed.getText().toString());
        assertEquals("hours (custom)", Phone.text(cache, R.id.tv_label_min_wifi).trim());

        // An empty field and a value of 101 each get a toast. The screen stays open and the stored
        // hours stay at 48.
        typed.setText("");
        Screens.tap(cache, R.id.toolbar_subtitle);
        assertEquals("Enter the number of hours", ShadowToast.getTextOfLatestToast());
        typed.setText("101");
        Screens.tap(cache, R.id.toolbar_subtitle);
        assertEquals("At most 100 hours", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isFinishing());
        assertEquals(48, Settings.getCacheHours());

        typed.setText("100");
        Screens.tap(cache, R.id.toolbar_subtitle);
        assertTrue(cache.isFinishing());
        assertEquals(100, Settings.getCacheHours());
        // The screen is still live under Robolectric after finishing, so sliding back off the last
        // step hides the typed field again.
        slide(cache, 9, 0);
        assertEquals(View.GONE, typed.getVisibility());
    }

    @Test
    public void backDiscardsAndOnlySwitchingOnRestartsTheCountdown() throws Exception {
        // The expiry is on by default; the PC's last upload set the deadline.
        Settings.putString(Settings.CACHE_OVERTIME_TIMESTAMP, "2030-01-01 00:00:00");
        // Back after moving the slider and flipping the switch stores neither change.
        MainActivity main = settingTab();
        Activity cache = Screens.open(main, R.id.bt_cache);
        slide(cache, 3, 2);
        Screens.tap(cache, R.id.switch_view);
        cache.onBackPressed();
        assertTrue(cache.isFinishing());
        assertTrue(Settings.isCacheOverEnable());
        assertEquals(48, Settings.getCacheHours());

        cache = Screens.open(main, R.id.bt_cache);
        slide(cache, 3, 2);
        // Saving new hours while the expiry stays on changes the hours but keeps the existing
        // deadline.
        Screens.tap(cache, R.id.toolbar_subtitle);
        assertEquals(30, Settings.getCacheHours());
        assertEquals("2030-01-01 00:00:00", Settings.getString(Settings.CACHE_OVERTIME_TIMESTAMP));

        cache = Screens.open(main, R.id.bt_cache);
        assertEquals("30 hours", Phone.text(cache, R.id.tv_label_min_wifi));
        // Only saving off and then on again restarts the countdown, here from 30 hours.
        Screens.tap(cache, R.id.switch_view);
        Screens.tap(cache, R.id.toolbar_subtitle);
        cache = Screens.open(main, R.id.bt_cache);
        Screens.tap(cache, R.id.switch_view);
        Screens.tap(cache, R.id.toolbar_subtitle);
        assertHoursLeft(30);
    }

    @Test
    public void theHubWarnsOnceAndRefusesDownloadsWhenTheDeadlineHasPassedWithPcData() throws Exception {
        // The deadline passed an hour ago, but with no PC data stored the start shows no warning.
        Settings.putString(Settings.CACHE_OVERTIME_TIMESTAMP, DateHelper.getNowDateTimeAfterHours(-1));
        Screens.start(1);
        assertFalse(ShadowToast.showedToast(EXPIRED));

        pcData();
        Activity hub = Screens.start(1);
        // With PC data stored, the start warns and empties the deadline. With the deadline empty,
        // the following start no longer warns.
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        assertEquals("", Settings.getString(Settings.CACHE_OVERTIME_TIMESTAMP));
        tapItem(hub, DOWNLOAD);
        assertNull(Screens.started(hub));
        ShadowToast.reset();
        Screens.start(1);
        assertFalse(ShadowToast.showedToast(EXPIRED));
    }

    @Test
    public void theTabRefusesOnlyWithPcDataNoDeadlineLeftAndTheExpiryOn() throws Exception {
        // The deadline is still an hour away, so the download opens its screen.
        Settings.putString(Settings.CACHE_OVERTIME_TIMESTAMP, DateHelper.getNowDateTimeAfterHours(1));
        pcData();
        Config.TRANSFER_METHOD = 1;
        MainActivity main = Screens.mainWithModule();
        assertFalse(ShadowToast.showedToast(EXPIRED));
        tapItem(main, DOWNLOAD);
        assertEquals("DownPuliceDataActivity", Screens.started(main));

        // What the start leaves once the deadline has passed: no deadline.
        Settings.putString(Settings.CACHE_OVERTIME_TIMESTAMP, "");
        tapItem(main, DOWNLOAD);
        assertNull(Screens.started(main));
        // With the deadline empty, a refusal also needs the expiry on and PC data present.
        // Removing either lets the download through.
        Settings.putBoolean(Settings.CACHE_OVERTIME, false);
        tapItem(main, DOWNLOAD);
        assertEquals("DownPuliceDataActivity", Screens.started(main));
        Settings.putBoolean(Settings.CACHE_OVERTIME, true);
        new DBHelper(main).clearPcData();
        tapItem(main, DOWNLOAD);
        assertEquals("DownPuliceDataActivity", Screens.started(main));
    }

    private static MainActivity settingTab() throws Exception {
        // The cache row is hidden unless SHOW_CACHE is set. Mode 0 lands on MainActivity, and tab
        // 2 is the setting tab.
        Settings.putBoolean(Settings.SHOW_CACHE, true);
        return Screens.tab((MainActivity) Screens.start(0), 2);
    }

    private static ShSwitchView toggle(Activity cache) {
        return (ShSwitchView) cache.findViewById(R.id.switch_view);
    }

    /** Drags the slider's knob from one step to another. */
    private static void slide(Activity cache, int from, int to) {
        // The window's own layout, at whose first draw the slider placed its steps.
        cache.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RangeSliderViewEx rsv = (RangeSliderViewEx) cache.findViewById(R.id.rsv_wifi);
        // Knob positions lie at the centre of each step: paddingLeft + step / 2 + index * step.
        // With an inner width of 1000 px, 10 steps and no padding, step 3 lies at x = 350.
        int step = (rsv.getWidth() - rsv.getPaddingLeft() - rsv.getPaddingRight()) / rsv.getRangeCount();
        // The touch's y is the vertical centre of the content area.
        float y = rsv.getPaddingTop() + (rsv.getHeight() - rsv.getPaddingTop() - rsv.getPaddingBottom()) / 2;
        long t = SystemClock.uptimeMillis();
        // Down and up are sent with the same timestamp and no move between them. The test relies
        // on the slider taking the knob to where the up lands.
        touch(rsv, t, MotionEvent.ACTION_DOWN, rsv.getPaddingLeft() + step / 2 + from * step, y);
        touch(rsv, t, MotionEvent.ACTION_UP, rsv.getPaddingLeft() + step / 2 + to * step, y);
        // Runs the updates the slider posted, such as the label text.
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, long t, int action, float x, float y) {
        // The final 0 is the meta state. recycle hands the event back to the pool once it has been
        // dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tapItem(Activity main, String name) {
        GridView grid = (GridView) main.findViewById(R.id.handmachine_gridview);
        // Finds the item by its button name rather than its position, skipping null items. If no
        // item matches, the assertion fails.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item != null && name.equals(((HandmachineFucModel) item).getBtnName())) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                // Runs what the click posted, so that started() and the toasts see its result.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** The public (cmd 1) and system (cmd 2) data, as the PC leaves them. */
    private static void pcData() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Stores one row for cmd 1 and one for cmd 2, each with a single data byte equal to its
        // cmd.
        for (byte cmd = 1; cmd <= 2; cmd++) {
            MsgReciver msg = new MsgReciver();
            msg.cmd = cmd;
            msg.data = new byte[]{cmd};
            db.relacePcData(msg);
        }
    }

    /** Moves the stored deadline back by the given seconds, as if they had passed. */
    private static void later(int seconds) throws Exception {
        // The stored deadline must parse with DateHelper.PATTERN. The 1000L keeps the product in
        // long arithmetic.
        Date deadline = DateHelper.parse(Settings.getString(Settings.CACHE_OVERTIME_TIMESTAMP), DateHelper.PATTERN);
        Settings.putString(Settings.CACHE_OVERTIME_TIMESTAMP,
                DateHelper.format(new Date(deadline.getTime() - seconds * 1000L), DateHelper.PATTERN));
    }

    private static void assertHoursLeft(int hours) {
        // Counts the seconds from now to the stored deadline. The 5-second tolerance covers the
        // time between saving and this check.
        int left = DateHelper.getTimeDifferenceSec(DateHelper.getNowDateTime(), Settings.getString(Settings.CACHE_OVERTIME_TIMESTAMP));
        assertTrue(left + " s left", Math.abs(left - hours * 3600) <= 5);
    }
}
