/*
 * Drives the app end to end under Robolectric for tests. The constructor registers a WebView
 * package and brings MainActivity up. Then rufen posts bridge messages and reads back the
 * JavaScript answer, akku and alarmTon prepare device state, dienstStarten starts the service from
 * its queued intent, and fix and weiter move the shadow clock. Every asynchronous step ends in
 * warten, which idles all loopers repeatedly. dienstStarten asserts that an intent was queued, so
 * it must follow a call that started the service.
 */
package com.zenletra.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's and the web part's side of the app under Robolectric: launches MainActivity, calls
 * plugin methods through the real Capacitor bridge as the web page sends them, starts WachDienst
 * from the intent that was sent and delivers location fixes through the LocationManager.
 */
final class Wirt {

    /**
     * rufen cuts off this 28-character prefix and the final closing parenthesis to leave the JSON
     * answer.
     */
    private static final String VORSPANN = "window.Capacitor.fromNative(";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> steuerung;
    final MainActivity activity;
    /**
     * Pre-incremented in rufen, so callback ids run "1", "2", and so on, one fresh id per call.
     */
    private int nummer;

    Wirt() {
        // Robolectric has no WebView package, and the bridge reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the activity through create, start, resume and visible, so the bridge is
        // built here and needs the WebView package set just above.
        steuerung = Robolectric.buildActivity(MainActivity.class).setup();
        activity = steuerung.get();
    }

    /** Schickt eine Nachricht an die Brücke und gibt zurück, was sie an die Web-Seite reicht. */
    JSONObject rufen(String plugin, String methode, JSONObject optionen) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++nummer);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", methode)
                .put("options", optionen).toString());
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must hand the matched script out.
        String[] skript = new String[1];
        // Plugin methods run on Capacitor's own thread and answer through the main looper.
        warten(() -> {
            skript[0] = shadowOf(webView).getLastEvaluatedJavascript();
            // Only an answer carrying this call's id ends the wait, so an earlier call's answer,
            // still the last evaluated script, is not mistaken for this one.
            return skript[0] != null && skript[0].contains("\"callbackId\":\"" + id + "\"");
        });
        // Example: from window.Capacitor.fromNative({"callbackId":"3",…}) the substring starts at
        // index 28 and stops before the last character, leaving just the object.
        return new JSONObject(skript[0].substring(VORSPANN.length(), skript[0].length() - 1));
    }

    /** The device has an alarm sound, and the alarm stream is not muted. */
    void alarmTon() {
        // Duration 60 000 ms and no preparation delay, so a MediaPlayer given the default alarm
        // URI prepares at once instead of failing on an unknown data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
            new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /** The sticky battery broadcast, as Android keeps it; a null leaves that extra out. */
    void akku(Integer angesteckt, Integer stand, Integer voll) {
        Intent akku = new Intent(Intent.ACTION_BATTERY_CHANGED);
        if (angesteckt != null) akku.putExtra(BatteryManager.EXTRA_PLUGGED, angesteckt);
        if (stand != null) akku.putExtra(BatteryManager.EXTRA_LEVEL, stand);
        if (voll != null) akku.putExtra(BatteryManager.EXTRA_SCALE, voll);
        // Sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED, even with a null
        // receiver, gets this intent back at once.
        app.sendStickyBroadcast(akku);
    }

    /** Android's part: the service gets the start command of the intent that starten sent. */
    ServiceController<WachDienst> dienstStarten() {
        // getNextStartedService removes the intent it returns, so each start is consumed once; a
        // second call without a new start fails the assertion.
        Intent absicht = shadowOf(app).getNextStartedService();
        assertNotNull("Kein Dienst gestartet", absicht);
        ServiceController<WachDienst> dienst = Robolectric.buildService(WachDienst.class, absicht).create();
        // Robolectric does not run a service on startService, so the start command is delivered
        // here by hand, with flags 0 and start id 1.
        dienst.startCommand(0, 1);
        // A condition that is always true makes warten a single round of idling every looper, so
        // work that onStartCommand posted has run before returning.
        warten(() -> true);
        return dienst;
    }

    /**
     * Ein Standort vom GPS, wie ihn der LocationManager an den Dienst reicht: two seconds after
     * the one before, the interval that the service asks for.
     */
    void fix(double breite, double laenge, float genauigkeit) {
        // The clock moves before the fix is built, so successive fixes stand 2 s apart: three
        // calls give times 2, 4 and 6 s after the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location ort = new Location(LocationManager.GPS_PROVIDER);
        ort.setLatitude(breite);
        ort.setLongitude(laenge);
        ort.setAccuracy(genauigkeit);
        // Both timestamps come from the shadow clock just advanced, so wall time and elapsed
        // realtime move together.
        ort.setTime(System.currentTimeMillis());
        ort.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ort);
        warten(() -> true);
    }

    /** Moves the clock on in steps of two seconds, the service's takt, letting each step run. */
    static void weiter(int sekunden) {
        // Rounds up to whole steps: weiter(5) takes three steps, 6 s, and zero or a negative count
        // does nothing.
        for (int schritt = 0; schritt < sekunden; schritt += 2) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            warten(() -> true);
        }
    }

    /**
     * Lets every looper run what is due until the condition holds, for about 20 s at most (counted
     * in rounds, as Robolectric's clock stands still).
     */
    static void warten(BooleanSupplier bedingung) {
        // 4000 rounds with 5 ms sleeps give roughly 20 s of real time, not counting the time spent
        // idling.
        for (int runde = 0; runde < 4000; runde++) {
            // Idling runs only what is due at the current shadow time; nothing advances the clock
            // here, so delayed messages wait for fix or weiter.
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            if (bedingung.getAsBoolean()) return;
            try {
                // The real sleep gives threads that no looper drives, such as the one plugin calls
                // run on, time to post their results.
                Thread.sleep(5);
            } catch (InterruptedException unterbrochen) {
                throw new AssertionError(unterbrochen);
            }
        }
        throw new AssertionError("Zeit abgelaufen");
    }
}
