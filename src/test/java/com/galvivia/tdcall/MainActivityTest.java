package com.galvivia.tdcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Each job of the app, against the call server stand-in (stubs/TDServer.java) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The stand-in serves on a loopback address other than the app's default one. */
    static final String SERVER_IP = "127.0.0.2";

    /**
     * Holds the controllers of the current MainActivity, Settings and service; each test builds
     * its activity into phone.main.
     */
    RunApp phone = new RunApp();
    Application app;
    Process server;
    /**
     * Filled by a background thread with each line the server prints after "serving", so a test
     * can wait for a line such as the call-closed message.
     */
    final List<String> serverOutput = new ArrayList<>();

    @Before
    public void setUp() {
        // MainActivity keeps these across its own restarts; a new test starts as a new app does.
        MainActivity.running = false;
        // The server address is cleared, so each test must find the server again by its
        // announcement or from the settings.
        MainActivity.serverip = "";
        MainActivity.last_wifi_state = 0;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the server is killed, so it stops polling.
        if (phone.service != null) {
            phone.service.destroy();
        }
        stopServer();
    }

    void startServer(String... calls) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dip=" + SERVER_IP, "stubs/TDServer.java"));
        command.addAll(Arrays.asList(calls));
        // Standard error is merged into standard output, so both are read from one stream.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // Reads until the line containing "serving", which the server prints only after binding
        // port 9000, so the app cannot poll too early; if the process dies first, readLine returns
        // null and the loop ends.
        while ((line = out.readLine()) != null && !line.contains("serving")) {
        }
        // Keeps draining the rest of the output, so the process never blocks on a full pipe.
        new Thread(() -> out.lines().forEach(serverOutput::add)).start();
    }

    void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** Runs the phone until the condition holds, for at most the given seconds. */
    void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // For example, 15 seconds gives a deadline 15000 ms away; each step sleeps at least 50 ms,
        // so that is at most about 300 steps.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Fails the test as soon as the deadline passes while the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            phone.step();
        }
    }

    /**
     * Advances the phone for a fixed time with no condition, to show that something does not
     * happen.
     */
    void runFor(int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            phone.step();
        }
    }

    MainActivity activity() {
        return phone.main.get();
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    Button startButton() {
        return activity().findViewById(R.id.startstopbutton);
    }

    String symbol() {
        ImageView net = activity().findViewById(R.id.networksymbol);
        // Name of the drawable resource the network symbol was created from, such as "wifigreen2".
        return activity().getResources().getResourceEntryName(shadowOf(net.getDrawable()).getCreatedFromResId());
    }

    LinearLayout rows() {
        return activity().findViewById(R.id.tdcallbuttons);
    }

    /** Each row's call name and time, as "name time". */
    List<String> shownCalls() {
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows().getChildAt(i);
            // In each row, child 0 holds the call name, and child 1 is a layout whose child 1
            // holds the time, giving for example "Table 9 0 m 30 s".
            calls.add(((TextView) row.getChildAt(0)).getText() + " "
                    + ((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1)).getText());
        }
        return calls;
    }

    void openApp() {
        // Wi-Fi is connected before the activity is created, so MainActivity sees a connected
        // network from the start.
        RunApp.connectWifi(app);
        phone.main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The stand-in with these calls open, and the app once it has found it. */
    void openAppWithServer(String... calls) throws Exception {
        startServer(calls);
        openApp();
        // An enabled Start button is taken as the sign that the announced server was found; the
        // server announces every second.
        waitFor(() -> startButton().isEnabled(), 15);
    }

    void startAndWaitForCalls(int count) throws InterruptedException {
        // tap returns false when the button is not shown or not enabled, so this assert fails
        // instead of silently skipping.
        assertTrue(phone.tap("start"));
        waitFor(() -> rows().getChildCount() == count, 10);
    }

    void serverSends(String sender, String message) {
        // Sends the broadcast NetworkListener3 sends, then idles the main looper so the activity's
        // receiver has run before the test asserts; a sender of "/" plus an address carries a
        // list, and "error" carries an error count.
        app.sendBroadcast(new Intent(NetworkListener3.TCP_COMM).putExtra("sender", sender).putExtra("message", message));
        shadowOf(activity().getMainLooper()).idle();
    }

    @Test
    public void findsTheAnnouncedServer() throws Exception {
        openAppWithServer();
        assertEquals(SERVER_IP, text(R.id.serverip));
        assertEquals("wifigreen2", symbol());
        assertEquals("TD calls", text(R.id.tdcalltext));
    }

    @Test
    public void withoutWifiOrAnnouncementNoServerIsShown() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected, and this test never calls openApp, which would
        // connect it.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        phone.main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the activity has set a symbol at all.
        waitFor(() -> ((ImageView) activity().findViewById(R.id.networksymbol)).getDrawable() != null, 5);
        assertEquals("wifired2", symbol());
        assertEquals("TD calls N/A", text(R.id.tdcalltext));
        assertFalse(startButton().isEnabled());

        // Wi-Fi, but no server announcing: the listen times out after 4 s.
        phone.main.pause().stop().destroy();
        openApp();
        waitFor(() -> !symbol().equals("wifired2"), 15);
        assertEquals("wifiyellow2", symbol());
        assertEquals("TD calls N/A", text(R.id.tdcalltext));
        assertEquals("", text(R.id.serverip));
        assertFalse(startButton().isEnabled());
    }

    @Test
    public void startPollsTheFoundServerAndStopClearsTheRows() throws Exception {
        openAppWithServer("Table 4");
        phone.tap("start");
        // peek leaves the start request queued, so the next step still starts the service with
        // this intent.
        assertEquals(SERVER_IP, shadowOf(app).peekNextStartedService().getStringExtra("ip"));
        assertEquals("Stop", startButton().getText().toString());
        waitFor(() -> rows().getChildCount() == 1, 10);

        waitFor(() -> startButton().isEnabled(), 5);
        // A list with one call of 30 s is received just before Stop.
        serverSends("/" + SERVER_IP, "TDCALLS:;Table 9:30;");
        phone.tap("start");
        // RunApp clears phone.service when the app stops the service, and Stop then shows the
        // disconnect dialog.
        waitFor(() -> phone.service == null && ShadowAlertDialog.getLatestAlertDialog() != null, 5);
        assertEquals("Disconnected from the call server.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Start", startButton().getText().toString());
        assertEquals(0, rows().getChildCount());
        // The service polls no more once stopped, so no row comes back.
        runFor(6000);
        assertEquals(0, rows().getChildCount());

        // Started again while the server's list is the one shown before Stop: its rows show again.
        phone.tap("back");
        waitFor(() -> startButton().isEnabled(), 10);
        phone.tap("start");
        serverSends("/" + SERVER_IP, "TDCALLS:;Table 9:30;");
        // A wait of 30 s is shown as "0 m 30 s".
        assertEquals(Arrays.asList("Table 9 0 m 30 s"), shownCalls());
    }

    @Test
    public void failedPollsAreRetriedEvery5sUntilStop() throws Exception {
        // A mistyped server address: one failure every 5 s, so the symbol turns yellow, not red.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ip", "192.168.1.300").commit();
        openApp();
        waitFor(() -> startButton().isEnabled(), 10);
        phone.tap("start");
        // Up to 30 s for the first failed poll to change the symbol.
        waitFor(() -> !symbol().equals("wifigreen2"), 30);
        runFor(1000);
        // One second after the change the symbol is still yellow, not red.
        assertEquals("wifiyellow2", symbol());
        phone.tap("start");
        waitFor(() -> phone.service == null, 5);
        phone.tap("back");
        // The activity is ended so the next part starts with a new one and the new address.
        phone.main.pause().stop().destroy();

        // Stop while a poll waits for the server's reply: no new poll starts and the locks are freed.
        try (ServerSocket silent = new ServerSocket(9000, 1, InetAddress.getByName("127.0.0.3"))) {
            List<Socket> polls = new CopyOnWriteArrayList<>();
            // Accepts one connection and keeps it, so the test knows a poll is under way.
            new Thread(() -> {
                try {
                    polls.add(silent.accept());
                } catch (IOException e) {
                }
            }).start();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ip", "127.0.0.3").commit();
            openApp();
            waitFor(() -> startButton().isEnabled(), 10);
            phone.tap("start");
            waitFor(() -> !polls.isEmpty(), 10);
            // Stop is tapped while that poll is still blocked.
            assertTrue(phone.tap("start"));
            runFor(1000);
            assertNull(phone.service);
            // The last wake lock created is no longer held after Stop.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void theCallListShowsEachOpenCallWithItsTime() throws Exception {
        openAppWithServer("Table 1", "Table 2");
        startAndWaitForCalls(2);
        // The seconds depend on timing, so only the form of each row is matched.
        assertTrue(shownCalls().get(0).matches("Table 1 0 m \\d+ s"));
        assertTrue(shownCalls().get(1).matches("Table 2 0 m \\d+ s"));
        // Table 2's row text is kept to compare after the next poll.
        String table2 = shownCalls().get(1);

        // A line on the server's standard input opens a new call, as a table's call button would.
        server.getOutputStream().write("Table 3\n".getBytes());
        server.getOutputStream().flush();
        // A second client closes Table 1 with a request sent without a line end; reading the reply
        // line ensures the close is done before the socket closes.
        try (Socket otherPhone = new Socket(SERVER_IP, 9000)) {
            Writer out = new OutputStreamWriter(otherPhone.getOutputStream());
            out.write("-TDCALL:Table 1");
            out.flush();
            new BufferedReader(new InputStreamReader(otherPhone.getInputStream())).readLine();
        }
        // Rows follow the server's order of opening, so Table 2 comes first and Table 3 second.
        waitFor(() -> rows().getChildCount() == 2 && rows().getChildAt(1).getTag(R.id.table).equals("Table 3"), 10);
        assertEquals("Table 2", rows().getChildAt(0).getTag(R.id.table));
        // Table 2's row text must differ from the text saved earlier.
        assertFalse(shownCalls().get(0).equals(table2));
    }

    @Test
    public void xClosesTheCallOnTheServer() throws Exception {
        openAppWithServer("Table 5", "Table 6");
        startAndWaitForCalls(2);

        // Tapping the row's X removes it from the list and sends the close request; the server
        // prints a line for each closed call.
        phone.tap("close Table 5");
        waitFor(() -> rows().getChildCount() == 1, 3);
        assertEquals("Table 6", rows().getChildAt(0).getTag(R.id.table));
        waitFor(() -> serverOutput.contains("TDServer: call closed: Table 5"), 3);

        // No server answering: the row stays.
        stopServer();
        phone.main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("TDLIST", "TDCALLS:;Table 6:60;")).setup();
        phone.tap("close Table 6");
        // The close request's first return message becomes "timeout" when no server answers.
        waitFor(() -> "timeout".equals(activity().deletecomm.return_message[0]), 3);
        assertEquals(1, rows().getChildCount());
    }

    @Test
    public void connectionTroubleShowsOnTheSymbolAndWakesTheScreen() throws Exception {
        openAppWithServer("Table 7");
        startAndWaitForCalls(1);
        // With the server gone, the service's polls fail and the symbol turns yellow.
        stopServer();
        waitFor(() -> symbol().equals("wifiyellow2"), 10);
        assertEquals("TD calls N/A", text(R.id.tdcalltext));
        // The calls shown stay while the server can't be reached.
        assertEquals(1, rows().getChildCount());
        // The service is ended by hand so that only the broadcasts below reach the activity; an
        // error count of 5 turns the symbol red.
        phone.service.destroy();
        phone.service = null;
        serverSends("error", "5");
        assertEquals("wifired2", symbol());
        assertEquals("TD calls N/A", text(R.id.tdcalltext));

        // With the screen off, only 10 or more errors, or a list with calls, start MainActivity again.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        serverSends("error", "9");
        serverSends("/" + SERVER_IP, "TDCALLS:;");
        // Neither 9 errors nor a list with no calls starts an activity, and the current one keeps
        // running.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity().isFinishing());
        serverSends("error", "10");
        // At 10 errors a new MainActivity is started with the count under ERROR, and the current
        // activity finishes.
        assertEquals("10", shadowOf(app).getNextStartedActivity().getStringExtra("ERROR"));
        assertTrue(activity().isFinishing());
        serverSends("/" + SERVER_IP, "TDCALLS:;Table 8:30;");
        Intent woken = shadowOf(app).getNextStartedActivity();
        // A list with a call is passed whole to the new activity under TDLIST.
        assertEquals("TDCALLS:;Table 8:30;", woken.getStringExtra("TDLIST"));

        // The started intent is opened as the phone would, and its list is shown without any poll.
        phone.main = Robolectric.buildActivity(MainActivity.class, woken).setup();
        assertEquals(Arrays.asList("Table 8 0 m 30 s"), shownCalls());
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception {
        openAppWithServer();
        // A short press of Help shows a dialog holding a WebView.
        phone.tap("help");
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals("file:///android_asset/help/html/call_td.html",
                shadowOf((WebView) shadowOf(help).getView()).getLastLoadedUrl());
        // The page must exist among the app's assets.
        assertNotNull(app.getAssets().open("help/html/call_td.html"));
    }

    @Test
    public void settingsChosenByHoldingHelpAreUsedOnReturn() throws Exception {
        openAppWithServer();
        // Holding Help opens Settings; the next steps build it into phone.settings.
        phone.tap("settings");
        waitFor(() -> phone.settings != null, 3);
        ((EditTextPreference) phone.settings.get().findPreference("ip")).setText("localhost");
        ((ListPreference) phone.settings.get().findPreference("sound")).setValue("default");
        ((ListPreference) phone.settings.get().findPreference("vibration")).setValue("yes");
        // Back closes Settings and hands MainActivity a canceled result for the Settings intent,
        // and it then reads the stored values.
        phone.tap("back");

        assertEquals("localhost", text(R.id.serverip));
        // Sound "default" turns on use_notifications, and vibration "yes" turns on vibrate.
        assertTrue(activity().use_notifications);
        assertTrue(activity().vibrate);
        waitFor(() -> startButton().isEnabled(), 10);
        phone.tap("start");
        // The service is started with the address chosen in Settings.
        assertEquals("localhost", shadowOf(app).peekNextStartedService().getStringExtra("ip"));
    }
}
