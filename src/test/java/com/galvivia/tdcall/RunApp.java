/*
 * Plays the phone around the app under Robolectric, in real time. connectWifi reports connected
 * Wi-Fi and playable media, and step sleeps 50 ms, runs the main looper for the same 50 ms, then
 * carries out the service and activity starts and stops the app queued. screen renders what is
 * shown as text, and tap presses a button only when no dialog or Settings covers the screen and
 * the button is shown and enabled. MainActivityTest drives these methods itself, while run loops
 * them for a set time, printing the screen when it changes and doing the queued taps in order.
 */
package com.galvivia.tdcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app with Robolectric as its host, doing the phone's part: Wi-Fi, media, the service
 * and activities the app asks for, and the screen, printed each time it changes. Not a test: run it
 * with mvn -q test -Dtest=RunApp -Dseconds=60 -Dtaps="start,close Table 4,start".
 * Taps: start (the Start/Stop button), close NAME (a call row's X), help, settings (press and
 * hold Help), back (closes the open dialog or Settings).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * The current MainActivity; replaced whenever the app starts a new MainActivity.
     */
    ActivityController<MainActivity> main;
    /**
     * Not null only while Settings is open; screen and tap check it first.
     */
    ActivityController<Settings> settings;
    /**
     * Null while no service runs; at most one service controller exists at a time.
     */
    ServiceController<NetworkListener3> service;

    /** The phone's Wi-Fi, connected to a network with an SSID, and media that plays. */
    static void connectWifi(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Restaurant");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Every media source reports 300 ms of media, so sounds the app plays can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Starts and stops the service and activities the app asked for, as the phone does. */
    void doSystemRequests() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is created once; later start requests only deliver another start command
            // to the running service.
            if (service == null) {
                service = Robolectric.buildService(NetworkListener3.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // Each stop request destroys the running service, if any, and clears the field.
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(Settings.class.getName())) {
                // MainActivity is paused and stopped but kept, so back can return to it.
                main.pause().stop();
                settings = Robolectric.buildActivity(Settings.class, intent).setup();
            } else {
                ActivityController<MainActivity> finished = main;
                main = Robolectric.buildActivity(MainActivity.class, intent).setup();
                // The replaced activity is destroyed only if it had finished itself; otherwise it
                // is just dropped from the field.
                if (finished.get().isFinishing()) {
                    finished.pause().stop().destroy();
                }
            }
        }
    }

    /** 50 ms of the phone's time, in real time: the main looper's tasks and the system's part. */
    void step() throws InterruptedException {
        // The real sleep lets the app's network threads progress, and idleFor then runs the
        // main-looper tasks due within those 50 ms, delayed posts included.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        doSystemRequests();
    }

    String screen() {
        // While Settings is open, only its preference titles and stored values are shown, with ""
        // for a value not yet stored.
        if (settings != null) {
            StringBuilder text = new StringBuilder("[Settings]");
            PreferenceScreen preferences = settings.get().getPreferenceScreen();
            for (int i = 0; i < preferences.getPreferenceCount(); i++) {
                Preference preference = preferences.getPreference(i);
                text.append("\n  ").append(preference.getTitle()).append(": ")
                        .append(preference.getSharedPreferences().getString(preference.getKey(), ""));
            }
            return text.toString();
        }
        MainActivity activity = main.get();
        Button button = activity.findViewById(R.id.startstopbutton);
        ImageView symbol = activity.findViewById(R.id.networksymbol);
        StringBuilder text = new StringBuilder("[TDCall] server: ")
                .append(((TextView) activity.findViewById(R.id.serverip)).getText())
                .append(" | symbol: ").append(symbol.getDrawable() == null ? "none"
                        : activity.getResources().getResourceEntryName(shadowOf(symbol.getDrawable()).getCreatedFromResId()))
                .append(" | ").append(((TextView) activity.findViewById(R.id.tdcalltext)).getText())
                .append(" | button: ").append(button.getText()).append(button.isEnabled() ? "" : " (off)");
        LinearLayout rows = activity.findViewById(R.id.tdcallbuttons);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            LinearLayout center = (LinearLayout) row.getChildAt(1);
            text.append("\n  ").append(((TextView) row.getChildAt(0)).getText()).append("  ")
                    .append(((TextView) center.getChildAt(1)).getText()).append("  [X]");
        }
        // The latest dialog is shown only while it is still showing: a WebView dialog as its
        // loaded page, any other as its message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = shadowOf((AlertDialog) dialog).getView();
            text.append("\n  dialog: ").append(view instanceof WebView
                    ? "page " + shadowOf((WebView) view).getLastLoadedUrl() : shadowOf((AlertDialog) dialog).getMessage());
        }
        return text.toString();
    }

    /** Does the tap once its button is shown and enabled; says whether it was done. */
    boolean tap(String tap) {
        MainActivity activity = main.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Read before the back branch, because back must close a dialog before it closes Settings.
        boolean dialogShown = dialog != null && dialog.isShowing();
        if (tap.equals("back")) {
            if (dialogShown) {
                dialog.dismiss();
            } else if (settings != null) {
                settings.pause().stop().destroy();
                main.restart();
                // The canceled result is delivered between restart and resume, so MainActivity
                // handles its result for the Settings intent before it resumes.
                shadowOf(activity).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
                main.resume();
                settings = null;
            } else {
                // Nothing is open to go back from, so the tap is not done.
                return false;
            }
            System.out.println("> tap: back");
            return true;
        }
        // Other taps are refused while a dialog or Settings covers MainActivity.
        if (dialogShown || settings != null) {
            return false;
        }
        View button;
        if (tap.startsWith("close ")) {
            button = null;
            LinearLayout rows = activity.findViewById(R.id.tdcallbuttons);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // The text after "close " is matched against each row's table tag; the row's child
                // 2 is its X, and when two rows share a name the last one is taken.
                if (tap.substring(6).equals(rows.getChildAt(i).getTag(R.id.table))) {
                    button = ((LinearLayout) rows.getChildAt(i)).getChildAt(2);
                }
            }
        } else if (tap.equals("start")) {
            button = activity.findViewById(R.id.startstopbutton);
        } else {
            // Both "help" and "settings" press the Help button.
            button = activity.findViewById(R.id.helpbutton);
        }
        // Returning false lets run keep the tap queued and try it again on the next step.
        if (button == null || !button.isShown() || !button.isEnabled()) {
            return false;
        }
        System.out.println("> tap: " + tap);
        // Touch events are used instead of a click: help gets a down and an up, while settings
        // gets only a down, so the press is held and the long-press timeout, run by the looper in
        // later steps, opens Settings.
        if (tap.equals("help") || tap.equals("settings")) {
            long now = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            if (tap.equals("help")) {
                button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            }
        } else {
            button.performClick();
        }
        return true;
    }

    @Test
    public void run() throws Exception {
        // Runs for 60 seconds unless -Dseconds says otherwise.
        long seconds = Long.parseLong(System.getProperty("seconds", "60"));
        Deque<String> taps = new ArrayDeque<>();
        // Taps are split on commas and blank entries are skipped; "start,close Table 4,start"
        // gives three taps.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }
        // Robolectric prints every broadcast on System.err; the screen goes to System.out.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        connectWifi(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup();

        // The last screen printed; a screen is printed only when it differs from this one.
        String last = "";
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            step();
            String now = screen();
            if (!now.equals(last)) {
                System.out.println(now);
                last = now;
            }
            // Only the first queued tap is tried on each step and is removed once done, so each
            // tap waits until its button can take it.
            if (!taps.isEmpty() && tap(taps.peek())) {
                taps.remove();
            }
        }
        // The service is destroyed at the end if it is still running.
        if (service != null) {
            service.destroy();
        }
    }
}
