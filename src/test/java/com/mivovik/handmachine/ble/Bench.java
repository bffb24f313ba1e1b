package com.mivovik.handmachine.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.devices.Lock;
import com.mivovik.handmachine.model.HandmachineFucModel;
import com.mivovik.handmachine.service.BluetoothLeService;
import com.mivovik.handmachine.service.WifiTransService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The BLE tests' bench: gives the screens their link service and keeps a back stack as Android
 * does (the screen below is paused; a finished screen is destroyed and the one below resumes).
 */
public class Bench {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Bluetooth on, Config as the first commit starts, and the screens' bindService reaches a BluetoothLeService. */
    public static void reset() {
        stack.clear();
        Config.APP_MODE = 1;
        Config.TRANSFER_METHOD = 0;
        Config.BLE_MOUDLE = 0;
        Config.ENABLE_RESEND = true;
        Config.WIFI_TRANSFER_IP = "127.0.0.1"; // never the module address written in Config
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock, not 1970
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the tips and error sounds play
        bind(BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    /** WifiTransService for the module at 127.0.0.1:port; binding it connects. */
    public static WifiTransService bindWifi(int port) {
        Config.WIFI_TRANSFER_IP = "127.0.0.1";
        Config.WIFI_TRANSFER_PORT = port;
        WifiTransService s = Robolectric.setupService(WifiTransService.class);
        bind(WifiTransService.class, s.onBind(null));
        return s;
    }

    private static void bind(Class<?> service, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), binder);
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return screen.cast(push(new Intent(RuntimeEnvironment.getApplication(), screen)));
    }

    public static Activity start(Intent it) {
        return push(it);
    }

    /** Opens the screen the top one started last (skipping system requests, such as for a permission). */
    public static Activity next() {
        Intent it = shadowOf(top()).getNextStartedActivity();
        while (it != null && it.getComponent() == null) {
            it = shadowOf(top()).getNextStartedActivity();
        }
        return push(it != null ? it : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Activity push(Intent it) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup();
            stack.add(c);
            idle();
            Phone.layout(c.get());
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        idle(0);
    }

    /** Runs the main looper for ms, then closes finished screens. */
    public static void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                if (i == stack.size() - 1) {
                    c.pause();
                    if (i > 0) {
                        stack.get(i - 1).resume();
                    }
                }
                c.stop().destroy();
                stack.remove(i);
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** Runs the main looper until cond holds, at most 5 s: the WiFi link and some screens answer from threads. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.yield();
        }
    }

    public static Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the hub's grid button with this id. */
    public static void tapGrid(Activity hub, int btnId) {
        AdapterView<?> grid = (AdapterView<?>) hub.findViewById(R.id.handmachine_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object m = grid.getAdapter().getItem(i);
            if (m instanceof HandmachineFucModel && ((HandmachineFucModel) m).getBtnId() == btnId) {
                grid.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + btnId);
    }

    /** On the scan screen: the scan starts, the locks advertise, the user taps the row of pick. */
    public static void connect(Activity scan, Lock pick, Lock... others) {
        idle(1000);
        for (Lock l : others) {
            l.advertise();
        }
        pick.advertise();
        idle();
        ListView list = (ListView) scan.findViewById(R.id.scanble_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BluetoothDevice) list.getAdapter().getItem(i)).getAddress().equals(pick.address)) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError(pick.name + " not listed");
    }

    /** From the hub: the subtitle opens the scan screen, and the lock is connected there. */
    public static void scanAndConnect(Activity hub, Lock lock) {
        ((com.mivovik.handmachine.activity.base.BaseActivity) hub).getSubTitle().performClick();
        connect(next(), lock);
    }
}
