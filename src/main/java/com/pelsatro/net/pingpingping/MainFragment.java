/*
 * Runs repeated reachability scans of a configured address range and shows the results in a list.
 * onCreateOptionsMenu keeps the menu and calls resume, which fetches the external IP and calls
 * doRun(1). doRun starts a ScanTask through startRun once the menu exists and no scan is loading.
 * The task expands the address expression plus two reference hosts, scans them in the background,
 * then copies results into static maps and calls updateResultsList. That rebuilds viewData and
 * either stops or reposts mMainTimer after the refresh delay. Most state is static, so it outlives
 * any one fragment instance. MAC notes load from preferences in onCreate and save in onStop.
 */
package com.pelsatro.net.pingpingping;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MainFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "PingMain";
    /**
     * Set by expandLocalExpr from PingHelper.getInternalIp.
     */
    public static String internalIp;

    /**
     * These static view references are replaced in every onCreateView and are used by
     * updateResultsList to redraw.
     */
    static IpAdapter mAdapter;
    static ListView mlistView;
    static SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;
    private static Menu mMenu = null;
    /**
     * The adapter displays this exact list, so it is only ever cleared and refilled, never
     * reassigned.
     */
    public static ArrayList<Model> viewData = new ArrayList<Model>();
    public static String externalIp = "Rerun to get IP";
    public static String localMac = "Rerun to find MAC address";
    /**
     * Filled once from the raw OUI resource on a background thread in onResume.
     */
    public static final ConcurrentHashMap<String, String> macLookup = new ConcurrentHashMap<String, String>();
    /**
     * Round-trips through the mac_notes_json preference as a JSON object.
     */
    public static final ConcurrentHashMap<String, String> macToNote = new ConcurrentHashMap<String, String>();
    /**
     * Holds the latest finished scan; onPostExecute overwrites it and shareIntent reads it
     * together with mResultExtras.
     */
    private static final ConcurrentHashMap<String, Integer> mResults = new ConcurrentHashMap<String, Integer>();
    private static final ConcurrentHashMap<String, String> mResultExtras = new ConcurrentHashMap<String, String>();

    /**
     * Whether scanning should repeat; set or toggled only through doRun, and read by mMainTimer.
     */
    public static boolean running = false;

    final static Handler mHandler = new Handler();
    /**
     * Built in resume; when it runs, it starts another scan only if the menu exists and running is
     * still true.
     */
    static Runnable mMainTimer = null;


    /**
     * Only ever 0 or 1: 1 while a ScanTask is between onPreExecute and onPostExecute, which stops
     * doRun from starting a second scan.
     */
    private static int loadingCount = 0;
    /**
     * Counts, per instance, how many scans each IP has answered in; it keeps growing across
     * reruns.
     */
    public ConcurrentHashMap<String, Integer> resultCounts = new ConcurrentHashMap<String, Integer>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Bumps the open counter that AboutFragment displays.
        setSharedPrefVal("stats_open_num", getSharedPrefVal("stats_open_num", 0) + 1);

        String macNotesJson = getSharedPrefVal("mac_notes_json", "{}");

        Gson gson = new Gson();

        // The "{}" default parses to an empty map, so the first launch starts with no notes.
        Map<String, String> macNotesMap = gson.fromJson(macNotesJson, new TypeToken<Map<String, String>>(){}.getType());

        // Clearing first makes the stored notes replace, not merge with, whatever the static map
        // held.
        macToNote.clear();
        macToNote.putAll(macNotesMap);
        Log.i(TAG, "mac_notes_json: " + macNotesJson);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Serialises the notes map the same way onCreate reads it back, as one flat JSON object.
        JSONObject jsonObject = new JSONObject(macToNote);
        setSharedPrefVal("mac_notes_json", jsonObject.toString());
        Log.i(TAG, "mac_notes: " + jsonObject.toString());
    }

    private ActionBarActivity getActionBarActivity() {
        return (ActionBarActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.results_view, container, false);
        mAdapter = new IpAdapter(inflater.getContext(), initialResults());
        mlistView = (ListView) rootView.findViewById(R.id.results_list);
        mlistView.setOnItemClickListener(this);
        mlistView.setAdapter(mAdapter);
        // The wrapper adds the bottom swing-in animation; the second setAdapter makes the wrapper
        // what the list actually shows.
        swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
        swingBottomInAnimationAdapter.setAbsListView(mlistView);
        mlistView.setAdapter(swingBottomInAnimationAdapter);
        return rootView;
    }


    @Override
    public void onResume() {
        Log.d(TAG, "onResume loadingCount:" + loadingCount + " running:" + running);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The size check skips reloading on later resumes once the table has been filled.
                if (macLookup.size() <= 0)
                    PingHelper.ouiFileToHash(getActivity(), R.raw.oui_new, macLookup);
            }
        }).start();


        super.onResume();
    }

    @Override
    public void onPause() {
        // Cancels the pending rerun and clears loadingCount, then doRun(0) marks scanning stopped
        // so nothing restarts while paused.
        stopRefresh();

        doRun(0);

        super.onPause();
        getActivity().setTitle(getActivity().getString(R.string.app_name));

        BackupManager bm = new BackupManager(getActivity());
        // Tells the backup service that preference data has changed.
        bm.dataChanged();

    }

    /**
     * Called from onCreateOptionsMenu, so the first scan starts only once the menu exists.
     */
    public void resume() {

        new PingHelper.GetExternalIpTask().execute();

        doRun(1);
        // The timer is reassigned only after doRun(1), so the removeCallbacks in that first
        // startRun targets the previous timer.
        mMainTimer = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "running: " + running);
                if (mMenu != null) {
                    if (running) {
                        new PingHelper.GetExternalIpTask().execute();
                        doRun(1);
                    }
                }
            }
        };


    }

    /**
     * Sets the flag rather than counting, so overlapping calls never stack. Once loading ends it
     * hides the spinner item and re-enables the run item.
     */
    public static void setLoading(boolean loading) {
        loadingCount = (loading) ? 1 : 0;

        Log.v(TAG, "setLoading: " + loadingCount);


        if (mMenu != null) {
            final MenuItem menuItemRefresh = mMenu.findItem(R.id.action_loading);

            if (loadingCount > 0) {
                MenuItemCompat.setActionView(menuItemRefresh, R.layout.loading_layout);
                menuItemRefresh.setVisible(true);
            } else {
                mMenu.findItem(R.id.action_loading).setVisible(false);
                mMenu.findItem(R.id.action_run).setEnabled(true);
                mMenu.findItem(R.id.action_run).setVisible(true);
            }
        }
    }


    private static String expandLocalExpr(Context context) {
        internalIp = PingHelper.getInternalIp(context);
        localMac = PingHelper.getLocalMac(context);

        String firstThreeOctets = internalIp.substring(0, internalIp.lastIndexOf('.'));

        String searchExpr = firstThreeOctets + ".0-255";

        return searchExpr;
    }

    private void startRun() {
        // Drops any pending timer run so a manual start and the timer don't both launch a scan.
        mHandler.removeCallbacks(mMainTimer);


        String searchExpr = getSharedPrefVal(getString(R.string.search_expr_title), null);

        String port = getSharedPrefVal(getString(R.string.search_port_title), null);


        String refHost1 = getSharedPrefVal(getString(R.string.ref_host1_title), null);
        String refHost2 = getSharedPrefVal(getString(R.string.ref_host2_title), null);

        Log.v(TAG, String.format("Search %s, ref1 %s, ref2 %s", searchExpr, refHost1, refHost2));


        // The subtitle is set only when both the expression and the port are saved.
        if (searchExpr != null && port != null)
            getActionBarActivity().getSupportActionBar().setSubtitle(searchExpr + ":" + port);

        if (searchExpr != null)
            new ScanTask(getActivity(), searchExpr).execute();


    }

    /**
     * 1 starts, 0 stops and -1 toggles; any other value leaves running as it is. Until mMenu is
     * set only the flag changes, and no icon update or scan happens.
     */
    private void doRun(int run) {

        Log.d(TAG, String.format("run %d running %b loadingCount %d data.size %d", run, running, loadingCount, viewData.size()));

        if (run == 1)
            running = true;
        if (run == 0)
            running = false;

        if (run == -1) {
            running = !running;
        }

        if (mMenu != null) {
            if (running) {
                mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_action_stop);
                // A scan already in flight is left to finish; its onPostExecute schedules the next
                // one.
                if (loadingCount <= 0)
                    startRun();
            } else {
                mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_action_refresh);

            }
        }
    }


    /**
     * Flattens each host followed by its extra lines and a "\n" separator, so it expects an extras
     * entry for every host in mResults.
     */
    public void shareIntent() {
        Context context = getActivity();
        String searchExpr = getSharedPrefString(context, context.getString(R.string.search_expr_title), "local");

        Log.i(TAG, "shareIntent: " + mResults.size());
        ArrayList<String> textList = new ArrayList<String>();
        for (String host : mResults.keySet()) {
            textList.add(host);

            final String[] split = mResultExtras.get(host).split("\n");
            for (String e : split) {
                textList.add(e);
            }
            textList.add("\n");
        }

        PingHelper.invokeShare(getActivity(), searchExpr, mResults.size(), textList );
    }



    /**
     * Rebuilds viewData from one finished scan and then decides whether to repeat. Each responding
     * IP's count goes up by one, so an IP seen in three scans shows 3. The list order is internal
     * IP, external IP, a summary header, the two reference hosts, then the responding IPs.
     */
    public void updateResultsList(Context context, ConcurrentHashMap<String, Integer> searchResults, ConcurrentHashMap<String, String> extras, long elapsed)
    {
        Log.v(TAG, "updateResultsList. Results: " + searchResults.size());

        String searchExpr = getSharedPrefString(context, context.getString(R.string.search_expr_title),"local");
        String refHost1 =getSharedPrefString(context, context.getString(R.string.ref_host1_title), null);
        String refHost2 =getSharedPrefString(context, context.getString(R.string.ref_host2_title), null);
        String refreshDelayStr =getSharedPrefString(context, context.getString(R.string.refresh_delay_title), null);

        int refreshDelay = 0;
        try {
            // A missing or non-numeric delay leaves 0, which stops repeating after this scan.
            refreshDelay = Integer.parseInt(refreshDelayStr);
        } catch(Exception ex){}



        //loop through and increment
        for (String ip : searchResults.keySet()) {
            int count = 1;
            if(resultCounts.containsKey(ip))
            {
                count = 1 + resultCounts.get(ip);
            }
           resultCounts.put(ip, count);
        }

        // Reference hosts get a zero count even when they did not answer, so setModel always finds
        // an entry for them.
        if (!resultCounts.containsKey(refHost1)) {
            resultCounts.put(refHost1, 0);
        }
        if (!resultCounts.containsKey(refHost2)) {
            resultCounts.put(refHost2, 0);
        }


        viewData.clear();


        viewData.add(new Model(context.getString(R.string.ip_internal_label) + " " + PingHelper.getInternalIp(context), Model.TEXT));


        viewData.add(new Model(context.getString(R.string.ip_external_label) + " " + externalIp, Model.TEXT));

        if (searchExpr.equals("local")) {
            searchExpr = expandLocalExpr(context);
        }

        HashSet<String> addrSet = SettingsFragment.parseAddressExpr(searchExpr);

        // The total adds 2 for the reference hosts; elapsed is in ms, so 2500 becomes 2.5 seconds.
        String header = String.format(context.getString(R.string.pingable_label), searchResults.keySet().size(), addrSet.size() + 2, elapsed * 0.001f);

        viewData.add(new Model(header));


        for (String ref : new String[]{refHost1, refHost2}) {
            PingHelper.setModel(ref, searchResults, resultCounts, extras, viewData);
        }

        ArrayList<String> ips = new ArrayList<String>();

        if(searchResults.size() > 0) {
            ips.addAll(searchResults.keySet());
            Collections.sort(ips);

        }
        for(String ip : ips)
        {
            PingHelper.setModel(ip, searchResults, resultCounts, extras, viewData);
        }

        Log.v(TAG, String.format("viewData.size %d, addset.size %d", viewData.size(), addrSet.size()));

        // Reattaching the adapter redraws the rows, and saving then restoring the list state keeps
        // the scroll position.
        Parcelable state = mlistView.onSaveInstanceState();
        mlistView.setAdapter(swingBottomInAnimationAdapter);
        mlistView.onRestoreInstanceState(state);

        if (refreshDelay <= 0) {
            doRun(0);
        } else {
            // The delay is in ms, and mMainTimer reruns only while running is still true when it
            // fires.
            mHandler.postDelayed(mMainTimer, refreshDelay );
        }
    }

    /**
     * Seeds viewData with a single header showing expression:port, or the start string if either
     * is unset.
     */
    private ArrayList<Model> initialResults() {
        viewData.clear();
        String initStr = getString(R.string.start_string);
        String searchExpr = getSharedPrefVal(getString(R.string.search_expr_title), null);
        String port = getSharedPrefVal(getString(R.string.search_port_title), null);
        if (searchExpr != null && port != null)
            initStr = searchExpr + ":" + port;
        viewData.add(new Model(initStr));

        return viewData;
    }

    public String getSharedPrefVal(String key, String def) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPref.getString(key, def);
    }

    public int getSharedPrefVal(String key, int def) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPref.getInt(key, def);
    }
    public void setSharedPrefVal(String key, String val) {
        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, val);
        editor.commit();
    }
    public void setSharedPrefVal(String key, int val) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, val);
        editor.commit();
    }


    /**
     * A static variant that takes any Context, so it works without an attached activity.
     */
    public static String getSharedPrefString(Context context, String key, String def) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(key, def);
    }



    /**
     * Resets loadingCount directly instead of through setLoading, so the menu items are not
     * updated here.
     */
    private void stopRefresh() {
        mHandler.removeCallbacks(mMainTimer);
        loadingCount = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Log.d(TAG, "createMenu. loadingCount:" + loadingCount + " running:" + running);


        String addressExpr = getSharedPrefVal(getString(R.string.search_expr_title), null);
        String port = getSharedPrefVal(getString(R.string.search_port_title), null);

        if (addressExpr != null && port != null)
            getActionBarActivity().getSupportActionBar().setSubtitle(addressExpr + ":" + port);


        // Kept so the static setLoading and doRun can reach the menu items later.
        mMenu = menu;

        // The settings item is hidden in two-pane mode.
        menu.findItem(R.id.action_settings).setVisible(!PingMainActivity.mTwoPane);
        menu.findItem(R.id.action_share).setVisible(true);
        menu.findItem(R.id.action_run).setVisible(true);
        menu.findItem(R.id.action_run).setIcon(R.drawable.ic_action_refresh);
        menu.findItem(R.id.action_about).setVisible(true);


        // resume is called here rather than in onResume because doRun needs mMenu before it will
        // start a scan.
        resume();

        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        switch (item.getItemId()) {
            case R.id.action_share:
                shareIntent();
                break;



            case R.id.action_run:
                doRun(-1);
                break;
        }

        // Returns true for every item, including ones this switch does not handle.
        return true;
    }





    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            TextView host = (TextView) view.findViewById(R.id.item_title);
            Log.w(TAG, "onItemClick: " + host);
            PingHelper.ipItemClick(getActivity(), view);
        } catch (Exception ex) {
            Log.w(TAG, "onItemClick: " + ex.toString());
            // If the click cannot be handled, the run state is toggled.
            doRun(-1);
        }
    }




    /**
     * An inner, non-static task, so it can call the fragment's preference helpers and
     * updateResultsList. Fields filled in onPreExecute are read by doInBackground.
     */
    public class ScanTask extends AsyncTask<Void, Void, Void> {
        ConcurrentHashMap<String, Integer> results;
        ConcurrentHashMap<String, String> extras;
        String searchExpr;
        Context context;
        HashSet<String> addresses;
        /**
         * True when the saved expression was "local"; it is passed on to scanIps.
         */
        boolean local;
        long startTime;

        public ScanTask(Context context, String searchExpr) {

            this.results = new ConcurrentHashMap<String, Integer>();
            this.extras = new ConcurrentHashMap<String, String>();
            this.addresses = new HashSet<String>();

            // Timed from construction, which startRun follows directly with execute, so
            // onPreExecute is included.
            startTime = System.currentTimeMillis();
            this.searchExpr = searchExpr;
            this.context = context;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                PingHelper.scanIps(context, addresses, results, extras, local);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {


            setLoading(false);


            int elapsedTime = (int) (System.currentTimeMillis() - startTime);
            mResults.clear();
            mResults.putAll(results);


            mResultExtras.clear();
            mResultExtras.putAll(extras);

            // getActivity() is null once the fragment is detached, and the catch absorbs the
            // resulting exception.
            try {
                String title;
                String appName = getActivity().getString(R.string.app_name);

                int resultSize = mResults.size();
                title = String.format("%s (%d)", appName, resultSize);
                getActivity().setTitle(title);
                int num = getSharedPrefVal("stats_found_num", 0);
                // Adds this scan's number of responders to the found counter.
                setSharedPrefVal("stats_found_num", num + results.size());
                updateResultsList(context, results, extras, elapsedTime);
            } catch (Exception ex) {
                Log.e(TAG, "scanDone. Probably app ended: " + ex.toString());

            }

        }//onpostexecute

        @Override
        protected void onPreExecute() {
            setLoading(true);

            String refHost1 = getSharedPrefVal(getString(R.string.ref_host1_title), null);
            String refHost2 = getSharedPrefVal(getString(R.string.ref_host2_title), null);

            local = false;
            if (searchExpr.equals("local")) {
                searchExpr = expandLocalExpr(context);
                local = true;
            }

            if (!searchExpr.equals("0.0.0.0"))
                addresses.addAll(SettingsFragment.parseAddressExpr(searchExpr));

            // The HashSet drops a reference host that already falls inside the range.
            for (String ref : new String[]{refHost1, refHost2}) {
                addresses.add(ref);
            }

            int num = getSharedPrefVal("stats_scanned_num", 0);
            // Adds the number of distinct addresses queued to the scanned counter.
            setSharedPrefVal("stats_scanned_num", num + addresses.size());
        }

    }//ScanTask


}
