/*
 * Finishes the activity when back is pressed twice within 2000 ms; the first press records its
 * time and shows a toast.
 */
package com.mivovik.handmachine.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mivovik.handmachine.R;

/**
 * Back twice within 2 s finishes the activity; the first press shows a hint.
 */
public class DoubleClickExitHelper {
    private final Activity mActivity;
    private long mLastBack;

    public DoubleClickExitHelper(Activity activity) {
        mActivity = activity;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        long now = System.currentTimeMillis();
        // mLastBack starts at 0, so the first press shows the toast; presses at t and t+1500
        // finish, while t and t+2500 only toast again.
        if (now - mLastBack < 2000) {
            mActivity.finish();
        } else {
            mLastBack = now;
            Toast.makeText(mActivity, R.string.views_press_again_exit, Toast.LENGTH_SHORT).show();
        }
        // Back is always consumed here, so the caller should return this value and not pass the
        // key on.
        return true;
    }
}
