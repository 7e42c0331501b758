/*
 * Tests the Waechter plugin through the bridge together with WachDienst running under Robolectric.
 * The cases are: starting checks the input and the permission and keeps or resets the stored
 * state; the service raises an alarm after three accurate positions outside the circle, with
 * notification, sound and vibration; and acknowledging, ending and a restart from the saved file
 * each do their part. Positions come in through Wirt.fix, the state comes from the plugin's stand
 * call, and sound and vibration are read from the MediaPlayer and Vibrator shadows. MeldungenTest
 * reuses the static constants and wache.
 */
package com.zenletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 6 to 10: the Waechter plugin through the bridge and WachDienst guarding the circle. */
@RunWith(RobolectricTestRunner.class)
public class WachPluginTest {

    /**
     * Centre of every watch in these tests.
     */
    static final double BREITE = 52.52;
    static final double LAENGE = 13.405;
    /** About 167 m north of the anchor, outside the 50 m circle. */
    static final double DRAUSSEN = 52.5215;

    private Wirt wirt;
    /**
     * Null unless a test started the service; aufraeumen destroys it only then.
     */
    private ServiceController<WachDienst> dienst;
    /** The media players that the alarm sound creates. */
    private final List<ShadowMediaPlayer> spieler = new ArrayList<>();

    @Before
    public void starten() {
        wirt = new Wirt();
        wirt.alarmTon();
        // Registered before any alarm, so tonAn sees every player the sound creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> spieler.add(shadow));
    }

    @After
    public void aufraeumen() {
        // WachDienst keeps its state in static fields, which outlive a Robolectric test.
        if (dienst != null) dienst.destroy();
        WachDienst.beenden(wirt.app);
    }

    static JSONObject wache(long seit) throws Exception {
        // Smallest watch the plugin accepts here: start time, centre, 50 m radius and sound on.
        return new JSONObject().put("seit", seit).put("breite", BREITE).put("laenge", LAENGE)
            .put("radius", 50).put("ton", true);
    }

    private JSONObject waechter(String methode, JSONObject optionen) throws Exception {
        return wirt.rufen("Waechter", methode, optionen);
    }

    private JSONObject starten(JSONObject wache) throws Exception {
        return waechter("starten", new JSONObject().put("wache", wache));
    }

    private JSONObject stand() throws Exception {
        return waechter("stand", new JSONObject()).getJSONObject("data").optJSONObject("stand");
    }

