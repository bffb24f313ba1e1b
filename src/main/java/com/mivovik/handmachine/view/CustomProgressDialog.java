/*
 * Builds a title-less dialog from dialog_progress whose message text can be changed after
 * creation.
 */
package com.mivovik.handmachine.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.mivovik.handmachine.R;

/** A spinner with a message. */
public class CustomProgressDialog extends Dialog {
    private TextView mMessage;

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        // Only outside taps are blocked; the dialog keeps Dialog's default cancelable state, so
        // back still closes it.
        setCanceledOnTouchOutside(false);
        // The view is looked up after setContentView, so setMessage works at any time after
        // construction.
        mMessage = (TextView) findViewById(R.id.views_progress_msg);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context);
    }

    public void setMessage(String msg) {
        mMessage.setText(msg);
    }
}
