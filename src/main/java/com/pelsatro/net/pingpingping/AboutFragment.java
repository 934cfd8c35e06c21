/*
 * Builds an HTML about page each time the fragment resumes, showing the app name, the installed
 * version from the package manager, and three usage counters read from the default shared
 * preferences. The view is inflated in onCreateView. updateView looks its text view up through
 * getView(), so it can only run after inflation, and onResume provides that order. The counters
 * are only read here: MainFragment increments them, and a counter that was never written shows 0.
 */
package com.pelsatro.net.pingpingping;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatro.net.pingpingping.v4preference.PreferenceFragment;

/**
 * Shows the app name, version and usage statistics.
 */
public class AboutFragment extends PreferenceFragment {
    public static final String TAG = "PingAbout";

    public AboutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The inflated layout must contain the R.id.text view that updateView fills.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume, not once in onCreate, shows counters that grew while this
        // fragment was hidden.
        updateView();
    }

    private void updateView() {
        TextView tv = (TextView) getView().findViewById(R.id.text);
        // These keys are the same ones MainFragment writes with putInt, so getInt reads them
        // without a type clash.
        int open_num = getSharedPrefVal("stats_open_num", 0);
        int scanned_num = getSharedPrefVal("stats_scanned_num", 0);
        int found_num = getSharedPrefVal("stats_found_num", 0);

        String text = "";
        text += String.format("<h1>%s</h1>", getString(R.string.app_name));
        // This fallback text stays if the package lookup below throws.
        String version = getString(R.string.not_available);
        try {
            // Flags 0 asks only for basic package info, which already carries versionName.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        text += String.format("%s: %s<br>", getString(R.string.version_label), version);
        text += String.format("<h2>%s</h2>", getString(R.string.statistics_label));
        text += String.format("%s: %d<br>", getString(R.string.opened_num), open_num);
        text += String.format("%s: %d<br>", getString(R.string.scanned_num), scanned_num);
        text += String.format("%s: %d<br>", getString(R.string.responded_num), found_num);

        // Html.fromHtml turns the h1, h2 and br tags into styled text for the TextView.
        tv.setText(Html.fromHtml(text));
    }

    public String getSharedPrefVal(String key, String def) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPref.getString(key, def);
    }

    public int getSharedPrefVal(String key, int def) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPref.getInt(key, def);
    }


}
