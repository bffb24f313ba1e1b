package com.mivovik.handmachine.cpl;

import static com.mivovik.handmachine.Phone.text;
import static com.mivovik.handmachine.Phone.type;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.config.Config;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Steps a user takes on the CPL screens. */
class Cpl {

    /** The app in mode 2, through AppModeActivity's door-lock button to CplActivity. */
    static Activity open() throws Exception {
        int mode = Config.APP_MODE;
        Config.APP_MODE = 2;
        try {
            return open(Phone.launch(), R.id.btn_doorlock);
        } finally {
            Config.APP_MODE = mode;
        }
    }

    /** The phone: the BLE bench's (Bluetooth, sounds, clock, link service), and NFC on. */
    static void phone() {
        Bench.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** Taps the view and returns the screen it opens. */
    static Activity open(Activity a, int id) throws Exception {
        Bench.click(a, id);
        return Phone.next(a);
    }

    static Activity subtitle(Activity a) throws Exception {
        return open(a, R.id.toolbar_subtitle);
    }


    /** Taps a row of a list (in edit mode: ticks it). */
    static void tick(Activity a, int listId, int position) {
        Phone.layout(a);
        ListView lv = (ListView) a.findViewById(listId);
        lv.performItemClick(lv.getChildAt(position), position, position);
        Bench.idle();
    }

    /** Taps a row and returns the screen it opens. */
    static Activity row(Activity a, int listId, int position) throws Exception {
        tick(a, listId, position);
        return Phone.next(a);
    }

    /** The child has closed: its result goes back to the screen that opened it. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Bench.idle();
        Phone.layout(parent);
    }


    /** Each row of a list as the texts it shows, joined by spaces. */
    static List<String> rows(Activity a, int listId) {
        Phone.layout(a);
        ListView lv = (ListView) a.findViewById(listId);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(lv.getChildAt(i), row);
            out.add(row.toString().trim());
        }
        return out;
    }

    private static void collect(View v, StringBuilder row) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            row.append(' ').append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), row);
            }
        }
    }
}