    private Notification nachricht() {
        return shadowOf((NotificationManager) wirt.app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(4151);
    }

    private boolean tonAn() {
        // Sound counts as on while any created player is STARTED.
        return spieler.stream().anyMatch(s -> s.getState() == ShadowMediaPlayer.State.STARTED);
    }

    private boolean vibriert() {
        return shadowOf((Vibrator) wirt.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Starts watch 1000 with the service and raises its alarm with three fixes outside. */
    private void alarmAusloesen() throws Exception {
        shadowOf(wirt.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        starten(wache(1000));
        dienst = wirt.dienstStarten();
        for (int i = 0; i < 3; i++) wirt.fix(DRAUSSEN, LAENGE, 5);
    }

    @Test
    public void startenPrueftAngabenUndErlaubnis() throws Exception {
        // No watch yet, so stand holds no state.
        assertNull(stand());
        JSONObject ohneRadius = wache(1000);
        ohneRadius.remove("radius");
        JSONObject antwort = starten(ohneRadius);
        // A missing radius is rejected before anything is stored.
        assertEquals("Angaben zur Wache fehlen", antwort.getJSONObject("error").getString("message"));
        assertNull(stand());

        antwort = starten(wache(1000));
        assertEquals("Keine Standort-Erlaubnis", antwort.getJSONObject("error").getString("message"));
        // Without permission the state is still stored, but marked not running, and no service is
        // asked to start.
        assertEquals(1000, stand().getLong("seit"));
        assertFalse(stand().getBoolean("laeuft"));
        assertNull(shadowOf(wirt.app).getNextStartedService());

        shadowOf(wirt.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(starten(wache(1000)).getBoolean("success"));
        Intent absicht = shadowOf(wirt.app).getNextStartedService();
        assertEquals(WachDienst.class.getName(), absicht.getComponent().getClassName());
        assertEquals("com.zenletra.app.wache.START", absicht.getAction());
    }

    @Test
    public void startenBehaeltOderErneuertZustand() throws Exception {
        JSONObject alarm = new JSONObject().put("zeitMs", 5).put("abstand", 80)
            .put("breite", DRAUSSEN).put("laenge", LAENGE);
        // A watch that arrives with an alarm counts that alarm as already sent.
        starten(wache(1000).put("alarm", alarm));
        assertTrue(stand().getBoolean("alarmGesendet"));
        assertEquals(alarm.toString(), stand().getJSONObject("alarm").toString());
        waechter("quittieren", new JSONObject());

        // The same seit keeps alarm and quittiert; a new seit starts the state afresh.
        starten(wache(1000));
        assertTrue(stand().getBoolean("quittiert"));
        starten(wache(2000));
        assertEquals(2000, stand().getLong("seit"));
        assertFalse(stand().has("alarm"));
        assertFalse(stand().has("quittiert"));
    }

    @Test
    public void alarmNachDreiFixenDraussen() throws Exception {
        shadowOf(wirt.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        starten(wache(1000));
        dienst = wirt.dienstStarten();
        assertTrue(stand().getBoolean("laeuft"));
        assertEquals("ZenleTra: Wache läuft", nachricht().extras.getString(Notification.EXTRA_TITLE));

        wirt.fix(BREITE, LAENGE, 5);
        wirt.fix(DRAUSSEN, LAENGE, 5);
        // Accuracy 150 m is not trusted: it neither counts as outside nor resets the count, since
        // two more outside readings at 5 m after it make three and raise the alarm.
        wirt.fix(DRAUSSEN, LAENGE, 150);
        wirt.fix(DRAUSSEN, LAENGE, 5);
        assertFalse(stand().has("alarm"));
        assertFalse(tonAn());
        wirt.fix(DRAUSSEN, LAENGE, 5);

        JSONObject alarm = stand().getJSONObject("alarm");
        // 0.0015 degrees north is about 167 m.
        assertEquals(167, alarm.getLong("abstand"));
        assertEquals(DRAUSSEN, alarm.getDouble("breite"), 0);
        assertTrue(alarm.has("zeitMs"));
        assertFalse(stand().getBoolean("quittiert"));
        // Only the alarm position is in spur so far.
        assertEquals(1, stand().getJSONArray("spur").length());
        assertEquals("ZenleTra: ALARM der Wache", nachricht().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ton aus", nachricht().actions[0].title);
        assertTrue(tonAn());
        assertTrue(vibriert());

        // A further reading updates the alarm position: 0.0025 degrees, about 278 m, plus a second
        // track point.
        wirt.fix(52.5225, LAENGE, 5);
        assertEquals(52.5225, stand().getJSONObject("alarm").getDouble("breite"), 0);
        assertEquals(278, stand().getJSONObject("alarm").getLong("abstand"));
        assertEquals(2, stand().getJSONArray("spur").length());
    }

    @Test
    public void quittierenStelltTonAb() throws Exception {
        alarmAusloesen();
        // Acknowledging silences the alarm; the next outside reading must not start it again.
        waechter("quittieren", new JSONObject());
        wirt.fix(DRAUSSEN, LAENGE, 5);
        assertTrue(stand().getBoolean("quittiert"));
        assertFalse(tonAn());
        assertFalse(vibriert());
        // The Ton aus action is gone once the alarm is acknowledged.
        assertNull(nachricht().actions);
    }

    @Test
    public void tonAusAusDerNachricht() throws Exception {
        alarmAusloesen();
        // Fires the Ton aus action's pending intent, which Robolectric records as a service start.
        nachricht().actions[0].actionIntent.send();
        // Android hands the action's intent to the running service.
        dienst.withIntent(shadowOf(wirt.app).getNextStartedService()).startCommand(0, 2);
        Wirt.warten(() -> true);
        assertTrue(stand().getBoolean("quittiert"));
        assertFalse(tonAn());
        assertFalse(vibriert());
        assertNull(nachricht().actions);
    }

    @Test
    public void beendenStopptDienst() throws Exception {
        alarmAusloesen();
        // While the watch runs, it is saved as wache.json in the no-backup directory.
        File datei = new File(wirt.app.getNoBackupFilesDir(), "wache.json");
        assertTrue(datei.exists());
        waechter("beenden", new JSONObject());
        Wirt.warten(() -> true);
        // Ending deletes the file and the state, and the service stops itself.
        assertFalse(datei.exists());
        assertNull(stand());
        assertTrue(shadowOf(dienst.get()).isStoppedBySelf());
        assertFalse(tonAn());
    }

    @Test
    public void neuerDienstFindetGespeichertenZustand() throws Exception {
        alarmAusloesen();
        dienst.destroy();
        // A new process: the cached state is gone, only the file is left.
        Field zustand = WachDienst.class.getDeclaredField("zustand");
        zustand.setAccessible(true);
        // A static field, so the target object is null.
        zustand.set(null, null);
        // Android restarts a sticky service without an intent.
        dienst = Robolectric.buildService(WachDienst.class, null).create().startCommand(0, 1);
        Wirt.warten(() -> true);
        // The restarted service rebuilds from the file, alarm included, and posts the alarm
        // notification again.
        assertEquals("ZenleTra: ALARM der Wache", nachricht().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(167, stand().getJSONObject("alarm").getLong("abstand"));
        assertTrue(stand().getBoolean("laeuft"));
    }
}
