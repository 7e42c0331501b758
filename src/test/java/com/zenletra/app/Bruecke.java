package com.zenletra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Der Web-Teil der App unter Robolectric: startet MainActivity und ruft Plugin-Methoden über die
 * echte Capacitor-Brücke auf, so wie die Web-Seite sie schickt.
 */
final class Bruecke {

    private static final String VORSPANN = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> steuerung;
    final MainActivity activity;
    private int nummer;

    Bruecke() {
        // Robolectric has no WebView package, and the bridge reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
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
        // Plugin methods run on Capacitor's own thread and answer through the main looper.
        for (long ende = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < ende; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String skript = shadowOf(webView).getLastEvaluatedJavascript();
            if (skript != null && skript.startsWith(VORSPANN)) {
                JSONObject antwort = new JSONObject(skript.substring(VORSPANN.length(), skript.length() - 1));
                if (id.equals(antwort.optString("callbackId"))) return antwort;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("Keine Antwort auf " + plugin + "." + methode);
    }
}
