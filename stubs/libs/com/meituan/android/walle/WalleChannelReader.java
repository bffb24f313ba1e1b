// Stand-in for Walle's channel reader (com.meituan.android.walle, not served here). The real one
// reads the APK signing block; our packaging convention instead writes the channel name as plain
// text into the zip entry META-INF/channel of the APK.
package com.meituan.android.walle;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class WalleChannelReader {
    private static final String CHANNEL_ENTRY = "META-INF/channel";

    /** The channel written into the installed APK, or null when there is none. */
    public static String getChannel(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null || !new File(apk).isFile()) return null;
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry(CHANNEL_ENTRY);
            if (entry == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] buf = new byte[256];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            String channel = out.toString("UTF-8").trim();
            return channel.isEmpty() ? null : channel;
        } catch (IOException e) {
            return null; // not a zip
        }
    }
}
