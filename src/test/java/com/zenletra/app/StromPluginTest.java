/*
 * Calls the Strom plugin through the bridge of a fresh Wirt in each test and checks what it does
 * through Robolectric's shadows. The checks cover the wake lock held and released by wachHalten,
 * the battery-saving exemption reported by akku, the settings screen opened by akkuEinstellungen,
 * and the charge state and percentage that status reads from the battery broadcast set up with
 * Wirt.akku.
 */
package com.zenletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 2 to 5: the Strom plugin called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class StromPluginTest {

    private Wirt wirt;

    @Before
    public void starten() {
        wirt = new Wirt();
    }

    private JSONObject strom(String methode, JSONObject optionen) throws Exception {
        return wirt.rufen("Strom", methode, optionen);
    }

    private static boolean gehalten() {
        // Only the newest wake lock is looked at, so an older released one does not count.
        PowerManager.WakeLock sperre = ShadowPowerManager.getLatestWakeLock();
        return sperre != null && sperre.isHeld();
    }

    @Test
    public void wachHaltenHaeltUndGibtFrei() throws Exception {
        strom("wachHalten", new JSONObject().put("an", true));
        assertTrue(gehalten());
        strom("wachHalten", new JSONObject().put("an", false));
        assertFalse(gehalten());

        strom("wachHalten", new JSONObject().put("an", true));
        strom("wachHalten", new JSONObject().put("an", true));
        // Two calls with an=true and then one without "an" must leave nothing held: the lock is
        // not counted up, and a missing flag acts as off.
        strom("wachHalten", new JSONObject());
        assertFalse(gehalten());

        strom("wachHalten", new JSONObject().put("an", true));
        // Ending the activity must release a lock that is still held.
        wirt.steuerung.pause().stop().destroy();
        assertFalse(gehalten());
    }

    @Test
    public void akkuZeigtSparBefreiung() throws Exception {
        // Without the exemption the app counts as restricted.
        assertTrue(strom("akku", new JSONObject()).getJSONObject("data").getBoolean("eingeschraenkt"));
        shadowOf((PowerManager) wirt.app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(wirt.app.getPackageName(), true);
        assertFalse(strom("akku", new JSONObject()).getJSONObject("data").getBoolean("eingeschraenkt"));
    }

    @Test
    public void akkuEinstellungenOeffnetAppInfo() throws Exception {
        assertTrue(strom("akkuEinstellungen", new JSONObject()).getBoolean("success"));
        Intent geoeffnet = shadowOf(wirt.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, geoeffnet.getAction());
        assertEquals(Uri.fromParts("package", "com.zenletra.app", null), geoeffnet.getData());
    }

    private JSONObject status(Integer angesteckt, Integer stand, Integer voll) throws Exception {
        wirt.akku(angesteckt, stand, voll);
        return strom("status", new JSONObject());
    }

    @Test
    public void statusAusDemAkkuBroadcast() throws Exception {
        JSONObject daten = status(BatteryManager.BATTERY_PLUGGED_AC, 45, 200).getJSONObject("data");
        assertTrue(daten.getBoolean("angesteckt"));
        // 45 on a scale of 200 is 22.5 %, which must come back as 23, so the plugin rounds rather
        // than cutting off.
        assertEquals(23, daten.getInt("prozent"));

        daten = status(0, 80, 100).getJSONObject("data");
        assertFalse(daten.getBoolean("angesteckt"));
        assertEquals(80, daten.getInt("prozent"));

        // With no level and scale the reply leaves out prozent instead of failing.
        daten = status(0, null, null).getJSONObject("data");
        assertFalse(daten.has("prozent"));
    }

    @Test
    public void statusOhneAngabenAbgelehnt() throws Exception {
        // Without any battery broadcast the call fails with Kein Akkustand.
        JSONObject antwort = strom("status", new JSONObject());
        assertFalse(antwort.getBoolean("success"));
        assertEquals("Kein Akkustand", antwort.getJSONObject("error").getString("message"));

        // A level without a plug state fails with Kein Ladezustand.
        antwort = status(null, 50, 100);
        assertFalse(antwort.getBoolean("success"));
        assertEquals("Kein Ladezustand", antwort.getJSONObject("error").getString("message"));
    }
}
