/*
 * Gives the web layer power control as the "Strom" plugin: it can hold a partial wake lock, report
 * battery-optimization status, open the app settings and read the plug state and charge level. The
 * one wake lock is created lazily and kept in a field across calls. It is released when the web
 * side switches it off and when the plugin is destroyed.
 */
package com.zenletra.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native Stromkörper — hält die CPU per Partial-Wakelock wach und gibt Auskunft
 * über Akku, Ladezustand und Spar-Befreiung.
 */
@CapacitorPlugin(name = "Strom")
public class StromPlugin extends Plugin {

    private PowerManager.WakeLock wachSperre = null;

    @PluginMethod
    public void wachHalten(PluginCall call) {
        // A missing "an" counts as false, so a call without arguments releases the lock.
        boolean an = call.getBoolean("an", false);
        if (!an) {
            freigeben();
            call.resolve();
            return;
        }
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            call.reject("Kein Energiedienst");
            return;
        }
        if (wachSperre == null) {
            wachSperre = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "zenletra:wache"
            );
            // The lock is not reference counted, so any number of acquire calls needs only one
            // release to let the CPU sleep.
            wachSperre.setReferenceCounted(false);
        }
        // With no timeout given, the lock stays held until freigeben runs.
        wachSperre.acquire();
        call.resolve();
    }

    /**
     * Ist die App ohne Spar-Befreiung?
     */
    @PluginMethod
    public void akku(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            call.reject("Nicht abfragbar");
            return;
        }
        JSObject ret = new JSObject();
        // True when the system has not exempted this package from battery optimizations.
        ret.put("eingeschraenkt", !pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(ret);
    }

    /**
     * Öffnet die App-Info der App.
     */
    @PluginMethod
    public void akkuEinstellungen(PluginCall call) {
        Intent intent = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)
        );
        // Needed because the plugin context is not necessarily an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    private void freigeben() {
        if (wachSperre != null && wachSperre.isHeld()) wachSperre.release();
    }

    @Override
    protected void handleOnDestroy() {
        freigeben();
        super.handleOnDestroy();
    }

    /** Was Android über den Akku weiß: angesteckt und Ladestand in Prozent. */
    @PluginMethod
    public void status(PluginCall call) {
        // With a null receiver this only returns the last sticky battery broadcast and registers
        // nothing.
        Intent akku = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (akku == null) {
            call.reject("Kein Akkustand");
            return;
        }
        int angesteckt = akku.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int stand = akku.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int voll = akku.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A value of -1 means the extra was absent. A value of 0 means the device is on battery,
        // and any other value means a power source is attached.
        if (angesteckt < 0) {
            call.reject("Kein Ladezustand");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("angesteckt", angesteckt != 0);
        // The level is scaled by the reported maximum: level 3 on a scale of 5 gives 60. The
        // percentage is left out when either value is missing.
        if (stand >= 0 && voll > 0) ret.put("prozent", Math.round(stand * 100.0f / voll));
        call.resolve(ret);
    }
}
