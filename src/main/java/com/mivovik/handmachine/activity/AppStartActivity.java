/*
 * Splash screen that waits two seconds after each resume, then opens the start screen chosen by
 * Config.APP_MODE and finishes, so back never returns to it.
 */
package com.mivovik.handmachine.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.app.AppContext;
import com.mivovik.handmachine.app.AppManager;
import com.mivovik.handmachine.config.Config;

public class AppStartActivity extends Activity {

    private static final int REQUEST_CODE = 0;
    private final int SPLASH_DISPLAY_LENGHT = 2000; // 延迟2秒
    private TextView startTv;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity act = AppManager.getActivity(MainActivity.class);
        // If MainActivity is already running, the splash ends at once; finishing inside onCreate
        // skips onResume, so no redirect is scheduled.
        if (act != null && !act.isFinishing()) {
            finish();
        }
        setContentView(R.layout.activity_app_start);

        startTv = (TextView) findViewById(R.id.start_text);

        String channel = ((AppContext)getApplication()).channel;
        // The label changes only for one specific channel value; otherwise the layout's text
        // stays.
        if (channel != null) {
            if (!channel.equals("Mivovik") && channel.equals("DouWin")) {
                startTv.setText("DouWin");
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        enterMainDelay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void enterMainDelay() {
        // A later resume starts the delay again, so only one redirect is pending.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                redirectTo();
            }
        }, SPLASH_DISPLAY_LENGHT);
    }

    private void redirectTo() {
        Intent it;
        // ALL opens MainActivity, HOTEL opens HotelManageActivity, and every other mode falls back
        // to AppModeActivity.
        if (Config.APP_MODE == Config.ALL) {
            it = new Intent(this, MainActivity.class);
        }
        else if (Config.APP_MODE == Config.HOTEL) {
            it = new Intent(this, HotelManageActivity.class);
        }
        else {
            it = new Intent(this, AppModeActivity.class);
        }
        startActivity(it);
        finish();
    }

}
