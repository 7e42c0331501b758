/*
 * Runs the whole watch flow once against a real WachServer process and prints each plugin reply
 * and every line the server printed, asserting nothing. The Robolectric clock is set to the real
 * time, a watch is started through the Waechter plugin and the service is started, and positions
 * are fed in until the service's state holds the alarm result, the position text and the
 * life-signal text. The watch is then queried, acknowledged, queried again and ended, in that
 * order.
 */
package com.zenletra.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: does the host's part once and prints what comes back. Robolectric is Android, this
 * class is the web part that calls the plugins, and the server is the stand-in from stubs/.
 * It asserts nothing and is left out of the test run; run it with `mvn -q test -Dtest=Beispiel`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenletra.app")
public class Beispiel {

    private Wirt wirt;

    @Test
    public void laufen() throws Exception {
        // A device's clock (Robolectric's starts near 1970), battery, alarm sound and its volume,
        // and the location permission granted.
        long jetzt = Instant.now().toEpochMilli();
        // The watch's "seit" below uses the same jetzt, so the service's clock and the watch's
        // start agree.
        SystemClock.setCurrentTimeMillis(jetzt);
        wirt = new Wirt();
        // Plugged in, level 80 on a scale of 100, so Strom.status reports 80 %.
        wirt.akku(1, 80, 100);
        wirt.alarmTon();
        // Without this permission Waechter.starten answers with an error and no service starts.
        shadowOf(wirt.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Closing the server destroys its process, also when a call in the block throws.
        try (Server server = new Server("geheim")) {
            senden("Strom", "status", new JSONObject());
            JSONObject wache = new JSONObject().put("seit", jetzt).put("breite", 52.52)
                .put("laenge", 13.405).put("radius", 50).put("url", server.url).put("token", "geheim")
                .put("app", "zenletra").put("ueberwachen", true).put("ton", true).put("wort", "Merkwort")
                .put("datenraum", "raum-7").put("geraet", "g1").put("art", "auto").put("aktId", "akt-1");
            senden("Waechter", "starten", new JSONObject().put("wache", wache));
            // Waechter.starten only asks for the service to start; WachDienst runs and takes
            // positions once it is started here.
            wirt.dienstStarten();
            // 0.0001 degrees north of the centre, about 11 m, so inside the 50 m radius.
            wirt.fix(52.5201, 13.405, 5);
            // Three accurate positions about 167 m north, outside the circle, which is what raises
            // the alarm.
            for (int i = 0; i < 3; i++) wirt.fix(52.5215, 13.405, 5);
            // Until the service has heard back from the server about the alarm and the position.
            Wirt.warten(() -> {
                JSONObject stand = WachDienst.stand(wirt.app);
                return stand.has("sendeErgebnis") && stand.has("lageText") && stand.has("lebenText");
            });
            senden("Waechter", "stand", new JSONObject());
            senden("Waechter", "quittieren", new JSONObject());
            senden("Waechter", "stand", new JSONObject());
            senden("Waechter", "beenden", new JSONObject());

            System.out.println("\nWachServer:");
            // The reader thread keeps appending to zeilen, so the list is read under its lock.
            synchronized (server.zeilen) {
                server.zeilen.forEach(System.out::println);
            }
        }
    }

    private void senden(String plugin, String methode, JSONObject optionen) throws Exception {
        System.out.println("\n" + plugin + "." + methode + " " + optionen + "\n-> "
            + wirt.rufen(plugin, methode, optionen).toString(2));
    }
}
