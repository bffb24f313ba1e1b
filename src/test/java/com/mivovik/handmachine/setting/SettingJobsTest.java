/*
 * Exercises the setting tab and the screens it opens. It checks which rows show by default and
 * with flags set in Settings, the update check's toasts, and the transfer method, which is stored
 * at once but takes effect only at the next application start. It also checks the About screen,
 * whose version text has a suffix per app mode, and its hidden dialog. Seven taps on the logo open
 * that dialog, which accepts a code derived from the date or "devtest".
 */
package com.mivovik.handmachine.setting;

import static com.mivovik.handmachine.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.MainActivity;
import com.mivovik.handmachine.app.AppContext;
import com.mivovik.handmachine.app.AppManager;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Jobs 1-3 of the settings: the SETTING tab, the transfer method, About and its code dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    @After
    public void tearDown() throws Exception {
        Screens.reset();
    }

    @Test
    public void theSettingTabOpensItsScreensChecksForUpdatesAndShowsFlaggedRows() throws Exception {
        // Mode 0 lands on MainActivity, and tab 2 is the setting tab.
        MainActivity main = Screens.tab((MainActivity) Screens.start(0), 2);
        assertEquals(View.GONE, main.findViewById(R.id.bt_gen_qr).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bt_cache).getVisibility());
        Screens.tap(main, R.id.bt_setting);
        assertEquals("SettingActivity", Screens.started(main));
        Activity about = Screens.open(main, R.id.bt_about);
        assertEquals("V 1.0", text(about, R.id.tv_version));

        // The update check opens no screen. It shows a checking toast followed by the result.
        Screens.tap(main, R.id.bt_update);
        assertNull(Screens.started(main));
        assertTrue(ShadowToast.showedToast("Checking for updates..."));
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());

        Settings.putBoolean(Settings.SHOW_GEN_QR, true);
        Settings.putBoolean(Settings.SHOW_CACHE, true);
        // The test switches tabs away and back before tapping, so the rows appear from the flags
        // just set.
        Screens.tab(main, 0);
        Screens.tab(main, 2);
        Screens.tap(main, R.id.bt_gen_qr);
        assertEquals("QrInputActivity", Screens.started(main));
        Screens.tap(main, R.id.bt_cache);
        assertEquals("SettingCacheActivity", Screens.started(main));
    }

    @Test
    public void theTransferMethodIsKeptAndTheNextStartLinksOverWifi() throws Exception {
        MainActivity main = Screens.tab((MainActivity) Screens.start(0), 2);
        Activity setting = Screens.open(main, R.id.bt_setting);
        RadioGroup group = (RadioGroup) setting.findViewById(R.id.group_transfer);
        assertEquals(R.id.radio_feature1, group.getCheckedRadioButtonId());
        Screens.tap(setting, R.id.radio_feature2);
        // Choosing WiFi stores 1 at once, but Config.TRANSFER_METHOD stays 0 until the application
        // starts again.
        assertEquals(1, Settings.getTransfer());
        assertEquals(0, Config.TRANSFER_METHOD);
        RadioGroup again = (RadioGroup) Screens.open(main, R.id.bt_setting).findViewById(R.id.group_transfer);
        assertEquals(R.id.radio_feature2, again.getCheckedRadioButtonId());

        // The next start: a new process, so no screen is left and the application starts again.
        AppManager.removeActivity(main);
        ((AppContext) RuntimeEnvironment.getApplication()).onCreate();
        // The restarted application copies the stored method into Config.
        assertEquals(1, Config.TRANSFER_METHOD);
        MainActivity next = Screens.mainWithModule();
        assertTrue(next.isBleDicovered());
        // The WiFi link reports the loopback module as connected.
        assertTrue(Phone.texts(next).contains("Connected"));
        assertTrue(Phone.texts(next).contains("Device: 127.0.0.1"));
    }

    @Test
    public void aboutFromTheHubShowsTheVersionAndTheDaysCodeTurnsOnTheQrRow() throws Exception {
        Activity about = Screens.open(Screens.start(1), R.id.toolbar_left_btn);
        // Mode 1 adds H to the version, mode 2 adds A (below) and mode 0 adds nothing.
        assertEquals("V 1.0H", text(about, R.id.tv_version));
        enterCode(about, dayCode());
        assertTrue(Settings.getBoolean(Settings.SHOW_GEN_QR));
        assertEquals("QR code generation enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCodeDialogNeedsSevenTapsAndOnlyItsTwoCodesChangeSettings() throws Exception {
        Activity about = Screens.open(Screens.start(2), R.id.toolbar_left_btn);
        assertEquals("V 1.0A", text(about, R.id.tv_version));
        // Six taps are one short, so no dialog opens.
        for (int i = 0; i < 6; i++) Screens.tap(about, R.id.about_circle);
        assertNull(ShadowDialog.getLatestDialog());

        enterCode(about, "devtest");
        assertTrue(Settings.getBoolean(Settings.DEV_TEST_ENABLE));
        assertFalse(Settings.getBoolean(Settings.SHOW_GEN_QR));

        // Tomorrow's number and an upper-case DEVTEST change nothing. The whole test counts a
        // single toast.
        enterCode(about, String.valueOf(Integer.parseInt(dayCode()) + 1));
        enterCode(about, "DEVTEST");
        assertFalse(Settings.getBoolean(Settings.SHOW_GEN_QR));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Seven taps on the logo, then the code typed and confirmed. */
    private static void enterCode(Activity about, String code) {
        // Clears earlier dialogs, so getLatestDialog returns only the one these taps open.
        ShadowDialog.reset();
        for (int i = 0; i < 7; i++) Screens.tap(about, R.id.about_circle);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The code goes into the first EditText found in the dialog's view tree.
        find(dialog.getWindow().getDecorView()).setText(code);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming must close the dialog, whatever the code.
        assertFalse(dialog.isShowing());
    }

    private static EditText find(View view) {
        // Depth-first search that returns the first EditText it finds, or null when there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String dayCode() {
        Calendar c = Calendar.getInstance();
        // Adds year, month and day as integers. Calendar months count from 0, hence the + 1. For
        // day 5 of the third month of year Y, the code is Y + 2 + 1 + 5 = Y + 8.
        return String.valueOf(c.get(Calendar.YEAR) + c.get(Calendar.MONTH) + 1 + c.get(Calendar.DAY_OF_MONTH));
    }

}
