/*
 * Shows a dialog built from dialog_read_unlock whose message can be changed while a read runs. The
 * cancel button closes it first and then calls the optional listener.
 */
package com.mivovik.handmachine.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivovik.handmachine.R;

/**
 * Progress of an unlock-record read: title, spinner, message and a cancel button. Only the
 * button closes it (back and outside taps don't), and only the button fires onCancle.
 */
public class ReadUnlockDialog extends Dialog {

    public interface OnBtnListener {
        void onCancle();
    }

    private TextView mMsg;

    public ReadUnlockDialog(Context context, String title, String msg, final OnBtnListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_read_unlock);
        setCancelable(false);
        ((TextView) findViewById(R.id.views_unlock_title)).setText(title);
        mMsg = (TextView) findViewById(R.id.views_unlock_msg);
        mMsg.setText(msg);
        findViewById(R.id.views_unlock_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the callback, so the dialog is already closed even if the
                // listener throws.
                dismiss();
                // A null listener is allowed; the button then only closes the dialog.
                if (listener != null) {
                    listener.onCancle();
                }
            }
        });
    }

    public static ReadUnlockDialog createDialog(Context context, String title, String msg, OnBtnListener listener) {
        return new ReadUnlockDialog(context, title, msg, listener);
    }

    public void setMsgText(String msg) {
        // mMsg is looked up once in the constructor, so updates work at any time after creation.
        mMsg.setText(msg);
    }
}
