/*
 * Drives WachDienst's HTTP reports end to end: each test starts a watch through the Waechter
 * plugin, runs the service, feeds positions through Wirt.fix, then checks both the service's state
 * and the request bodies the WachServer process logged. Wirt.warten polls until a condition holds,
 * and Wirt.weiter moves the clock on so that timed reports fall due. WachDienst keeps its state
 * beyond one test, so aufraeumen ends the watch and stops the server process each time.
 */
package com.zenletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

/**
 * Jobs 11 to 15: WachDienst's reports to the server stand-in over HTTP. The app's classes are
 * instrumented, so that the service's clock (System.currentTimeMillis) is Robolectric's and can be
 * moved on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenletra.app")
public class MeldungenTest {

    private Wirt wirt;
    private Server server;
    /**
     * Set only once a test starts the service; aufraeumen destroys it only then.
     */
    private ServiceController<WachDienst> dienst;

    @Before
    public void starten() throws Exception {
        // Robolectric's wall clock starts near 1970; a device's stands at a real date.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-15T08:00:00Z").toEpochMilli());
        wirt = new Wirt();
        server = new Server("geheim");
        // Needed before starten, or the plugin refuses the watch and no service is started.
        shadowOf(wirt.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void aufraeumen() {
        if (dienst != null) dienst.destroy();
        // Called even when no service ran, because starten already stores the watch's state.
        WachDienst.beenden(wirt.app);
        server.close();
    }

    private JSONObject wache() throws Exception {
        // Watch 1000 from WachPluginTest with sound off, this server's URL and token, and the
        // device, name and key fields that the reports carry.
        return WachPluginTest.wache(1000).put("ton", false).put("token", "geheim").put("url", server.url)
            .put("app", "zenletra").put("geraet", "g1").put("art", "auto")
            .put("namen", new JSONObject().put("fahrzeug", "Bus")).put("wort", "Merkwort")
            .put("datenraum", "raum-7").put("aktId", "akt-1");
    }

    private void starten(JSONObject wache) throws Exception {
        wirt.rufen("Waechter", "starten", new JSONObject().put("wache", wache));
        dienst = wirt.dienstStarten();
    }

    /**
     * Goes through the plugin as the web part would; standMit reads WachDienst.stand directly
     * while polling.
     */
    private JSONObject stand() throws Exception {
        return wirt.rufen("Waechter", "stand", new JSONObject()).getJSONObject("data").optJSONObject("stand");
    }

    /** Waits until the state holds this key. */
    private JSONObject standMit(String schluessel) {
        // One-element array so the lambda can hand out the state it last read.
        JSONObject[] stand = new JSONObject[1];
        Wirt.warten(() -> {
            stand[0] = WachDienst.stand(wirt.app);
            return stand[0] != null && stand[0].has(schluessel);
        });
        return stand[0];
    }

    /** Waits until the stand-in has this many messages on the path with the status. */
    private List<JSONObject> nachrichten(int status, String pfad, int anzahl) throws Exception {
        Wirt.warten(() -> {
            try {
                return server.nachrichten(status, pfad).size() >= anzahl;
            } catch (JSONException fehler) {
                // A log line that fails to parse ends the wait as a failed test.
                throw new AssertionError(fehler);
            }
        });
        // Read again after the wait, so the list can hold more than anzahl.
        return server.nachrichten(status, pfad);
    }

    private void alarm() {
        // Three accurate positions about 167 m north of a 50 m circle, enough to raise the alarm.
        for (int i = 0; i < 3; i++) wirt.fix(WachPluginTest.DRAUSSEN, WachPluginTest.LAENGE, 5);
    }

    @Test
    public void alarmWirdGemeldet() throws Exception {
        starten(wache());
        alarm();
        JSONObject stand = standMit("sendeErgebnis");
        assertTrue(stand.getBoolean("alarmGesendet"));
        assertEquals(1, stand.getJSONObject("sendeErgebnis").getInt("nummer"));
        JSONObject meldung = nachrichten(200, "/alarm/senden?app=zenletra", 1).get(0);
        assertEquals("g1", meldung.getString("geraet"));
        assertEquals("auto", meldung.getString("art"));
        assertEquals("Bus", meldung.getJSONObject("namen").getString("fahrzeug"));
        // The positions lie due north of the centre, 0.0015 degrees of latitude, about 0.0015 ×
        // 111,195 m = 167 m.
        assertEquals("N", meldung.getString("richtung"));
        assertEquals(167, meldung.getInt("abstand"));
        // Sent once: later takts leave it.
        Wirt.weiter(40);
        assertEquals(1, server.nachrichten(200, "/alarm/senden?app=zenletra").size());
    }

    @Test
    public void falscherTokenBeendetVersuche() throws Exception {
        starten(wache().put("token", "falsch"));
        alarm();
        // A rejected token shows as the error text of sendeErgebnis, and alarmGesendet stays
        // false.
        assertEquals("Token ungültig", standMit("sendeErgebnis").getJSONObject("sendeErgebnis").getString("fehler"));
        assertFalse(stand().optBoolean("alarmGesendet"));
        // 70 s later the server has still logged only one 401, so a rejected token ends the tries.
        Wirt.weiter(70);
        assertEquals(1, nachrichten(401, "/alarm/senden?app=zenletra", 1).size());
    }

    @Test
    public void positionVersiegelt() throws Exception {
        starten(wache());
        alarm();
        // The first position goes with the alarm, the next one 28 s later.
        standMit("lageText");
        // 0.001 degrees past the alarm position, about 111 m, far enough to become a second point
        // in spur.
        wirt.fix(52.5225, WachPluginTest.LAENGE, 7);
        Wirt.weiter(30);
        JSONObject meldung = nachrichten(200, "/wache/position?app=zenletra", 2).get(1);
        assertTrue(standMit("lageText").getString("lageText").startsWith("Fahrzeug wiederfinden: Position gesendet, "));
        assertEquals("g1", meldung.getString("geraet"));
        // alarmAm must equal the time recorded with the alarm.
        assertEquals(stand().getJSONObject("alarm").getLong("zeitMs"), meldung.getLong("alarmAm"));

        String daten = meldung.getString("daten");
        assertTrue(daten.startsWith("v1."));
        // Opening needs the PBKDF2 key made from wort and datenraum and "wache/" plus the device
        // as associated data; any other value fails the tag check.
        byte[] klar = WachKernTest.oeffnen(WachKern.schluessel("Merkwort", "raum-7"), "wache/g1",
            Base64.getDecoder().decode(daten.substring(3)));
        JSONObject paket = new JSONObject(new String(klar, StandardCharsets.UTF_8));
        assertEquals("akt-1", paket.getString("aktId"));
        assertEquals("auto", paket.getString("art"));
        assertEquals(50, paket.getInt("radius"));
        assertEquals(WachPluginTest.BREITE, paket.getJSONObject("mitte").getDouble("breite"), 0);
        assertEquals(52.5225, paket.getJSONObject("pos").getDouble("breite"), 0);
        assertEquals(7, paket.getJSONObject("pos").getDouble("genauigkeit"), 0);
        assertEquals(stand().getJSONArray("spur").toString(), paket.getJSONArray("spur").toString());
        // The three alarm positions lie at one place and make one point; the position at 52.5225
        // is the second.
        assertEquals(2, paket.getJSONArray("spur").length());
    }

    @Test
    public void positionNachBeenden() throws Exception {
        starten(wache());
        alarm();
        standMit("lageText");
        // The watch is ended from another thread after takt read the state, before the position.
        WachDienst.beenden(wirt.app);
        // positionMelden is private, so it is called by reflection with the watch and a time 30 s
        // on, as the takt would call it.
        Method melden = WachDienst.class.getDeclaredMethod("positionMelden", JSONObject.class, long.class);
        melden.setAccessible(true);
        melden.invoke(dienst.get(), wache(), ShadowSystem.currentTimeMillis() + 30000);
        Wirt.warten(() -> shadowOf(dienst.get()).isStoppedBySelf());
        // Only the position sent with the alarm reached the server; the one after beenden was not
        // sent.
        assertEquals(1, server.nachrichten(200, "/wache/position?app=zenletra").size());
    }

    @Test
    public void positionOhneMerkwort() throws Exception {
        JSONObject wache = wache();
        // Without wort no key can be made, so no position is sealed or sent, while the alarm still
        // gets a send result.
        wache.remove("wort");
        starten(wache);
        alarm();
        assertEquals("Fahrzeug wiederfinden: Kein Schlüsselwort auf diesem Gerät.",
            standMit("lageText").getString("lageText"));
        standMit("sendeErgebnis");
        assertTrue(server.nachrichten(200, "/wache/position?app=zenletra").isEmpty());
    }

    @Test
    public void lebenszeichenUndStrommeldung() throws Exception {
        // Plugged in at 80 of 100; the later stromText and the strom_weg report rest on this.
        wirt.akku(1, 80, 100);
        starten(wache().put("ueberwachen", true));
        assertTrue(standMit("lebenText").getString("lebenText").startsWith("Lebenszeichen gesendet, "));
        JSONObject leben = nachrichten(200, "/wache/lebt?app=zenletra", 1).get(0);
        assertEquals("g1", leben.getString("geraet"));
        // seit is the watch's start time, 1000, passed through from wache().
        assertEquals(1000, leben.getLong("seit"));
        assertEquals("Bus", leben.getJSONObject("namen").getString("fahrzeug"));
        assertEquals("Ladestrom: angeschlossen, Akku 80 %.", stand().getString("stromText"));

        // Unplugged from here on; the report must wait until the unplugged time has run out.
        wirt.akku(0, 80, 100);
        // Checked every 16 s (15 s, on the 2 s takt): noticed within 16 s, reported 120 s later.
        Wirt.weiter(100);
        assertEquals("Ladestrom: nicht angeschlossen, Akku 80 %.", stand().getString("stromText"));
        assertTrue(server.nachrichten(200, "/wache/meldung?app=zenletra").isEmpty());
        // After 160 s the worst case of 16 s to notice plus 120 s, that is 136 s, has passed, so
        // the report is due; at 100 s it was not.
        Wirt.weiter(60);
        JSONObject meldung = nachrichten(200, "/wache/meldung?app=zenletra", 1).get(0);
        assertEquals("strom_weg", meldung.getString("art"));
        assertEquals("g1", meldung.getString("geraet"));
        // The next life signal is due about five minutes after the first.
        assertEquals(1, server.nachrichten(200, "/wache/lebt?app=zenletra").size());
        // 100 + 60 + 140 = 300 s after the first life signal, so the second one falls due.
        Wirt.weiter(140);
        nachrichten(200, "/wache/lebt?app=zenletra", 2);
    }

    @Test
    public void ohneServerKeineVerbindung() throws Exception {
        // A port just freed by freierPort has no listener, so every request fails to connect.
        JSONObject wache = wache().put("url", "http://127.0.0.1:" + freierPort()).put("ueberwachen", true);
        starten(wache);
        assertEquals("Lebenszeichen: Keine Verbindung zum Dienst.", standMit("lebenText").getString("lebenText"));
        alarm();
        assertEquals("Keine Verbindung zum Dienst.",
            standMit("sendeErgebnis").getJSONObject("sendeErgebnis").getString("fehler"));
        assertEquals("Fahrzeug wiederfinden: Keine Verbindung zum Dienst.", standMit("lageText").getString("lageText"));
    }

    private static int freierPort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed again before the watch
        // uses the port.
        try (ServerSocket sockel = new ServerSocket(0)) {
            return sockel.getLocalPort();
        }
    }

    @Test
    public void vomServerBeendet() throws Exception {
        // Marked as ended at the server before the watch starts; the state must then show beendet
        // and the service must stop itself.
        server.beenden("g1");
        starten(wache().put("ueberwachen", true));
        assertTrue(standMit("beendet").getBoolean("beendet"));
        Wirt.warten(() -> shadowOf(dienst.get()).isStoppedBySelf());
        dienst.destroy();
        dienst = null;
        // A new starten still answers with success but starts no service, and the ended state
        // stays.
        assertTrue(wirt.rufen("Waechter", "starten", new JSONObject().put("wache", wache()))
            .getBoolean("success"));
        assertNull(shadowOf(wirt.app).getNextStartedService());
        assertTrue(stand().getBoolean("beendet"));
        assertFalse(stand().getBoolean("laeuft"));
    }
}
