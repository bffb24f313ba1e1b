/*
 * Renders the string passed in the "qr" extra as a QR bitmap and shows it under a title taken from
 * the "title" extra, falling back to a stock label when that extra is empty. The toolbar subtitle
 * acts as a save button. Tapping it asks for confirmation, then a background thread writes the
 * bitmap to a file named after the title while a progress dialog is shown. The UI thread then
 * reports the outcome and dismisses the dialog. Storage write permission is requested at start-up
 * so that the later save can write the file.
 */
package com.mivovik.handmachine.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.qrcode.QRCodeUtil;
import com.mivovik.handmachine.utils.FileUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.IOException;

public class GenQrActivity extends BaseActivity {
    private ImageView qrImg;
    private String title;
    private Bitmap qrBitmap;

    private CustomProgressDialog loadDialog;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_genqr;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty title extra falls back to the stock QR label, and whichever title is chosen
        // also names the saved file in showAskDialog.
        title = getIntent().getExtras().getString("title").isEmpty()?getResources().getString(R.string.text_qr):getIntent().getExtras().getString("title");
        getToolbarTitle().setText(title);
        getSubTitle().setText(getString(R.string.text_save));
        String content= getIntent().getExtras().getString("qr");
        qrImg = findViewById(R.id.qr_img);

        // The bitmap is kept in a field because the save thread writes this same image instead of
        // generating it again.
        qrBitmap = QRCodeUtil.createImage(content,400,400,null);
        qrImg.setImageBitmap(qrBitmap);
        requestPermission();
    }


    private void requestPermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            // Asks only when write permission is not yet granted, and the answer is not waited
            // for, so the QR image is shown either way.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},9897);
        }
        ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        // The subtitle was given the save label in onCreate, so a tap here starts the save flow,
        // which runs only after the user confirms.
        showAskDialog(getString(R.string.text_ask_save));
    }

    private void showAskDialog(String askString){
        AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);
        alterDialog.setTitle(null);
        alterDialog.setMessage(askString);
        alterDialog.setNegativeButton(getString(R.string.general_cancle),null);
        alterDialog.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showDialog(getString(R.string.general_operating));
                // File writing runs off the UI thread so the progress dialog keeps drawing while
                // the image is written.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        boolean isOK;
                        try {
                            // For a title "Lobby" the file is named "Lobby_qr.jpg"; an IOException
                            // marks the save as failed instead of propagating.
                            FileUtil.saveBitmap(mContext,qrBitmap,title+"_qr.jpg");
                            isOK = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            isOK = false;
                        }
                        // The anonymous Runnable can only read a final local, so the result is
                        // copied here.
                        final boolean isOkFinal = isOK;
                        // The toast and the dialog must be touched on the UI thread, hence the hop
                        // back from the worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showString(mContext,isOkFinal?getString(R.string.text_save_success):getString(R.string.text_save_fail));
                                closeDialog();
                            }
                        });
                    }
                }.start();
            }
        });
        alterDialog.show();
    }

    private void showDialog(String msg) {
        // The dialog is created lazily and reused; if it is already visible, only its message
        // changes.
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }

        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        } else {
            loadDialog.setMessage(msg);
        }
    }
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            // Cleared so that the next showDialog builds a fresh dialog.
            loadDialog = null;
        }
    }
}
