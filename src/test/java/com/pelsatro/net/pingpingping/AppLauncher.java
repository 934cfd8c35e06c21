package com.pelsatro.net.pingpingping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host: the device's Wi-Fi is on this machine, the first scan runs by
 * itself, and what the screen shows is printed. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppDriver.connectWifi("127.0.0.1");
        PingMainActivity activity = AppDriver.start().get();
        AppDriver.awaitScan(activity);
        System.out.println(activity.getTitle());
        System.out.println(activity.getSupportActionBar().getSubtitle());
        for (String row : AppDriver.rows(activity)) {
            System.out.println(row);
        }
    }
}
