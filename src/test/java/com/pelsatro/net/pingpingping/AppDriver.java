package com.pelsatro.net.pingpingping;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import checkip.CheckIpPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as its host device does: a Wi-Fi connection on this machine, the check-IP page's
 * stand-in, the activity started, and scans awaited until the title shows their count.
 */
final class AppDriver {
    static final String MAC = "b8:27:eb:12:34:56";

    static void connectWifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setMacAddress(MAC);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * The check-IP page's stand-in runs once per class loader; the JVM's HTTP proxy settings point
     * the app at it. Loopback addresses, which the scans use, bypass the proxy.
     */
    static {
        try {
            int port = CheckIpPage.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setPref(int keyResId, String value) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(keyResId), value).commit();
    }

    static PingMainActivity start() {
        return Robolectric.buildActivity(PingMainActivity.class).setup().get();
    }

    /** Lets background work post to the main thread until the title carries a scan's count. */
    static void awaitScan(PingMainActivity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!String.valueOf(activity.getTitle()).contains("(")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each list row as the screen shows it: its icons, then its visible texts. */
    static List<String> rows(PingMainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.results_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(describe(adapter.getView(i, null, list)).trim());
        }
        return rows;
    }

    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ImageView) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            return "[" + view.getResources().getResourceEntryName(res) + "] ";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += describe(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
