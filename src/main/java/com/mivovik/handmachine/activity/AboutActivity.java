/*
 * Shows the about screen: a version label with a letter for the build mode, an app description,
 * and a company label that one channel value overrides. Taps on the logo circle are counted in a
 * field that lasts as long as the activity, and every seventh tap resets the count and opens a
 * text-input dialog. The dialog's OK button compares the typed text with two accepted inputs and
 * can switch on one of two stored flags through Settings, with a toast to confirm.
 */
package com.mivovik.handmachine.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.app.AppContext;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.AppUtil;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.ToastHelper;

public class AboutActivity extends BaseActivity {

    private TextView tvCompany;
    private TextView tvVersion;
    private TextView tvAbout;
    private LinearLayout aboutCircle;
    /**
     * Taps on the logo since the dialog last opened; it goes back to zero on reaching seven.
     */
    private int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbarTitle().setText(getResources().getString(R.string.about));

        tvVersion = (TextView) findViewById(R.id.tv_version);
        // Stays empty unless Config.APP_MODE matches one of the two modes checked below, so any
        // other mode shows the bare version name; a version name X in HOTEL mode reads "V XH".
        String modeSuffix = "";
        if (Config.APP_MODE == Config.HOTEL){
            modeSuffix = "H";
        }
        else if (Config.APP_MODE == Config.APP){
            modeSuffix = "A";
        }
        tvVersion.setText("V " + AppUtil.getAppVersionName(mContext)+modeSuffix);

        tvAbout = (TextView) findViewById(R.id.tv_about);
        tvAbout.setText(getString(R.string.app_name) + getString(R.string.about_func_detail1) + getString(R.string.about_func_detail2));

        aboutCircle = (LinearLayout)findViewById(R.id.about_circle);
        aboutCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // seven taps on the logo open the hidden input dialog
                clickCount++;
                if (clickCount == 7){
                    clickCount = 0;
                    showDialog(getString(R.string.about_dialog_title), null);
                }
            }
        });

        tvCompany = (TextView)findViewById(R.id.company_name);
        AppContext appContext = (AppContext)getApplication();
        // The channel may be null. In that case, and for every channel other than the one value
        // tested below, the company label keeps the text from the layout.
        String channel = appContext.channel;
        if (channel != null) {
            if (!channel.equals("Mivovik")) {
                if (channel.equals("DouWin")) {
                    tvCompany.setText("DouWin");
                }
            }
        }
    }

    private void showDialog(String title, String msg){

        // A new field is made on each call, so every dialog opens with empty input.
        final EditText etInput = new EditText(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setView(etInput);
        // The dialog can't be cancelled by Back or an outside tap, so it closes only through its
        // Cancel or OK button.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.general_cancle), null);

        builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sum of the three numbers DateHelper returns for the current year, month and
                // day; the input must equal its decimal string exactly to set the QR flag.
                int test = DateHelper.getYear() + DateHelper.getMonth() + DateHelper.getDay();
                if (etInput.getText().toString().equals(String.valueOf(test))){
                    Settings.putBoolean("show_gen_qr", true);
                    ToastHelper.showString(mContext, getString(R.string.text_qr_enable));
                }
                else if (etInput.getText().toString().equals("devtest")){
                    Settings.putBoolean("dev_test_enable", true);
                    ToastHelper.showString(mContext, getString(R.string.text_devparamtest));
                }
            }
        });
        builder.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
