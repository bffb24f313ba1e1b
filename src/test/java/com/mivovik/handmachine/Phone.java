/*
 * Helpers that drive the app's activities under Robolectric the way a phone user would. launch
 * builds the package's launcher activity from its launch intent and runs the main looper past its
 * delay. It then hands over to next, which builds the activity last started by the given activity,
 * or else by the application. Each screen built through next is measured and laid out at a fixed
 * 540 by 960 pixels, so reading texts and taking screenshots see real sizes. texts walks the
 * visible view tree depth first, and screenshot draws the laid-out decor view into a PNG file.
 */
package com.mivovik.handmachine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the app as a phone user would: starts it, follows the screens it opens, reads them. */
public class Phone {

    /** Starts the launcher activity as Android does, lets the splash pass and returns where it lands. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives an intent whose component is the manifest's launcher
        // activity; loading the class by that name works whichever activity that is.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Two seconds of main-looper time let delayed posts run, so the splash has started its
        // next screen before next looks for it.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return next(splash);
    }

    /** Opens the activity that the given one started last. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // A start made through the application context is recorded on the application's shadow,
        // not the activity's, so that record is checked second.
        if (intent == null) {
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Runs the work the new screen posted during setup before it is laid out.
        ShadowLooper.idleMainLooper();
        layout(activity);
        return activity;
    }

    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs give the decor view exactly 540 by 960 whatever its children ask for;
        // layout then places it at the origin at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 540, 960);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The texts a user sees, in screen order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view is skipped along with its whole subtree, so texts lists only what
        // shows.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextView subclasses, so their labels are collected too; empty texts add
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        // Lays out again so the decor view has the 540 by 960 size that the bitmap takes from it.
        layout(activity);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates any missing folders above the file before writing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
