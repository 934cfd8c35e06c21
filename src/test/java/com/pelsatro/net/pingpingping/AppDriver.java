package com.pelsatro.net.pingpingping;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its host device and its user do: a Wi-Fi connection on this machine, the
 * check-IP page's stand-in, the activity started, scans awaited, rows read and preferences edited.
 */
final class AppDriver {
    static final String MAC = "b8:27:eb:12:34:56";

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

    static void connectWifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setMacAddress(MAC);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static void setPref(int keyResId, String value) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(keyResId), value).commit();
    }

    static String pref(int keyResId) {
        Context context = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(keyResId), null);
    }

    static ActivityController<PingMainActivity> start() {
        return Robolectric.buildActivity(PingMainActivity.class).setup();
    }

    /** Lets background work post to the main thread, and time pass, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the title carries a scan's count. */
    static void awaitScan(final PingMainActivity activity) throws InterruptedException {
        await(() -> String.valueOf(activity.getTitle()).contains("("));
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

    /** The title of the row that the list shows for host, which a user taps or long-presses. */
    static TextView shownTitle(PingMainActivity activity, String host) {
        ListView list = (ListView) activity.findViewById(R.id.results_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.item_title);
            if (title != null && host.equals(title.getText().toString())) {
                return title;
            }
        }
        throw new AssertionError(host + " is not shown");
    }

    /** Taps the preference in the settings list and gives its editor the value. */
    static void editPreference(PingMainActivity activity, int keyResId, String value) {
        Preference pref = activity.settingsFragment.getPreferenceScreen()
                .findPreference(activity.getString(keyResId));
        ListView list = (ListView) activity.settingsFragment.getView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).getEditText().setText(value);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            CharSequence[] values = ((ListPreference) pref).getEntryValues();
            for (int i = 0; i < values.length; i++) {
                if (values[i].toString().equals(value)) {
                    dialog.getListView().performItemClick(dialog.getListView().getChildAt(i), i, i);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
