/*
 * Exercises the server list activity and its MainFragment against a prepared list. setUp resets
 * singletons, sets config defaults, binds the real API service and finishes a background download
 * of LIST under SplashScreenActivity's id, so start() finds the list ready. Tests cover row
 * rendering, ping results and sorting, search, confirm dialogs, ads before connecting, the status
 * messages the fragment handles, and the feedback popup and log reports. Connecting ends in an
 * exception out of StringCipher, so those tests catch it, check its origin with
 * assertStopsAtTheHiddenString, then drive the later steps by calling handleMessage directly.
 */
package com.norrazo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrazo.R;
import com.norrazo.TestSupport;
import com.norrazo.core.LogSettings;
import com.norrazo.fragments.MainFragment;
import com.norrazo.utils.DownloadManager;
import com.norrazo.utils.LogSender;
import com.norrazo.utils.StringCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The server list activity and its fragment. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNavDrawerTest {
    private static final String LIST = "{\"hosts\":["
            + server("zrh1", "ch", "Zurich", "Zurich 1", 20, "127.0.0.1") + ","
            + server("ber1", "de", "Berlin", "Berlin 1", 95, "255.255.255.255") + ","
            + server("ams1", "nl", "Amsterdam", "Amsterdam 1", 40, "127.0.0.1") + "]}";

    private MainActivityNavDrawer activity;
    private MainFragment fragment;

    /**
     * Builds one host entry in the JSON shape the list is read from; region is left empty and tx%
     * and rx% are fixed at 10 and 5.
     */
    private static String server(String host, String cc, String city, String name, int load, String ip) {
        return "{\"hostname\":\"" + host + "\",\"location\":{\"countrycode\":\"" + cc + "\",\"city\":\"" + city
                + "\",\"extrainfo\":\"" + name + "\",\"region\":\"\"},\"cpu_usage\":" + load
                + ",\"tx%\":10,\"rx%\":5,\"IP\":\"" + ip + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.configDefaults();
        TestSupport.bindApiService();
        TestSupport.finishedListDownload(LIST);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivityNavDrawer.class).setup().get();
        // The fragment is looked up in the platform FragmentManager by its container id.
        fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private ListView list() {
        return activity.findViewById(R.id.listview_servers);
    }

    private String rowText(int position, int id) {
        // getView with a null convertView inflates a fresh row on every call, so rows are read
        // from the adapter whether or not they are on screen.
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
    }

    private void pingsDone() throws InterruptedException {
        EditText search = activity.findViewById(R.id.editSearchServers);
        // The search box stays disabled until the pings are done, so its enabled state is the
        // signal to wait for.
        TestSupport.idleUntil(search::isEnabled);
    }

    /** The texts that the latest dialog shows. */
    private String dialogMessage() {
        StringBuilder texts = new StringBuilder();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Hidden views are skipped so only shown text counts.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too; they are excluded so button labels never match a message.
        if (view instanceof TextView && !(view instanceof android.widget.Button)) {
            texts.append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /**
     * Looks a row up by server name, since the order changes once pings arrive.
     */
    private int rowOf(String name) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (rowText(i, R.id.textServerName).equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheDownloadedListOneRowAServer() {
        start();
        assertEquals("Servers online: 3", ((TextView) activity.findViewById(R.id.textNumOfServers)).getText().toString());
        assertEquals(3, list().getAdapter().getCount());
        int zurich = rowOf("Zurich 1");
        assertEquals("Switzerland, Zurich", rowText(zurich, R.id.textLabelLocation));
        View row = list().getAdapter().getView(zurich, null, list());
        assertEquals(20, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        // Zurich's row shows the flag_un drawable even though its country code is ch.
        assertEquals(R.drawable.flag_un, shadowOf(((ImageView) row.findViewById(R.id.left_pic)).getDrawable()).getCreatedFromResId());
        View full = list().getAdapter().getView(rowOf("Berlin 1"), null, list());
        // Berlin at 95 load hides its progress bar and shows the full label instead.
        assertEquals(View.GONE, full.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, full.findViewById(R.id.textFull).getVisibility());
    }

    /** The list screen takes a background download that is still running, and downloads nothing itself. */
    @Test
    public void takesABackgroundDownloadStillRunningWithoutASecondDownload() throws Exception {
        // a named pipe: the download blocks on it until the test writes the list
        File pipe = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.pipe");
        // mkfifo must succeed (exit code 0); reading a named pipe blocks until a writer opens it,
        // which keeps the download running.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Long id = DownloadManager.getInstance().startDownload(pipe.toURI().toString(), (url, message) -> { });
        // Setting this static id is what makes the list screen take over the running download.
        TestSupport.setStatic(SplashScreenActivity.class, "listDownloadId", id);
        start();  // a foreground download would stop at the hidden list address
        // Writing the pipe releases the blocked download; the adapter is set only once it
        // completes, so the test waits for it.
        Files.write(pipe.toPath(), TestSupport.encryptedList(LIST));
        TestSupport.idleUntil(() -> list().getAdapter() != null);
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void pingResultsResortTheRowsAndEnableSorting() throws Exception {
        start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Sorting by ping stays disabled until ping results arrive.
        assertFalse(menu.findItem(R.id.action_sortByPing).isEnabled());
        pingsDone();
        // After the pings the rows are resorted: the timed-out Berlin comes first, then Amsterdam
        // at 0 ms, with Zurich last.
        assertEquals("Berlin 1", rowText(0, R.id.textServerName));
        assertEquals("timed out", rowText(0, R.id.textViewPing));
        assertEquals("Amsterdam 1", rowText(1, R.id.textServerName));
        assertEquals("0 ms", rowText(1, R.id.textViewPing));
        assertEquals("Zurich 1", rowText(2, R.id.textServerName));
        assertTrue(menu.findItem(R.id.action_sortByCountry).isEnabled());
    }

    @Test
    public void sortMenuGroupsByCountryOrSortsByLocation() throws Exception {
        start();
        pingsDone();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Grouping by country swaps the flat list for the expandable view, with one group for each
        // of the three countries.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_sortByCountry));
        ExpandableListView groups = activity.findViewById(R.id.expandable_listview_servers);
        assertEquals(View.VISIBLE, groups.getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
        View group = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
        assertEquals("Germany", ((TextView) group.findViewById(R.id.textLabelCountry)).getText().toString());

        // Sorting by location brings back the flat list, with Amsterdam before Berlin.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_sortByLocation));
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals("Amsterdam 1", rowText(0, R.id.textServerName));
        assertEquals("Berlin 1", rowText(1, R.id.textServerName));
    }

    @Test
    public void searchFiltersByLocation() throws Exception {
        start();
        pingsDone();
        ((EditText) activity.findViewById(R.id.editSearchServers)).setText("amster");
        // The filter applies asynchronously, hence the wait for a single row; lowercase "amster"
        // matches Amsterdam, so the match ignores case.
        TestSupport.idleUntil(() -> list().getAdapter().getCount() == 1);
        assertEquals("Amsterdam 1", rowText(0, R.id.textServerName));
    }

    @Test
    public void rowAsksToConfirmThenConnectsUpToTheHiddenConfigAddress() throws Exception {
        start();
        pingsDone();
        // Row 0 is Berlin after the ping sort, so instead of a connect prompt the full-capacity
        // notice shows.
        list().performItemClick(null, 0, 0);
        assertTrue(dialogMessage().contains("This server is at full capacity. Please choose another one."));
        // Row 2 is Zurich, which gets the connect prompt with city, country and name.
        list().performItemClick(null, 2, 2);
        assertTrue(dialogMessage().contains("Connect to Zurich, Switzerland (Zurich 1)?"));

        // With ads off, the positive button goes straight to connecting.
        activity.setAdsEnabled(false);
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // fail throws an AssertionError, which is not a RuntimeException, so it escapes the
            // catch and fails the test if no exception came.
            fail("the config addresses are hidden");
        } catch (RuntimeException e) {
            assertStopsAtTheHiddenString(e);
        }
        // The progress dialog is already up when connecting stops.
        assertTrue(dialogMessage().contains("Getting server data…"));
    }

    @Test
    public void withAdsEnabledEveryInterstitialIsTriedBeforeConnecting() throws Exception {
        start();
        pingsDone();
        // Index 2 is Zurich; onFinished carries the connect on with ads enabled.
        fragment.selectedIndex = 2;
        activity.onFinished();
        try {
            // The condition never holds, so the loop only ends when the StringCipher exception
            // escapes the looper, or with a timeout AssertionError that the catch lets through.
            TestSupport.idleUntil(() -> false);
            fail("the config addresses are hidden");
        } catch (RuntimeException e) {
            assertStopsAtTheHiddenString(e);
        }
        int failures = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FbIntCas")) {
            if (item.msg.startsWith("onError()")) failures++;
        }
        // Three onError lines under FbIntCas show every interstitial was tried and failed, as
        // reset set both networks not to fill.
        assertEquals(3, failures);
        assertTrue(dialogMessage().contains("Getting server data…"));
    }

    private static void assertStopsAtTheHiddenString(Throwable e) {
        // Causes are walked because the exception can reach the test wrapped in another.
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().equals(StringCipher.class.getName())) return;
            }
        }
        throw new AssertionError("not the hidden string", e);
    }

    /** Starts the list and connects to Zurich; the config addresses that come next are hidden. */
    private void connectUpToTheHiddenConfigAddress() throws Exception {
        start();
        pingsDone();
        fragment.selectedIndex = 2;
        try {
            // reconnectSelected runs on the test thread up to the StringCipher exception.
            fragment.reconnectSelected();
            fail("the config addresses are hidden");
        } catch (RuntimeException hidden) {
            assertStopsAtTheHiddenString(hidden);
        }
    }

    /** The connect behind its hidden steps, and the verbose VPN log: the states that the status callback delivers. */
    @Test
    public void statusMessagesDriveTheDialogTheLogAndTheConnectedScreen() throws Exception {
        connectUpToTheHiddenConfigAddress();
        // Messages carry "STATE|message" strings, as the status callback delivers them; GET_CONFIG
        // shows the configuration step and turns the verbose log on.
        fragment.handleMessage(Message.obtain(null, 0, "GET_CONFIG|"));
        assertTrue(dialogMessage().contains("Getting the configuration…"));
        assertTrue(LogSettings.getInstance().isVerbose());

        fragment.handleMessage(Message.obtain(null, 0, "CONNECTED|SUCCESS"));
        // CONNECTED|SUCCESS turns the verbose log off again, opens the connected screen with
        // flag_big_ch from the selected server's country code, finishes the list and records
        // last_success in the "stats" preferences.
        assertFalse(LogSettings.getInstance().isVerbose());
        Intent connected = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), connected.getComponent().getClassName());
        assertEquals("flag_big_ch", connected.getStringExtra("flag"));
        assertTrue(activity.isFinishing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("stats", 0).getBoolean("last_success", false));
    }

    @Test
    public void connectedWebPageWhenConfigured() throws Exception {
        // Calling configDefaults again replaces the defaults set in setUp, with
        // web_connected_activity turned on.
        TestSupport.configDefaults("web_connected_activity", true);
        connectUpToTheHiddenConfigAddress();
        fragment.handleMessage(Message.obtain(null, 0, "CONNECTED|SUCCESS"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the start of the address is checked.
        assertTrue(web.getData().toString().startsWith("http://localhost:8080/connected?src=app&data=x01B2"));
    }

    @Test
    public void authFailureShowsTheErrorAndSendsALogReport() throws Exception {
        connectUpToTheHiddenConfigAddress();
        AtomicBoolean sent = new AtomicBoolean();
        LogSender.getInstance().setListener(() -> sent.set(true));
        // AUTH_FAILED shows the refusal message and sends a log report, seen through the listener
        // set just before.
        fragment.handleMessage(Message.obtain(null, 0, "AUTH_FAILED|"));
        assertTrue(dialogMessage().contains("The server refused the connection."));
        TestSupport.idleUntil(sent::get);
    }

    @Test
    public void feedbackPopupShowsOnceAfterASuccessAndOpensTheBugReport() throws Exception {
        // Seeding last_success as true makes the next start show the feedback popup.
        RuntimeEnvironment.getApplication().getSharedPreferences("stats", 0).edit().putBoolean("last_success", true).commit();
        start();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage().contains("Did the connection work for you? Tell us about it."));
        ((AlertDialog) popup).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BugReportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Clearing the shadow dialogs and preparing a fresh finished download lets the second
        // start be checked alone.
        ShadowDialog.reset();
        TestSupport.finishedListDownload(LIST);
        start();
        // No popup the second time: it shows once after a success.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void countryNoticeNeedsAListedCarrier() throws Exception {
        // The country notice is switched on, but the defaults list no carrier, so no dialog may
        // appear.
        TestSupport.configDefaults("show_uae_message", true);
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unexpectedConfigurationChangeSendsALogReport() throws Exception {
        start();
        AtomicBoolean sent = new AtomicBoolean();
        LogSender.getInstance().setListener(() -> sent.set(true));
        // A configuration change delivered to the fragment is treated as unexpected and sends a
        // log report.
        fragment.onConfigurationChanged(new Configuration());
        TestSupport.idleUntil(sent::get);
        assertNotNull(fragment);
    }
}
