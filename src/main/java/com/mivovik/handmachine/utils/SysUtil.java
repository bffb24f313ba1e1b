package com.mivovik.handmachine.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

public class SysUtil {

    public static String getWifiIp(Context context) {
        return NetUtils.getWifiIp(context);
    }

    /**
     * This phone's ID: "sy" + 6 upper-case hex digits derived from ANDROID_ID, e.g. "sy3FA07C".
     * QrInputActivity only accepts ids starting with "sy", and the "(ms:…)" code carries 8 chars.
     */
    public static String getID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        int h = String.valueOf(androidId).hashCode();
        return "sy" + String.format(Locale.US, "%06X", (h ^ (h >>> 24)) & 0xFFFFFF);
    }
}
