/*
 * Shows user messages either as a plain long Android toast or as an error-styled TastyToast
 * together with an error sound. playError creates a new MediaPlayer on each call.
 */
package com.mivovik.handmachine.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.sdsmdg.tastytoast.TastyToast;
import com.mivovik.handmachine.R;

public class ToastHelper {

    public static void showString(Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    public static void showStringErr(Context context, String info) {
        TastyToast.makeText(context, info, TastyToast.LENGTH_LONG, TastyToast.ERROR);
        playError(context);
    }

    public static void playError(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.error);
        mp.setLooping(false);
        mp.start();
        // The completion listener releases the player after playback ends, so each call frees its
        // own player.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }
}
