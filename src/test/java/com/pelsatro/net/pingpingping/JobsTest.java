package com.pelsatro.net.pingpingping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One test for each job of the app, driven through PingMainActivity as a user would, with scans
 * of addresses on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The app name, expected at the start of the title, at the end of shared text and on the about
     * page.
     */
    private static final String APP = "Ping Ping Ping";

    /**
     * Stores the expression before start because setup already begins the first scan; returns once
     * the title shows that scan's count, or after AppDriver's 60-second limit.
     */
    private static PingMainActivity scanned(String expr) throws Exception {
        AppDriver.setPref(R.string.search_expr_title, expr);
        PingMainActivity activity = AppDriver.start().get();
        AppDriver.awaitScan(activity);
        return activity;
    }

    /**
     * Gives the resource id that a menu item's icon was created from, so tests can tell the stop
     * icon from the refresh icon.
     */
    private static int menuIcon(PingMainActivity activity, int id) {
        return shadowOf(shadowOf(activity).getOptionsMenu().findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsPagesMenuAndBeginsTheFirstScan() throws Exception {
        AppDriver.connectWifi("127.0.0.1");
        PingMainActivity activity = AppDriver.start().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Three pages: results, then settings at index 1 and about at index 2, as the menu test
        // below also shows.
        assertEquals(3, pager.getAdapter().getCount());
        assertSame(activity.settingsFragment, ((PingMainActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(1));
        assertTrue(activity.findViewById(R.id.indicator).isShown());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[]{R.id.action_run, R.id.action_share, R.id.action_settings, R.id.action_about}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // Right after start the first scan is under way, so the loading item shows and run offers
        // stop; with no expression stored the subtitle is the local expression with port 80.
        assertTrue(menu.findItem(R.id.action_loading).isVisible());
        assertEquals(R.drawable.ic_action_stop, menuIcon(activity, R.id.action_run));
        assertEquals("local:80", activity.getSupportActionBar().getSubtitle());

        AppDriver.awaitScan(activity);
        assertTrue(String.valueOf(activity.getTitle()).startsWith(APP + " ("));
    }

    @Test
    public void scanListsHostsWithIconsPageTitleAndCountsAndRunToggles() throws Exception {
        // Java's own server sends the header name as "Content-type".
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Test Page</title></head></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        try {
            final PingMainActivity activity = scanned("127.0.0.1-3");
            assertEquals(APP + " (3)", activity.getTitle());
            List<String> rows = AppDriver.rows(activity);
            // Rows 0 and 1 hold the internal and external addresses; in the summary row, 5 is the
            // three scanned addresses plus the two reference hosts listed below, and 3 counts
            // those that responded.
            assertTrue(rows.get(2), rows.get(2).startsWith("3 of 5 responded in"));
            // Each host row shows a reply icon, a web-page icon, the host, any page title and a
            // trailing count that rises to 2 after a second run; nothing answers for the reference
            // hosts here, so both their icons are crosses.
            assertEquals(Arrays.asList(
                    "[ic_cross] [ic_cross] www.google.com",
                    "[ic_cross] [ic_cross] www.wikipedia.org",
                    "[ic_check] [ic_cross] 127.0.0.1 1",
                    "[ic_check] [ic_check] 127.0.0.2 Test Page 1",
                    "[ic_check] [ic_cross] 127.0.0.3 1"), rows.subList(3, 8));
            assertEquals(R.drawable.ic_action_refresh, menuIcon(activity, R.id.action_run));

            shadowOf(activity).clickMenuItem(R.id.action_run);
            AppDriver.await(() -> AppDriver.rows(activity).contains("[ic_check] [ic_check] 127.0.0.2 Test Page 2"));
            assertTrue(AppDriver.rows(activity).contains("[ic_check] [ic_cross] 127.0.0.3 2"));

            // The first tap starts a scan and shows stop; the second stops it at once and shows
            // refresh again.
            shadowOf(activity).clickMenuItem(R.id.action_run);
            assertEquals(R.drawable.ic_action_stop, menuIcon(activity, R.id.action_run));
            shadowOf(activity).clickMenuItem(R.id.action_run);
            assertEquals(R.drawable.ic_action_refresh, menuIcon(activity, R.id.action_run));
            // Waits for the stopped scan's work to end before the server is closed below.
            AppDriver.await(() -> !shadowOf(activity).getOptionsMenu().findItem(R.id.action_loading).isVisible());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void refreshDelayRescansUntilPaused() throws Exception {
        // A refresh delay makes scans repeat on their own; resultCounts holds a count per address,
        // so reaching 3 means at least two automatic rescans.
        AppDriver.setPref(R.string.refresh_delay_title, "200");
        AppDriver.setPref(R.string.search_expr_title, "127.0.0.1");
        ActivityController<PingMainActivity> controller = AppDriver.start();
        final MainFragment results = controller.get().mainFragment;
        AppDriver.await(() -> results.resultCounts.getOrDefault("127.0.0.1", 0) >= 3);
        assertTrue(results.resultCounts.get("127.0.0.1") >= 3);

        // Pausing clears the shared static running flag.
        controller.pause();
        assertFalse(MainFragment.running);
        // a scan already under way still reports; nothing starts after it
        AppDriver.await(() -> !shadowOf(controller.get()).getOptionsMenu().findItem(R.id.action_loading).isVisible());
        // Taken only after the loading item hides, so the last report is already counted; 1000 is
        // milliseconds of wall clock while the looper keeps running.
        int afterPause = results.resultCounts.get("127.0.0.1");
        long end = System.currentTimeMillis() + 1000;
        AppDriver.await(() -> System.currentTimeMillis() > end);
        assertEquals(afterPause, (int) results.resultCounts.get("127.0.0.1"));
    }

    @Test
    public void localScanShowsTheDevicesMacAndMaker() throws Exception {
        AppDriver.connectWifi("127.0.0.1");
        PingMainActivity activity = scanned("local");
        List<String> rows = AppDriver.rows(activity);
        assertEquals("Internal IP: 127.0.0.1", rows.get(0));
        assertTrue(rows.get(2), rows.get(2).matches("\\d+ of 258 responded in [\\d.]+ seconds Port\n80"));
        // The device's own row shows the MAC that connectWifi set, then the maker expected for it,
        // before the count.
        assertTrue(rows.contains("[ic_check] [ic_cross] 127.0.0.1 " + AppDriver.MAC + "\nRaspberry Pi Foundation 1"));
    }

    /**
     * Long-presses the host title, types the note into the dialog's EditText and confirms; idling
     * runs the work the confirmation posts.
     */
    private static void noteOnDevice(PingMainActivity activity, String note) {
        assertTrue(AppDriver.shownTitle(activity, "127.0.0.1").performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(note);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tears the activity fully down so the new one rebuilds only from stored data, and waits for
     * its scan before rows are read.
     */
    private static ActivityController<PingMainActivity> recreated(ActivityController<PingMainActivity> controller)
            throws Exception {
        controller.pause().stop().destroy();
        ActivityController<PingMainActivity> again = AppDriver.start();
        AppDriver.awaitScan(again.get());
        return again;
    }

    @Test
    public void macNoteIsShownKeptAcrossRestartsAndRemovedWhenEmpty() throws Exception {
        AppDriver.connectWifi("127.0.0.1");
        ActivityController<PingMainActivity> controller = AppDriver.start();
        AppDriver.awaitScan(controller.get());
        noteOnDevice(controller.get(), "kitchen pi");
        View row = (View) AppDriver.shownTitle(controller.get(), "127.0.0.1").getParent();
        // The note becomes a third line under the MAC and maker.
        assertEquals(AppDriver.MAC + "\nRaspberry Pi Foundation\nkitchen pi",
                ((TextView) row.findViewById(R.id.item_extra)).getText().toString());

        controller = recreated(controller);
        assertTrue(AppDriver.rows(controller.get()).contains("[ic_check] [ic_cross] 127.0.0.1 " + AppDriver.MAC
                + "\nRaspberry Pi Foundation\nkitchen pi 1"));

        // An empty note removes the stored note, so after a restart no row mentions it.
        noteOnDevice(controller.get(), "");
        controller = recreated(controller);
        assertFalse(AppDriver.rows(controller.get()).toString().contains("kitchen pi"));
    }

    @Test
    public void eachRunShowsTheExternalAddressThatTheCheckIpPageSaw() throws Exception {
        PingMainActivity activity = scanned("127.0.0.1");
        assertEquals("External IP: 127.0.0.1", AppDriver.rows(activity).get(1));
    }

    @Test
    public void tapOnAHostOpensItInABrowser() throws Exception {
        PingMainActivity activity = scanned("127.0.0.1");
        AppDriver.shownTitle(activity, "127.0.0.1").performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // A tap on a host title asks for a view intent on plain http of that host.
        assertEquals("http://127.0.0.1", browse.getDataString());
    }

    @Test
    public void shareSendsTheLastResultsThroughAChooser() throws Exception {
        PingMainActivity activity = scanned("127.0.0.1-2");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title adds the responding count, 2, to the subject; the text opens with that
        // count and ends with the app name.
        assertEquals("Scan results for 127.0.0.1-2 (2)", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Scan results for 127.0.0.1-2", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("2 hosts responded\n\n"));
        assertTrue(text, text.contains("127.0.0.1\n") && text.contains("127.0.0.2\n"));
        assertTrue(text, text.endsWith("Generated by " + APP));
    }

    @Test
    public void addedSearchExpressionIsCheckedThenLeadsTheRecentList() throws Exception {
        PingMainActivity activity = scanned("local");
        AppDriver.editPreference(activity, R.string.search_expr_add_title, "10.0.0-255.0-255");
        // 0-255 in each of two octets gives 256 × 256 = 65536 addresses, above the 5000 limit, so
        // the entry is refused with a toast, the stored expression stays local and the add field
        // is left empty.
        assertEquals("The expression gives 65536 addresses, more than the limit of 5000",
                ShadowToast.getTextOfLatestToast());
        assertEquals("local", AppDriver.pref(R.string.search_expr_title));
        assertEquals(null, AppDriver.pref(R.string.search_expr_add_title));

        for (int i = 1; i <= 6; i++) {
            AppDriver.editPreference(activity, R.string.search_expr_add_title, "10.0.0." + i);
        }
        assertEquals("10.0.0.6", AppDriver.pref(R.string.search_expr_title));
        ListPreference recent = (ListPreference) activity.settingsFragment.getPreferenceScreen()
                .findPreference(activity.getString(R.string.search_expr_title));
        assertEquals(Arrays.asList("10.0.0.6", "10.0.0.5", "10.0.0.4", "10.0.0.3", "10.0.0.2", "local"),
                Arrays.asList(recent.getEntries()).stream().map(Object::toString).collect(Collectors.toList()));
    }

    @Test
    public void referenceHostUrlIsStoredAsItsHostName() throws Exception {
        PingMainActivity activity = scanned("127.0.0.1");
        AppDriver.editPreference(activity, R.string.ref_host1_title, "http://example.com/path");
        // A URL typed for a reference host is kept as its host name alone.
        assertEquals("example.com", AppDriver.pref(R.string.ref_host1_title));
    }

    @Test
    public void choosingDarkRestartsInTheDarkTheme() throws Exception {
        PingMainActivity activity = scanned("127.0.0.1");
        assertEquals(R.style.AppCompat_Light, (int) shadowOf(activity).callGetThemeResId());
        AppDriver.editPreference(activity, R.string.theme_title, "Dark");
        // Choosing Dark finishes this activity and starts a restart intent; a new activity built
        // from that intent has the dark theme, and the scan wait lets its first scan end within
        // the test.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        PingMainActivity dark = Robolectric.buildActivity(PingMainActivity.class, restart).setup().get();
        assertEquals(R.style.AppCompat_Dark, (int) shadowOf(dark).callGetThemeResId());
        AppDriver.awaitScan(dark);
    }

    @Test
    public void aboutShowsNameVersionAndCounters() throws Exception {
        PingMainActivity activity = scanned("127.0.0.1-2");
        shadowOf(activity).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();
        String about = ((TextView) activity.aboutFragment.getView().findViewById(R.id.text)).getText().toString();
        // Opened counts this one start; Scanned 4 is two addresses plus two reference hosts, and
        // Responded 2 is the two loopback hosts; each line ends in a newline.
        for (String line : new String[]{APP, "Version: 1.0", "Opened: 1", "Scanned: 4", "Responded: 2"}) {
            assertTrue(about, about.contains(line + "\n"));
        }
    }

    @Test
    public void menuGoesToPagesAndBackReturnsToResultsThenLeaves() throws Exception {
        PingMainActivity activity = scanned("127.0.0.1");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(1, pager.getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(2, pager.getCurrentItem());
        // Back from the about page returns to results instead of leaving; back on results finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoPanesWhereAboutReplacesResults() throws Exception {
        PingMainActivity activity = scanned("127.0.0.1");
        FragmentManager fragments = activity.getSupportFragmentManager();
        // In landscape results and settings each have their own frame at once, so the settings
        // menu item is hidden.
        assertSame(activity.mainFragment, fragments.findFragmentById(R.id.results_frame));
        assertSame(activity.settingsFragment, fragments.findFragmentById(R.id.settings_frame));
        assertNotNull(activity.settingsFragment.getView());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings).isVisible());

        // About takes over the results frame, and back puts results into that frame again.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.aboutFragment, fragments.findFragmentById(R.id.results_frame));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.mainFragment, fragments.findFragmentById(R.id.results_frame));
        AppDriver.awaitScan(activity);

        // Home finishes the activity and starts PingMainActivity again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(PingMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupAgentKeepsPreferencesAndPausingResultsTellsBackupManager() throws Exception {
        ActivityController<PingMainActivity> controller = AppDriver.start();
        AppDriver.awaitScan(controller.get());
        PingMainActivity activity = controller.get();
        // The manifest names TheBackupAgent; the data-changed flag is still false after a scan and
        // is set once the activity pauses.
        assertEquals(TheBackupAgent.class.getName(), activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), 0).backupAgentName);
        BackupManager backup = new BackupManager(activity);
        assertFalse(shadowOf(backup).isDataChanged());
        controller.pause();
        assertTrue(shadowOf(backup).isDataChanged());
    }
}
