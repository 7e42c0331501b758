/*
 * Watches the device's GPS position against a stored circle, raises an alarm after enough
 * consecutive fixes outside it, and reports the alarm, later positions, periodic signs of life and
 * charging changes to a web service. The state lives in one static JSON object guarded by SPERRE
 * and is mirrored to a file, so a restarted service picks it up. In that object, "k" holds the
 * watch settings handed in through angaben and "z" holds the runtime state. Location callbacks,
 * the two-second takt and all network result callbacks run on the single handler thread, while
 * HTTP requests run on a small pool and post their results back to it. The static methods angaben,
 * stand, quittieren and beenden read or change the state whether or not a service is running.
 */
package com.zenletra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vordergrunddienst für die Wache: prüft den Standort gegen den in der Datei liegenden Kreis,
 * löst beim Verlassen des Kreises Alarm aus und sendet Alarm, Position, Lebenszeichen und
 * Strommeldungen an den Dienst.
 */
public class WachDienst extends Service implements LocationListener {

    /**
     * Intent action for a normal start; any action other than AKTION_TON_AUS takes the same start
     * path in onStartCommand.
     */
    static final String AKTION_START = "com.zenletra.app.wache.START";
    /**
     * Intent action of the notification's "Ton aus" button, which acknowledges the alarm instead
     * of starting the watch.
     */
    static final String AKTION_TON_AUS = "com.zenletra.app.wache.TON_AUS";

    /**
     * File name inside the no-backup directory; speichern first writes a sibling file with the
     * suffix ".neu".
     */
    private static final String DATEI = "wache.json";
    private static final String KANAL = "wache-laeuft";
    /**
     * Notification id used both by startForeground and by anzeigen, so an update replaces the
     * ongoing notification instead of adding a second one.
     */
    private static final int NUMMER = 4151;

    /** Abstand zwischen zwei Takten. */
    private static final long PRUEF_MS = 2000;
    /**
     * Minimum gap between two periodic saves in takt; a new alarm, an ended watch and a sent power
     * report save on their own.
     */
    private static final long SPEICHER_MS = 30_000;
    /** Abstand zwischen zwei erfolgreichen Lebenszeichen. */
    private static final long LEBEN_MS = 295_000;
    /**
     * Minimum gap between two sign-of-life attempts, which matters after a failure because lebenOk
     * then stays old.
     */
    private static final long LEBEN_PAUSE_MS = 60_000;
    /** Mindestabstand zwischen zwei Alarmversuchen. */
    private static final long ALARM_PAUSE_MS = 30_000;
    /**
     * alarmMelden stops once alarmFehler exceeds this, so up to four failed attempts are made;
     * replies 401, 404 and 429 set the counter to 99 and stop at once.
     */
    private static final int ALARM_FEHLER_MAX = 3;
    /** Mindestabstand zwischen zwei Positionsmeldungen. */
    private static final long POSITION_MS = 28_000;
    /**
     * Minimum gap between two battery readings in stromPruefen.
     */
    private static final long STROM_MS = 15_000;
    /**
     * Minimum gap between two attempts to send a power report; a successful send resets the
     * attempt time to 0.
     */
    private static final long MELDUNG_PAUSE_MS = 30_000;

    /** Fixe, deren Ungenauigkeit in Metern darüber liegt, werden für die Alarmprüfung nicht verwendet. */
    private static final float GENAUIGKEIT_GRENZE_M = 100;

    /** Der gerade laufende Dienst, sonst null. */
    private static volatile WachDienst laufend;

    /**
     * In-memory copy of the file with "k" and "z"; null means no watch is set up or beenden has
     * cleared it. Every access takes SPERRE.
     */
    private static JSONObject zustand;
    /**
     * Guards zustand and the file; the static entry points, the handler thread and the network
     * callbacks all lock on it.
     */
    private static final Object SPERRE = new Object();

    /**
     * Its looper runs takt, the location updates and every network callback, so the instance
     * fields below change only on this thread, apart from the key cache.
     */
    private HandlerThread faden;
    private Handler handler;
    /**
     * Pool of three threads for HTTP requests and key derivation, so a slow request does not hold
     * up the takt.
     */
    private ExecutorService netz;
    private PowerManager.WakeLock wachSperre;

    /**
     * The "seit" value that takt last adopted through neueWache; onLocationChanged ignores fixes
     * until the settings carry the same value.
     */
    private long wacheSeit;
    /**
     * Number of consecutive fixes whose distance minus accuracy lies beyond the radius; a fix
     * inside the circle and a new watch both reset it.
     */
    private int zaehler;
    private long speicherZeit;

    /**
     * Failed alarm sends for the current watch; only a new watch resets it.
     */
    private int alarmFehler;
    /**
     * Set while a request is in flight, so the next takt does not start a second one; lebenLaeuft,
     * positionLaeuft and meldungLaeuft follow the same pattern.
     */
    private boolean alarmLaeuft;
    private long alarmVersuch;

    private boolean lebenLaeuft;
    private long lebenVersuch;
    /**
     * Time of the last successful sign of life; neueWache sets it to 0 so the next takt sends one
     * at once.
     */
    private long lebenOk;

