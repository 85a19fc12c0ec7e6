/*
 * Launches the app through Launcher and checks the home screen. The application and activity must
 * be the app's own classes, the tab layout visible and the pager shown.
 */
package com.zalrebex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theAppStartsOnTheHomeScreenWithItsTabsAndPager() throws Exception {
        Activity activity = Launcher.launch();
        assertTrue(activity.getApplication() instanceof MainApp);
        assertTrue(activity instanceof MainActivity);
        MainActivity home = (MainActivity) activity;
        assertEquals(View.VISIBLE, home.getTabLayout().getVisibility());
        assertTrue(home.getBinding().pager.isShown());
        // Equal counts mean each tab has exactly one pager page behind it.
        assertEquals(home.getBinding().pager.getAdapter().getCount(), home.getTabLayout().getTabCount());
    }
}
