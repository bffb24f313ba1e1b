// Stand-in for Tencent Bugly (com.tencent.bugly): its servers can't be reached, so this only keeps
// the settings it is given and sends nothing.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    public static Context applicationContext;
    public static String appChannel;
    public static String appId;
    public static boolean debug;

    public static void setAppChannel(Context context, String channel) {
        appChannel = channel;
    }

    public static void init(Context context, String id, boolean isDebug) {
        applicationContext = context.getApplicationContext();
        appId = id;
        debug = isDebug;
    }
}
