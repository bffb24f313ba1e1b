package com.mivovik.handmachine.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

    /** versionName from the manifest, "" if the package can't be read. */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