    private boolean positionLaeuft;
    private long positionVersuch;
    /** Der Schlüssel wird nur neu gebildet, wenn sich Datenraum oder Merkwort ändern. */
    private String schluesselVon = "";
    /**
     * Key derived from the inputs recorded in schluesselVon; it is written and read only under the
     * instance monitor on the pool threads.
     */
    private byte[] schluessel;

    private boolean meldungLaeuft;
    private long meldungVersuch;
    /**
     * Time of the last battery reading; a value of 0 lets the first takt of a watch read at once.
     */
    private long stromZeit;

    private Ringtone rington;
    /**
     * Whether tone and vibration were started; tonStoppen does nothing while this is false.
     */
    private boolean tonAn;

    /**
     * Most recent fix, including fixes too inaccurate for the alarm check; positionMelden sends
     * nothing until one has arrived.
     */
    private Location letzter;
    /**
     * Text form of the last seen "namen" object, used by neueWache to spot a change of names
     * within the same watch.
     */
    private String namenStand = "";

    /** Die Datei, in der der Zustand der Wache liegt. */
    private static File datei(Context context) {
        // The file lives in the no-backup directory, so Android's automatic backup leaves it out.
        return new File(context.getNoBackupFilesDir(), DATEI);
    }

    /**
     * Returns the cached state if there is one, otherwise reads and parses the whole file. A
     * missing file gives null, and an unreadable or unparsable file also leaves the cache null.
     */
    private static JSONObject laden(Context context) {
        synchronized (SPERRE) {
            if (zustand != null) return zustand;
            File file = datei(context);
            if (!file.exists()) return null;
            try (InputStream in = new FileInputStream(file)) {
                // The buffer is sized from the file length, and the loop stops early at the end of
                // the stream, so a shorter read still parses whatever was read.
                byte[] puffer = new byte[(int) file.length()];
                int gelesen = 0;
                while (gelesen < puffer.length) {
                    int n = in.read(puffer, gelesen, puffer.length - gelesen);
                    if (n <= 0) break;
                    gelesen += n;
                }
                zustand = new JSONObject(new String(puffer, 0, gelesen, StandardCharsets.UTF_8));
            } catch (Exception fehler) {
                zustand = null;
            }
            return zustand;
        }
    }

