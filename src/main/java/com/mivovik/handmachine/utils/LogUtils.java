package com.mivovik.handmachine.utils;

import android.content.Context;
import android.util.Log;

public class LogUtils {
    // Tag for e(msg); init sets it to the package name.
    private static String sTag = "handmachine";

    public static void init(Context context) {
        sTag = context.getPackageName();
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(sTag, msg);
    }
}
