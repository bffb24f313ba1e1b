package com.mivovik.handmachine.net;

import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.mivovik.handmachine.activity.PcTransportActivity;
import com.mivovik.handmachine.devices.PcSoftware;
import com.mivovik.handmachine.reciever.PCRiciever;
import com.mivovik.handmachine.service.MivovikUsbService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/** The phone's side of the PC link in tests: its servers run as Android runs them. */
public class PcLink {

    /** Creates and starts the service of this type that the app asked for (startService), as Android does. */
    public static <T extends Service> ServiceController<T> startRequested(Class<T> type) {
        for (Intent it : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (it.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildService(type, it).create().startCommand(0, 1);
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Runs the main looper until the condition holds: the servers report from MINA's threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    /** True when the activity the app started last is of this type. */
    public static boolean opened(Class<?> type) {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }

    /** Counts the broadcasts of one PC link action. */
    public static int[] count(String action) {
        final int[] n = {0};
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                n[0]++;
            }
        }, new IntentFilter(action));
        return n;
    }

    /**
     * Fills the DB the way the PC link does: the PC stand-in uploads its hotel (pc_upload.hex)
     * to a MivovikUsbService; returns once the phone has closed the session.
     */
    public static void fill() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MivovikUsbService> usb = Robolectric.buildService(MivovikUsbService.class).create().startCommand(0, 1);
        try {
            final int[] closed = count(PCRiciever.PC_ONCLOSED_ACTION);
            PcSoftware.upload(PcSoftware.USB_PORT);
            await(() -> closed[0] == 1);
        } finally {
            usb.destroy();
            // the transfer screen PCRiciever opened has come and gone
            if (opened(PcTransportActivity.class)) {
                Shadows.shadowOf(app).getNextStartedActivity();
            }
        }
    }
}
