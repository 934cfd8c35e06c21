package com.pelsatro.net.pingpingping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test for each job of the app, driven through PingMainActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void startShowsPagesMenuAndBeginsTheFirstScan() throws Exception {
        AppDriver.connectWifi("127.0.0.1");
        PingMainActivity activity = AppDriver.start();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertSame(activity.settingsFragment, ((PingMainActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(1));
        assertTrue(activity.findViewById(R.id.indicator).isShown());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[]{R.id.action_run, R.id.action_share, R.id.action_settings, R.id.action_about}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertTrue(menu.findItem(R.id.action_loading).isVisible());
        assertEquals("local:80", activity.getSupportActionBar().getSubtitle());

        AppDriver.awaitScan(activity);
        assertTrue(String.valueOf(activity.getTitle()).startsWith("Ping Ping Ping ("));
    }

    @Test
    public void eachRunShowsTheExternalAddressThatTheCheckIpPageSaw() throws Exception {
        AppDriver.connectWifi("127.0.0.1");
        AppDriver.setPref(R.string.search_expr_title, "127.0.0.1");
        PingMainActivity activity = AppDriver.start();
        AppDriver.awaitScan(activity);
        assertTrue(AppDriver.rows(activity).contains("External IP: 127.0.0.1"));
    }
}
