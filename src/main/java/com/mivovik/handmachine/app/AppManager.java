/*
 * Static registry of live activities. getActivity walks the stack from the oldest entry and
 * returns the first activity whose exact class matches, so a subclass instance never matches its
 * parent class; it returns null when none is alive.
 */
package com.mivovik.handmachine.app;

import android.app.Activity;

import java.util.Stack;

/**
 * The activities alive now, added by BaseActivity when created and removed when destroyed.
 */
public class AppManager {

    private static Stack<Activity> activityStack = new Stack<Activity>();

    public static void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public static Activity getActivity(Class<?> cls) {
        for (Activity activity : activityStack) {
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }
}
