/*
 * Keeps the application context in a static field from onCreate, so code without a Context can
 * reach it through context(); it is null until the Application's onCreate has run.
 */
package com.mivovik.handmachine.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public class BaseApplication extends Application {

    private static Context _context;

    /** SharedPreferences.Editor.apply() exists from Gingerbread (API 9) on. */
    public static boolean isAtLeastGB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    @Override
    public void onCreate() {
        super.onCreate();
        _context = getApplicationContext();
    }

    public static Context context() {
        return _context;
    }
}
