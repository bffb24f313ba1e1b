package com.mivovik.handmachine.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.activity.AppStartActivity;
import com.mivovik.handmachine.activity.MainActivity;
import com.mivovik.handmachine.ble.Bench;
import com.mivovik.handmachine.app.AppManager;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.service.WifiTransService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** Test helpers of the setting screens: taps, the app started in a mode, a WiFi module on 127.0.0.1. */
class Screens {

    private static ServerSocket module;
    private static WifiTransService link;

    /** Taps the view and opens the screen it started. */
    static Activity open(Activity from, int id) throws Exception {
        tap(from, id);
        return Phone.next(from);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The class of the app's screen the activity started last, or null; takes all its starts. */
    static String started(Activity from) {
        String last = null;
        for (Intent it; (it = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (last == null && it.getComponent() != null) last = it.getComponent().getShortClassName().replaceAll(".*\\.", "");
        }
        return last;
    }

    /** Starts the app in the given mode (splash first) and returns where it lands. */
    static Activity start(int mode) throws Exception {
        gone();
        Config.APP_MODE = mode;
        return Phone.launch();
    }

    /** MainActivity with the given tab (0 hand machine, 1 programmer, 2 setting) in front. */
    static MainActivity tab(MainActivity main, int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        ShadowLooper.idleMainLooper();
        Phone.layout(main);
        return main;
    }

    /**
     * Starts the app in mode 0 with a WiFi module listening on 127.0.0.1 (the link binds it when
     * the transfer method is WiFi) and returns MainActivity once the link is up.
     */
    static MainActivity mainWithModule() throws Exception {
        gone();
        Config.APP_MODE = 0;
        module = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Activity splash = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Android creates the service when MainActivity binds it; Robolectric needs it handed over,
        // after the splash so that the link's first news reaches MainActivity.
        link = Bench.bindWifi(module.getLocalPort());
        MainActivity main = (MainActivity) Phone.next(splash);
        Bench.await(main::isBleDicovered);
        return main;
    }

    /** Puts back the static state the tests change. */
    static void reset() throws Exception {
        if (link != null) link.onDestroy();
        if (module != null) module.close();
        link = null;
        module = null;
        Bench.reset();
        gone();
    }

    /** A new start has no screen left; one left in the stack would make the splash finish at once. */
    private static void gone() {
        Activity a;
        while ((a = AppManager.getActivity(MainActivity.class)) != null) AppManager.removeActivity(a);
    }
}
