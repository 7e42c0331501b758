/*
 * Gives the web layer control of the native watcher as the "Waechter" plugin, passing each call on
 * to static WachDienst methods. starten checks the watch details and hands them over. It starts
 * the service only when it is neither running nor marked as ended and location permission has been
 * granted.
 */
package com.zenletra.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Brücke zum nativen Wächter: übergibt die Angaben der Wache an
 * {@link WachDienst} und startet den Dienst.
 */
@CapacitorPlugin(name = "Waechter")
public class WachPlugin extends Plugin {

    @PluginMethod
    public void starten(PluginCall call) {
        JSONObject auftrag = call.getObject("wache");
        // The four keys must be present, but their values are not checked here.
        if (auftrag == null || !auftrag.has("seit") || !auftrag.has("breite")
            || !auftrag.has("laenge") || !auftrag.has("radius")) {
            call.reject("Angaben zur Wache fehlen");
            return;
        }
        Context context = getContext();
        JSONObject stand;
        try {
            // The details are handed to WachDienst before the running and permission checks, so
            // they are passed on even when no start follows.
            WachDienst.angaben(context, auftrag);
            stand = WachDienst.stand(context);
        } catch (Exception exception) {
            call.reject("Wächter nicht gestartet");
            return;
        }
        // Läuft der Wächter schon oder ist die Wache beendet, wird nicht neu gestartet.
        if (WachDienst.laeuft() || (stand != null && stand.optBoolean("beendet"))) {
            call.resolve();
            return;
        }
        Intent intent = new Intent(context, WachDienst.class).setAction("com.zenletra.app.wache.START");
        // Ohne Standort-Erlaubnis kein Start.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            call.reject("Keine Standort-Erlaubnis");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0 on, the service is started as a foreground service.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            call.resolve();
        } catch (RuntimeException exception) {
            // A start that fails with a runtime exception rejects the call instead of crashing the
            // bridge.
            call.reject("Wächter nicht gestartet");
        }
    }

    @PluginMethod
    public void stand(PluginCall call) {
        JSONObject stand = WachDienst.stand(getContext());
        JSObject ret = new JSObject();
        // A missing state is sent as JSON null, so the web side always receives the "stand" key.
        ret.put("stand", stand == null ? JSONObject.NULL : stand);
        call.resolve(ret);
    }

    /** Die App hat den Alarm gesehen. */
    @PluginMethod
    public void quittieren(PluginCall call) {
        WachDienst.quittieren(getContext());
        call.resolve();
    }

    /** Beendet die Wache. */
    @PluginMethod
    public void beenden(PluginCall call) {
        WachDienst.beenden(getContext());
        call.resolve();
    }
}