    /**
     * Writes the whole state to the temporary file and only then renames it over the main file, so
     * the main file is only replaced by a fully written copy. If the write fails, the main file is
     * left as it was; if the rename fails, the temporary copy is deleted.
     */
    private static void speichern(Context context) {
        synchronized (SPERRE) {
            if (zustand == null) return;
            File neu = new File(context.getNoBackupFilesDir(), DATEI + ".neu");
            try (OutputStream out = new FileOutputStream(neu)) {
                out.write(zustand.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception fehler) {
                return;
            }
            if (!neu.renameTo(datei(context))) neu.delete();
        }
    }

    /**
     * Legt die Angaben ab. Eine neue Wache (anderes "seit") beginnt mit leerem Zustand, bei
     * derselben Wache bleibt der Zustand erhalten.
     *
     * @throws JSONException wenn die Angaben nicht lesbar sind
     */
    static void angaben(Context context, JSONObject wache) throws JSONException {
        synchronized (SPERRE) {
            JSONObject bisher = laden(context);
            // A missing state or a different "seit" starts a new watch with an empty "z". For
            // example, a stored watch with seit 1000 and new settings with seit 2000 discard the
            // old alarm, counters and reports.
            if (bisher == null || bisher.getJSONObject("k").getLong("seit") != wache.getLong("seit")) {
                JSONObject neu = new JSONObject();
                if (wache.optJSONObject("alarm") != null) alarmUebernehmen(neu, wache);
                zustand = new JSONObject().put("k", wache).put("z", neu);
            } else {
                // For the same watch only the settings are replaced; the runtime state in "z"
                // stays.
                bisher.put("k", wache);
                JSONObject zs = bisher.getJSONObject("z");
                // Ein bereits vorhandener Alarm wird nicht durch den mitgegebenen ersetzt.
                if (zs.optJSONObject("alarm") == null && wache.optJSONObject("alarm") != null) {
                    alarmUebernehmen(zs, wache);
                }
            }
            speichern(context);
        }
    }

    /**
     * Copies the alarm through its text form, so the state holds its own object. It marks the
     * alarm as already sent, so alarmMelden does not report it again, and it takes over the
     * acknowledgement flag and, if given, the track.
     */
    private static void alarmUebernehmen(JSONObject ziel, JSONObject wache) throws JSONException {
        JSONObject alarm = new JSONObject(wache.getJSONObject("alarm").toString());
        ziel.put("alarm", alarm);
        ziel.put("alarmGesendet", true);
        ziel.put("quittiert", alarm.optBoolean("quittiert", false));
        if (wache.optJSONArray("spur") != null) ziel.put("spur", wache.getJSONArray("spur"));
    }

    /** @return ob gerade ein Dienst läuft */
    static boolean laeuft() {
        return laufend != null;
    }

    /**
     * Kopie des Zustands der Wache für die Anzeige, ergänzt um "seit" und "laeuft".
     *
     * @return null, wenn keine Wache steht
     */
    static JSONObject stand(Context context) {
        synchronized (SPERRE) {
            JSONObject alles = laden(context);
            if (alles == null) return null;
            try {
                // Copying through the text form means a caller cannot change the shared state by
                // editing the result.
                JSONObject stand = new JSONObject(alles.getJSONObject("z").toString());
                stand.put("seit", alles.getJSONObject("k").getLong("seit"));
                stand.put("laeuft", laufend != null);
                return stand;
            } catch (JSONException fehler) {
                return null;
            }
        }
    }

    /**
     * Beendet die Wache: verwirft den Zustand samt Datei und stößt den Takt des laufenden
     * Dienstes an, der sich daraufhin selbst beendet.
     */
    static void beenden(Context context) {
        // Clearing the cache and deleting the file together means a later laden finds no watch, so
        // a later onStartCommand stops instead of running.
        synchronized (SPERRE) {
            zustand = null;
            datei(context).delete();
        }
        WachDienst dienst = laufend;
        // The posted takt sees zustand as null and stops the tone, the foreground state and the
        // service on the handler thread.
        if (dienst != null && dienst.handler != null) dienst.handler.post(dienst::takt);
    }

    /** Quittiert den Alarm, speichert das und stellt den Ton ab. */
    static void quittieren(Context context) {
        synchronized (SPERRE) {
            JSONObject alles = laden(context);
            if (alles == null) return;
            try {
                // Only the flag is stored and the alarm itself stays, so the notification still
                // shows the alarm but without the "Ton aus" button.
                alles.getJSONObject("z").put("quittiert", true);
            } catch (JSONException fehler) {
                return;
            }
            speichern(context);
        }
        WachDienst dienst = laufend;
        if (dienst != null && dienst.handler != null) {
            // Tone and notification are handled on the handler thread, where tonAn and rington are
            // otherwise changed.
            dienst.handler.post(() -> {
                dienst.tonStoppen();
                dienst.anzeigen();
            });
        }
    }

    @Override
    public int onStartCommand(Intent absicht, int flags, int start) {
        // The button also works with no running service: the acknowledgement is saved to the file,
        // and a service instance started only for this stops itself again.
        if (absicht != null && AKTION_TON_AUS.equals(absicht.getAction())) {
            quittieren(this);
            if (laufend == null) stopSelf();
            return START_STICKY;
        }

        try {
            // startForeground is called before any other check, so even a start that ends right
            // away has entered the foreground state; if it throws, the service stops and asks not
            // to be restarted.
            vordergrund();
        } catch (Exception fehler) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Nur eine gespeicherte, nicht beendete Wache hält den Dienst am Laufen.
        JSONObject alles = laden(this);
        // A missing state or a watch marked "beendet" stops only a service that is not already
        // running; a running one is stopped by its own takt.
        if (alles == null || alles.optJSONObject("z") == null || alles.optJSONObject("z").optBoolean("beendet")) {
            if (laufend == null) {
                stopForeground(true);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // Repeated starts while running keep the existing thread, pool and wake lock instead of
        // creating new ones.
        if (faden == null) starten();
        return START_STICKY;
    }

    private void vordergrund() {
        // Notification channels exist from Android 8 on; creating an existing channel again is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(KANAL, "Wache läuft", NotificationManager.IMPORTANCE_LOW));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Als Dienst vom Typ Standort, damit der Standort auch ohne offene App empfangen wird.
            startForeground(NUMMER, nachricht(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NUMMER, nachricht());
        }
    }

    /**
     * Builds the notification from a fresh copy of the state: with an alarm it shows the alarm
     * texts, and only while that alarm is unacknowledged it adds the "Ton aus" button.
     */
    private Notification nachricht() {
        JSONObject stand = stand(this);
        boolean brennt = stand != null && stand.optJSONObject("alarm") != null;
        // A missing state counts as acknowledged, so no button is offered.
        boolean aus = stand == null || stand.optBoolean("quittiert");

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, KANAL)
                : new Notification.Builder(this);

        // Tapping the notification opens MainActivity.
        Intent oeffne = new Intent(this, MainActivity.class);
        b.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(brennt ? "ZenleTra: ALARM der Wache" : "ZenleTra: Wache läuft")
                .setContentText(brennt
                        ? "Das Fahrzeug hat den Radius verlassen."
                        : "Standort wird geprüft, auch bei dunklem Bildschirm.")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, oeffne,
                        PendingIntent.FLAG_IMMUTABLE));

        if (brennt && !aus) {
            // Request code 1 keeps this service intent apart from the activity intent, which uses
            // code 0.
            PendingIntent stumm = PendingIntent.getService(this, 1,
                    new Intent(this, WachDienst.class).setAction(AKTION_TON_AUS),
                    PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, "Ton aus", stumm).build());
        }
        return b.build();
    }

    private void anzeigen() {
        NotificationManager verwaltung = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An instance that is not the running service, such as one already destroyed, does not
        // post the notification.
        if (verwaltung == null || laufend != this) return;
        verwaltung.notify(NUMMER, nachricht());
    }

    private void starten() {
        // Set first, because takt and onLocationChanged return early for any instance other than
        // laufend.
        laufend = this;
        faden = new HandlerThread("zenletra-wache");
        faden.start();
        handler = new Handler(faden.getLooper());
        netz = Executors.newFixedThreadPool(3);

        // Hält die CPU wach, solange die Wache läuft.
        wachSperre = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenletra:waechter");
        // Not reference-counted, so the single release in onDestroy frees it however often acquire
        // was called.
        wachSperre.setReferenceCounted(false);
        wachSperre.acquire();

        LocationManager orte = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (orte != null && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                // Requests a fix every 2000 ms with no minimum distance, delivered on faden's
                // looper, so onLocationChanged runs on the same thread as takt.
                orte.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this,
                        faden.getLooper());
            } catch (Exception e) {
                // Ohne Standortupdates läuft der Takt trotzdem weiter.
            }
        }
        // The first takt adopts the watch through neueWache, and only after that does
        // onLocationChanged evaluate fixes.
        handler.post(this::takt);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so pending takt runs and location callbacks return early.
        laufend = null;
        LocationManager orte = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (orte != null) orte.removeUpdates(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // Removing all callbacks drops the recurring takt. tonStoppen is then posted so it
            // runs on the handler thread, and quitSafely still delivers that message before the
            // looper ends.
            handler.post(this::tonStoppen);
        }
        if (faden != null) faden.quitSafely();
        // shutdown lets requests that are already running finish but accepts no new ones.
        if (netz != null) netz.shutdown();
        if (wachSperre != null && wachSperre.isHeld()) wachSperre.release();
        super.onDestroy();
    }

    // Standort /////////////////////////////////////////////////////////////////////////////

    @Override public void onLocationChanged(Location ort) {
        // Fixes reaching an instance other than the running one are ignored.
        if (laufend != this) return;
        letzter = ort;
        double abstand;
        boolean neuerAlarm = false;
        synchronized (SPERRE) {
            if (zustand == null) return;
            try {
                JSONObject wache = zustand.getJSONObject("k");
                JSONObject zs = zustand.getJSONObject("z");
                if (zs.optBoolean("beendet")) return;
                // Nur auswerten, wenn der Takt diese Wache schon übernommen hat.
                if (wache.optLong("seit") != wacheSeit) return;
                double breite = wache.getDouble("breite");
                double laenge = wache.getDouble("laenge");
                double radius = wache.getDouble("radius");
                // Distance in metres from the centre to the fix, computed by WachKern.meter. The
                // fix time is stored as "punktMs" before fixes with an accuracy above 100 m are
                // dropped, so from here on the accuracy is at most 100 m.
                abstand = WachKern.meter(breite, laenge, ort.getLatitude(), ort.getLongitude());
                // Die Genauigkeit wird vom Abstand abgezogen, bevor er mit dem Radius verglichen wird.
                double genauigkeit = ort.hasAccuracy() ? ort.getAccuracy() : 0;
                // Zeitpunkt des letzten empfangenen Fixes.
                zs.put("punktMs", System.currentTimeMillis());
                // Zu ungenaue Fixe werden nicht ausgewertet.
                if (genauigkeit > GENAUIGKEIT_GRENZE_M) return;
                JSONObject alarm = zs.optJSONObject("alarm");
                // Once an alarm exists, each accepted fix only updates the alarm's distance and
                // position and extends the track; the counter is no longer used.
                if (alarm != null) {
                    alarm.put("abstand", Math.round(abstand))
                            .put("breite", ort.getLatitude())
                            .put("laenge", ort.getLongitude());
                    spurDazu(zs, ort);
                } else if (abstand - genauigkeit > radius) {
                    // Worked example with a radius of 120 m: a distance of 180 m and an accuracy
                    // of 50 m give 130 > 120, so the fix counts as outside; an accuracy of 70 m
                    // gives 110, and the counter goes back to 0.
                    zaehler++;
                    // The counter must reach WachKern.PUNKTE_FUER_ALARM before the alarm object is
                    // created.
                    if (zaehler >= WachKern.PUNKTE_FUER_ALARM) {
                        zs.put("alarm", new JSONObject()
                                .put("zeitMs", System.currentTimeMillis())
                                .put("abstand", Math.round(abstand))
                                .put("breite", ort.getLatitude())
                                .put("laenge", ort.getLongitude()));
                        // A new alarm starts unacknowledged and has no "alarmGesendet", so
                        // alarmMelden picks it up.
                        zs.put("quittiert", false);
                        spurDazu(zs, ort);
                        neuerAlarm = true;
                    }
                } else {
                    // Erst drei Fixe in Folge außerhalb des Kreises lösen Alarm aus.
                    zaehler = 0;
                }
            } catch (JSONException fehler) {
                return;
            }
        }
        // Saving, the notification and the extra takt happen after the lock is released; the extra
        // takt starts the tone and sends the alarm without waiting for the next two-second run.
        if (neuerAlarm) {
            speichern(this);
            anzeigen();     // sofort anzeigen
            takt();         // und gleich melden, ohne auf den Takt zu warten
        }
    }

    /**
     * Turns the stored track of [latitude, longitude, time] triples into arrays, lets
     * WachKern.punktDazu add the fix, and writes the returned list back with the time as a whole
     * number.
     */
    private static void spurDazu(JSONObject zs, Location ort) throws JSONException {
        JSONArray bisher = zs.optJSONArray("spur");
        List<double[]> liste = new ArrayList<>();
        for (int i = 0; bisher != null && i < bisher.length(); i++) {
            JSONArray p = bisher.getJSONArray(i);
            liste.add(new double[] {p.getDouble(0), p.getDouble(1), p.getDouble(2)});
        }
        liste = WachKern.punktDazu(liste, ort.getLatitude(), ort.getLongitude(), ort.getTime());

        JSONArray spur = new JSONArray();
        for (double[] p : liste) {
            spur.put(new JSONArray().put(p[0]).put(p[1]).put((long) p[2]));
        }
        zs.put("spur", spur);
    }

    // Takt /////////////////////////////////////////////////////////////////////////////////

    private final Runnable wieder = this::takt;

    /**
     * Runs every two seconds on the handler thread. It reschedules itself, copies the needed state
     * under the lock, adopts a new watch, drives the tone and the saving, and starts the network
     * reports, each of which checks its own gap.
     */
    private void takt() {
        if (laufend != this) return;
        // Removing the pending run first keeps a single scheduled wieder, even when takt is also
        // called from onLocationChanged, beenden or ferngeendet.
        handler.removeCallbacks(wieder);
        handler.postDelayed(wieder, PRUEF_MS);

        long jetzt = System.currentTimeMillis();
        JSONObject wache;
        boolean alarm;
        boolean quittiert;
        boolean gemeldet;
        boolean beendet;
        synchronized (SPERRE) {
            if (zustand == null) {
                tonStoppen();
                stopForeground(true);
                stopSelf();
                return;
            }
            try {
                // The settings are copied, so the reports below work on a snapshot without holding
                // the lock.
                wache = new JSONObject(zustand.getJSONObject("k").toString());
                JSONObject zs = zustand.getJSONObject("z");
                alarm = zs.optJSONObject("alarm") != null;
                quittiert = zs.optBoolean("quittiert");
                gemeldet = zs.optBoolean("alarmGesendet");
                beendet = zs.optBoolean("beendet");
            } catch (JSONException fehler) {
                return;
            }
        }

        neueWache(wache);
        if (beendet) {
            tonStoppen();
            stopForeground(true);
            stopSelf();
            return;
        }
        // The tone plays only for an unacknowledged alarm when the "ton" setting is on; in every
        // other case it is stopped, which also covers an acknowledgement made elsewhere.
        if (alarm && !quittiert && wache.optBoolean("ton")) tonStarten();
        else tonStoppen();

        // Den Zustand nur alle 30 Sekunden sichern.
        if (jetzt - speicherZeit >= SPEICHER_MS) {
            speicherZeit = jetzt;
            speichern(this);
        }

        // Ohne Token wird nichts gesendet.
        if (wache.optString("token").isEmpty()) return;

        // The alarm is sent until it is marked as sent, while positions keep going for as long as
        // the alarm exists.
        if (alarm && !gemeldet) alarmMelden(wache, jetzt);
        if (alarm) positionMelden(wache, jetzt);
        // Sign-of-life and power checks run only when the settings ask for monitoring.
        if (!wache.optBoolean("ueberwachen")) return;
        lebenMelden(wache, jetzt);
        stromPruefen(wache, jetzt);
    }

    /** Setzt die Zähler zurück, sobald eine neue Wache steht. */
    private void neueWache(JSONObject wache) {
        long seit = wache.optLong("seit");
        // Ändern sich bei derselben Wache nur die Namen, wird nur das Lebenszeichen neu fällig.
        String namen = String.valueOf(wache.optJSONObject("namen"));
        // A new "seit" resets the counters and times to 0, so every timed report is due on the
        // next takt; for example, lebenOk at 0 puts jetzt minus lebenOk far above 295000.
        if (seit != wacheSeit) {
            wacheSeit = seit;
            zaehler = 0;
            alarmFehler = 0;
            speicherZeit = 0;
            alarmVersuch = 0;
            meldungVersuch = 0;
            stromZeit = 0;
            lebenVersuch = lebenOk = 0;
            positionVersuch = 0;
        } else if (!namen.equals(namenStand)) {
            lebenVersuch = lebenOk = 0;
        }
        // Names are compared as text, so a missing "namen" object is stored as "null".
        namenStand = namen;
    }

    // Netz //////////////////////////////////////////////////////////////////////////////////

    /** Meldet einen ausgelösten Alarm an den Dienst. */
    private void alarmMelden(JSONObject wache, long jetzt) {
        // Example: with 0 to 3 failures an attempt is still allowed, while a fourth failure makes
        // alarmFehler 4 and ends the attempts. Attempts are always at least 30 s apart.
        if (alarmLaeuft || alarmFehler > ALARM_FEHLER_MAX || jetzt - alarmVersuch < ALARM_PAUSE_MS) return;
        JSONObject meldung = new JSONObject();
        try {
            JSONObject alarm;
            synchronized (SPERRE) {
                // Read under the lock, because onLocationChanged may move the alarm's position at
                // the same time.
                alarm = new JSONObject(zustand.getJSONObject("z").getJSONObject("alarm").toString());
            }
            meldung.put("geraet", wache.getString("geraet"))
                    .put("art", wache.getString("art"));
            if (wache.optJSONObject("namen") != null) {
                meldung.put("namen", wache.getJSONObject("namen"));
            }
            // The direction runs from the centre of the circle to the alarm position, as computed
            // by WachKern.himmelsrichtung.
            meldung.put("richtung", WachKern.himmelsrichtung(
                    wache.getDouble("breite"), wache.getDouble("laenge"),
                    alarm.getDouble("breite"), alarm.getDouble("laenge")));
            meldung.put("abstand", alarm.getLong("abstand"));
        } catch (Exception fehler) {
            return;
        }
        alarmLaeuft = true;
        alarmVersuch = jetzt;
        // alarmGesendet is written only on success, so a failed send is tried again by a later
        // takt.
        senden(wache, "/alarm/senden", meldung, antwort -> {
            alarmLaeuft = false;
            if (antwort.ok) {
                setzen(wache, "alarmGesendet", true);
                setzen(wache, "sendeErgebnis", antwort.json);
            } else {
                // Bei 401, 404 und 429 keine weiteren Versuche.
                alarmFehler = antwort.status == 401 || antwort.status == 404
                        || antwort.status == 429 ? 99 : alarmFehler + 1;
                // "sendeErgebnis" holds either the service's reply object or an object carrying
                // only the error text.
                setzen(wache, "sendeErgebnis", fehlerJson(antwort));
            }
        });
    }

    /** Sendet nach einem Alarm die aktuelle Position samt Spur verschlüsselt an den Dienst. */
    private void positionMelden(JSONObject wache, long jetzt) {
        // Sends at most every 28 s, only after a first fix has arrived, and one request at a time.
        if (positionLaeuft || letzter == null || jetzt - positionVersuch < POSITION_MS) return;
        String merkwort = wache.optString("wort");
        String datenraum = wache.optString("datenraum");
        // Without a keyword and a data room no key can be formed, so only a hint for the display
        // is stored.
        if (merkwort.isEmpty() || datenraum.isEmpty()) {
            setzen(wache, "lageText", "Fahrzeug wiederfinden: Kein Schlüsselwort auf diesem Gerät.");
            return;
        }
        JSONObject paket = new JSONObject();
        JSONObject daten = new JSONObject();
        try {
            long alarmZeit;
            JSONArray spur;
            synchronized (SPERRE) {
                // beenden can clear zustand after takt read it.
                if (zustand == null) return;
                JSONObject zs = zustand.getJSONObject("z");
                alarmZeit = zs.getJSONObject("alarm").getLong("zeitMs");
                JSONArray vorhandene = zs.optJSONArray("spur");
                // The track is copied, so the request uses its own object while onLocationChanged
                // keeps extending the stored one.
                spur = vorhandene == null ? new JSONArray() : new JSONArray(vorhandene.toString());
            }
            // Coordinates are rounded with WachKern.runden before they go into the encrypted
            // package.
            JSONObject pos = new JSONObject()
                    .put("breite", WachKern.runden(letzter.getLatitude()))
                    .put("laenge", WachKern.runden(letzter.getLongitude()))
                    .put("zeitMs", letzter.getTime());
            if (letzter.hasAccuracy()) pos.put("genauigkeit", letzter.getAccuracy());
            paket.put("aktId", wache.getString("aktId"))
                    .put("art", wache.getString("art"))
                    .put("radius", wache.getLong("radius"))
                    .put("mitte", new JSONObject()
                            .put("breite", wache.getDouble("breite"))
                            .put("laenge", wache.getDouble("laenge")))
                    .put("spur", spur)
                    .put("pos", pos);
            // Only the device and the alarm time go out in plain form; the package with centre,
            // radius, track and position is put into "daten" in encrypted form.
            daten.put("geraet", wache.getString("geraet"))
                    .put("alarmAm", alarmZeit);
        } catch (JSONException fehler) {
            return;
        }

        positionLaeuft = true;
        positionVersuch = jetzt;
        netz.execute(() -> {
            Antwort antwort;
            try {
                String quelle = datenraum + "|" + merkwort;
                // Den Schlüssel im Netz-Thread bilden und für gleiche Angaben zwischenspeichern.
                synchronized (WachDienst.this) {
                    if (!quelle.equals(schluesselVon)) {
                        schluessel = WachKern.schluessel(merkwort, datenraum);
                        schluesselVon = quelle;
                    }
                }
                // The text "wache/" plus the device id is passed to WachKern.verschluesseln
                // together with the key and the package text.
                daten.put("daten", WachKern.verschluesseln(schluessel, "wache/"
                        + wache.getString("geraet"), paket.toString()));
                antwort = anfrage(wache, "/wache/position", daten);
            } catch (Exception fehler) {
                // Any failure while deriving, encrypting or sending gives a default reply with ok
                // false and the connection error text.
                antwort = new Antwort();
            }
            Antwort berechnet = antwort;
            // The result is handled on the handler thread: a successful reply with "beendet" ends
            // the watch; otherwise a status line with the time or the error is stored.
            handler.post(() -> {
                positionLaeuft = false;
                if (berechnet.ok && berechnet.json.optBoolean("beendet")) {
                    ferngeendet(wache);
                    return;
                }
                setzen(wache, "lageText", berechnet.ok
                        ? "Fahrzeug wiederfinden: Position gesendet, " + uhr() + " Uhr."
                        : "Fahrzeug wiederfinden: " + berechnet.fehler);
            });
        });
    }

    private void lebenMelden(JSONObject wache, long jetzt) {
        // Example: after a success at t = 0 the next sign of life is due at t ≥ 295000; after a
        // failure at t = 300000 the next attempt waits until t ≥ 360000.
        if (lebenLaeuft || jetzt - lebenOk < LEBEN_MS || jetzt - lebenVersuch < LEBEN_PAUSE_MS) return;
        JSONObject daten = new JSONObject();
        try {
            daten.put("geraet", wache.getString("geraet"))
                    .put("seit", wache.getLong("seit"));
            if (wache.optJSONObject("namen") != null) {
                daten.put("namen", wache.getJSONObject("namen"));
            }
        } catch (JSONException fehler) {
            return;
        }
        lebenLaeuft = true;
        lebenVersuch = jetzt;
        senden(wache, "/wache/lebt", daten, antwort -> {
            lebenLaeuft = false;
            if (antwort.ok && antwort.json.optBoolean("beendet")) {
                ferngeendet(wache);
                return;
            }
            // lebenOk takes the time the request was started, so the 295 s gap counts from then.
            if (antwort.ok) lebenOk = jetzt;
            setzen(wache, "lebenText", (antwort.ok
                    ? "Lebenszeichen gesendet, " + uhr() + " Uhr."
                    : "Lebenszeichen: " + antwort.fehler));
        });
    }

    /**
     * Reads the battery state at most every 15 s, updates the stored power state through
     * WachKern.Strom, and sends at most one open report at a time.
     */
    private void stromPruefen(JSONObject wache, long jetzt) {
        if (jetzt - stromZeit < STROM_MS) return;
        stromZeit = jetzt;
        // Registering a null receiver only returns the last sticky battery intent, without
        // listening for later ones.
        Intent batterie = registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        if (batterie == null) return;
        int status = batterie.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int stand = batterie.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int maximum = batterie.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing plug extra ends the check; 0 means running on battery, and any other value
        // counts as plugged in.
        if (status < 0) return;

        // Example: a level of 45 on a scale of 50 gives 90; a missing level or scale gives -1, and
        // the text then leaves out the percentage.
        int prozent = stand >= 0 && maximum > 0 ? Math.round(stand * 100f / maximum) : -1;
        WachKern.Strom strom = new WachKern.Strom();
        synchronized (SPERRE) {
            if (zustand == null) return;
            try {
                JSONObject zs = zustand.getJSONObject("z");
                JSONObject alt = zs.optJSONObject("strom");
                // The Strom object is rebuilt from the stored flags and times on each call, since
                // only the state in "z" persists between calls.
                if (alt != null) {
                    strom.warDran = alt.optBoolean("warDran");
                    strom.gemeldetStrom = alt.optBoolean("gemeldetStrom");
                    strom.gemeldetAkku = alt.optBoolean("gemeldetAkku");
                    strom.offenStrom = alt.optBoolean("offenStrom");
                    strom.offenAkku = alt.optBoolean("offenAkku");
                    strom.abSeit = alt.optLong("abSeit");
                    strom.anSeit = alt.optLong("anSeit");
                }
                strom.pruefen(status != 0, prozent, jetzt);
                zs.put("strom", stromJson(strom));
                zs.put("stromText", (status != 0 ? "Ladestrom: angeschlossen"
                        : "Ladestrom: nicht angeschlossen")
                        + (prozent < 0 ? "." : ", Akku " + prozent + " %."));
            } catch (JSONException fehler) {
                return;
            }
        }

        if ((strom.offenStrom || strom.offenAkku) && !meldungLaeuft
                && jetzt - meldungVersuch >= MELDUNG_PAUSE_MS) {
            // When both reports are open, the power loss report goes first.
            String art = strom.offenStrom ? "offenStrom" : "offenAkku";
            JSONObject daten = new JSONObject();
            try {
                daten.put("geraet", wache.getString("geraet"))
                        .put("art", strom.offenStrom ? "strom_weg" : "akku_niedrig");
                if (wache.optJSONObject("namen") != null) {
                    daten.put("namen", wache.getJSONObject("namen"));
                }
            } catch (JSONException fehler) {
                return;
            }
            meldungLaeuft = true;
            meldungVersuch = jetzt;
            senden(wache, "/wache/meldung", daten, antwort -> {
                meldungLaeuft = false;
                if (antwort.ok) {
                    // Resetting the attempt time lets a second open report go out on the next
                    // check instead of waiting 30 s.
                    meldungVersuch = 0;
                    // Die gesendete Meldung gilt nicht mehr als offen.
                    synchronized (SPERRE) {
                        if (zustand == null) return;
                        JSONObject zs = zustand.optJSONObject("z");
                        JSONObject sa = zs == null ? null : zs.optJSONObject("strom");
                        if (sa != null) {
                            try {
                                // Only the flag of the report that was sent is cleared, using the
                                // name captured before the request.
                                sa.put(art, false);
                            } catch (JSONException fehler) {
                                return;
                            }
                        }
                    }
                    speichern(this);
                }
            });
        }
    }

    /**
     * Times of 0 are written as JSON null instead of a number.
     */
    private static JSONObject stromJson(WachKern.Strom s) throws JSONException {
        return new JSONObject()
                .put("warDran", s.warDran).put("gemeldetStrom", s.gemeldetStrom)
                .put("gemeldetAkku", s.gemeldetAkku).put("offenStrom", s.offenStrom)
                .put("offenAkku", s.offenAkku)
                .put("abSeit", s.abSeit == 0 ? JSONObject.NULL : s.abSeit)
                .put("anSeit", s.anSeit == 0 ? JSONObject.NULL : s.anSeit);
    }

    /**
     * Called when the service reports the watch as ended: the flag is stored, and the immediate
     * takt stops the tone and the service.
     */
    private void ferngeendet(JSONObject wache) {
        setzen(wache, "beendet", true);
        speichern(this);
        takt();
    }

    /**
     * The write is dropped when the state was cleared or now holds a watch with a different
     * "seit", so a late reply cannot change a newer watch.
     */
    private void setzen(JSONObject wache, String schluessel, Object wert) {
        synchronized (SPERRE) {
            if (zustand == null) return;
            try {
                if (zustand.getJSONObject("k").getLong("seit") != wache.getLong("seit")) return;
                zustand.getJSONObject("z").put(schluessel, wert);
            } catch (JSONException fehler) { }
        }
    }

    private static String uhr() {
        return new SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(new Date());
    }

    private static JSONObject fehlerJson(Antwort antwort) {
        try {
            return new JSONObject().put("fehler", antwort.fehler);
        } catch (JSONException fehler) {
            return new JSONObject();
        }
    }

    // HTTP /////////////////////////////////////////////////////////////////////////////////

    private interface Danach { void mit(Antwort antwort); }

    /**
     * Result of one request; callers show the default error text when no reply arrived.
     */
    private static final class Antwort {
        boolean ok;
        int status;
        JSONObject json;
        String fehler = "Keine Verbindung zum Dienst.";
    }

    /**
     * Runs the request on the pool and hands the result to danach on the handler thread.
     */
    private void senden(JSONObject wache, String pfad, JSONObject daten, Danach danach) {
        netz.execute(() -> {
            Antwort antwort = anfrage(wache, pfad, daten);
            handler.post(() -> danach.mit(antwort));
        });
    }

    /**
     * Posts daten as JSON to url + pfad + "?app=" + app, with the token as a bearer header. Any
     * exception leaves ok false and keeps the error text reached so far.
     */
    private static Antwort anfrage(JSONObject wache, String pfad, JSONObject daten) {
        Antwort antwort = new Antwort();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(wache.getString("url") + pfad
                    + "?app=" + wache.getString("app")).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + wache.getString("token"));

            try (OutputStream out = con.getOutputStream()) {
                out.write(daten.toString().getBytes(StandardCharsets.UTF_8));
            }
            antwort.status = con.getResponseCode();
            boolean ok = antwort.status >= 200 && antwort.status < 300;
            InputStream roh = ok ? con.getInputStream() : con.getErrorStream();
            StringBuilder text = new StringBuilder();
            if (roh != null) {
                try (InputStream in = roh; ByteArrayOutputStream puffer = new ByteArrayOutputStream()) {
                    byte[] teil = new byte[4096];
                    int n;
                    while ((n = in.read(teil)) > 0) puffer.write(teil, 0, n);
                    text.append(new String(puffer.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            // The text "Antwort" plus the status is set before parsing, so an error reply that is
            // not JSON keeps it; an "error" field in a JSON reply replaces it.
            antwort.fehler = "Antwort " + antwort.status;
            antwort.json = new JSONObject(text.toString());
            // ok is set only after the body has parsed as a JSON object, so a 2xx reply with an
            // empty or non-JSON body counts as failed.
            antwort.ok = ok;
            if (!ok) antwort.fehler = antwort.json.optString("error", antwort.fehler);
        } catch (Exception fehler) {
            antwort.ok = false;
        } finally {
            if (con != null) con.disconnect();
        }
        return antwort;
    }

    // Alarm ////////////////////////////////////////////////////////////////////////////////

    private void tonStarten() {
        // Ringtone and vibration are set up once per alarm phase; the vibration pattern has no
        // delay, 600 ms on and 600 ms off, and repeats from the start.
        if (!tonAn) {
            tonAn = true;
            Uri ton = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (ton == null) ton = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            rington = ton == null ? null : RingtoneManager.getRingtone(this, ton);
            if (rington != null) {
                rington.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            }
            Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vib != null) vib.vibrate(new long[] {0, 600, 600}, 0, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
        }
        // Called on every takt, this starts the ringtone again once it has finished playing.
        if (rington != null && !rington.isPlaying()) rington.play();
    }

    private void tonStoppen() {
        // Stopping twice is harmless, because only the first call after tonStarten does anything.
        if (!tonAn) return;
        tonAn = false;
        if (rington != null) rington.stop();
        rington = null;
        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vib != null) vib.cancel();
    }

    // LocationListener /////////////////////////////////////////////////////////////////////

    @Override public IBinder onBind(Intent absicht) { return null; }
    /**
     * Status and provider changes are not used; a disabled provider only stops the fixes, while
     * takt keeps running.
     */
    @Override @Deprecated public void onStatusChanged(String anbieter, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String anbieter) { }
    @Override public void onProviderDisabled(String anbieter) { }
}
