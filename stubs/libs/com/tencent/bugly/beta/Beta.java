// Stand-in for Tencent Bugly's upgrade module (com.tencent.bugly.beta): keeps the settings and, with
// no server to ask, answers every check with "latest version".
package com.tencent.bugly.beta;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.tencent.bugly.Bugly;

import java.util.ArrayList;
import java.util.List;

public class Beta {
    public static List<Class<? extends Activity>> canShowUpgradeActs = new ArrayList<>();
    public static boolean canShowApkInfo = true;
    public static boolean enableHotfix = true;
    public static String strUpgradeDialogUpgradeBtn;
    public static String strUpgradeDialogCancelBtn;
    public static String strUpgradeDialogFeatureLabel;
    public static String strToastCheckingUpgrade;
    public static String strToastYourAreTheLatestVersion;

    /** Shows the "checking" then the "latest version" toast, using the context given to Bugly.init. */
    public static void checkUpgrade() {
        Context context = Bugly.applicationContext;
        if (context == null) return; // Bugly.init not called
        Toast.makeText(context, strToastCheckingUpgrade, Toast.LENGTH_SHORT).show();
        Toast.makeText(context, strToastYourAreTheLatestVersion, Toast.LENGTH_SHORT).show();
    }
}
