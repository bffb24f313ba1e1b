/*
 * Checks that the start screen's text comes from the channel stored in the installed APK. Each
 * test application writes a zip with a META-INF/channel entry and points its sourceDir at that
 * file before AppContext.onCreate runs. The channel DouWin shows up as the start text, while
 * Mivovik leaves the app name.
 */
package com.mivovik.handmachine.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.mivovik.handmachine.Phone;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AppStartActivity;
import com.mivovik.handmachine.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 5: the channel the installed APK carries, read at start, names the start screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /** The app installed from an APK that the packaging step gave the channel DouWin. */
    public static class DouWinApp extends AppContext {
        @Override
        public void onCreate() {
            // The APK must be in place before super.onCreate, where the channel is read.
            install(this, "DouWin");
            super.onCreate();
        }
    }

    public static class MivovikApp extends AppContext {
        @Override
        public void onCreate() {
            install(this, "Mivovik");
            super.onCreate();
        }
    }

    /** Writes an APK (a zip) whose META-INF/channel names the channel and installs it as the app's. */
    static void install(Application app, String channel) {
        try {
            // The temp file is removed when the JVM exits.
            File apk = File.createTempFile("handmachine", ".apk");
            apk.deleteOnExit();
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
            zip.putNextEntry(new ZipEntry("META-INF/channel"));
            zip.write(channel.getBytes("UTF-8"));
            zip.close();
            // Points the application at this zip as its installed APK file.
            app.getApplicationInfo().sourceDir = apk.getPath();
        } catch (Exception e) {
            // Checked I/O and encoding errors are rethrown unchecked, so onCreate needs no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    @Config(application = DouWinApp.class)
    public void theDouWinChannelNamesTheStartScreen() {
        Activity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        assertEquals("DouWin", Phone.text(start, R.id.start_text));
    }

    @Test
    @Config(application = MivovikApp.class)
    public void anyOtherChannelKeepsTheAppName() {
        Activity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        // A channel other than DouWin leaves the app's own name on the start screen.
        assertEquals("Hand Machine", Phone.text(start, R.id.start_text));
    }
}
