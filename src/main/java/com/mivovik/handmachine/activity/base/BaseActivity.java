/*
 * Builds every screen from one base layout: the subclass's layout from getLayoutId() is inflated
 * into the base content area, under a toolbar whose own title and subtitle views take the place of
 * the action bar title. Each instance registers with AppManager from onCreate until onDestroy. The
 * home arrow appears when isShowBacking() returns true and acts like the back key. Tapping the
 * subtitle calls subTitleOnClick(), which subclasses override.
 */
package com.mivovik.handmachine.activity.base;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.app.AppManager;
import com.mivovik.handmachine.utils.ToastHelper;

/**
 * Every screen: the toolbar (title, subtitle, back arrow) above the screen's own layout, and the
 * tip and error sounds.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context mContext;
    private TextView mToolbarTitle;
    private TextView mToolbarSubTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        AppManager.addActivity(this);
        setContentView(R.layout.activity_base);
        // Subclasses must not call setContentView again, or the toolbar layout is lost; their
        // layout is attached under base_content instead.
        getLayoutInflater().inflate(getLayoutId(), (ViewGroup) findViewById(R.id.base_content), true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mToolbarSubTitle = (TextView) findViewById(R.id.toolbar_subtitle);
        mToolbarSubTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subTitleOnClick();
            }
        });
        setSupportActionBar(toolbar);
        // Hides the built-in title so that only toolbar_title shows text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isShowBacking());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.removeActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The layout resource placed under base_content; it must be a valid layout id.
     */
    protected abstract int getLayoutId();

    protected boolean isShowBacking() {
        return false;
    }

    public TextView getToolbarTitle() {
        return mToolbarTitle;
    }

    public TextView getSubTitle() {
        return mToolbarSubTitle;
    }

    public void subTitleOnClick() {
    }

    /** The status bar takes the toolbar's dark colour. */
    protected void setStatusBarCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    /**
     * Each call makes its own player, which is released when its sound completes, so overlapping
     * tips each play to the end.
     */
    public void playTips() {
        MediaPlayer player = MediaPlayer.create(this, R.raw.tips);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }

    public void playError() {
        ToastHelper.playError(this);
    }
}
