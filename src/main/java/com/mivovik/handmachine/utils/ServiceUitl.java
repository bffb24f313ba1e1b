/*
 * Checks whether a service with the given class name is among the running services that
 * ActivityManager reports.
 */
package com.mivovik.handmachine.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUitl {

    /** className is the service's full class name. */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // The match is exact on the full class name, so a simple class name never matches.
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
