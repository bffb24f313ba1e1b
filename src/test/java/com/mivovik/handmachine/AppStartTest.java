/*
 * Checks under Robolectric that starting the app from its launcher intent, once the splash has had
 * its time, ends on HotelManageActivity.
 */
package com.mivovik.handmachine;

import static org.junit.Assert.assertEquals;

import com.mivovik.handmachine.activity.HotelManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherLandsOnTheHotelHubAfterTheSplash() throws Exception {
        // Phone.launch returns whichever activity the splash started, so the class check is the
        // whole test.
        assertEquals(HotelManageActivity.class, Phone.launch().getClass());
    }
}
