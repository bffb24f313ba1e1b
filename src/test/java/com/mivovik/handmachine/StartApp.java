package com.mivovik.handmachine;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.mivovik.handmachine.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app under Robolectric as a phone does, with
 * Config.APP_MODE from -Dmode (1 when not given), prints the screen it lands on and saves a
 * screenshot in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Config.APP_MODE = Integer.parseInt(System.getProperty("mode", "1"));
        Activity screen = Phone.launch();
        TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
        if (tabs != null) {
            // Robolectric's TabHost shadow adds the tab indicators to the host itself; they
            // belong in the TabWidget, as on a phone.
            while (tabs.getChildCount() > 1) {
                View indicator = tabs.getChildAt(1);
                tabs.removeView(indicator);
                tabs.getTabWidget().addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            tabs.getTabWidget().setCurrentTab(tabs.getCurrentTab());
        }
        File png = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        Phone.screenshot(screen, png);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Phone.texts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
