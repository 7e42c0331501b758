/*
 * Holds the watcher's logic with no Android dependencies: distance and compass direction between
 * coordinates, a capped track of points, the rule constants, a state machine that turns plug and
 * battery readings into one-time reports, and text sealing. Sealing derives a 64-byte key from a
 * passphrase and a data-space name. It then encrypts with AES-256-GCM, using a nonce computed from
 * the text, and returns a versioned base64 string. Callers keep the track list and the Strom
 * instance themselves.
 */
package com.zenletra.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logik und Verschlüsselung des Wächters — frei von Android-Abhängigkeiten.
 */
public final class WachKern {

    private WachKern() {}

    // Masse ------------------------------------------------------------------

    /** Rundet auf ~1 m. */
    public static double runden(double wert) {
        // Rounds to five decimal places, and 0.00001 degree of latitude is about 1.1 m. For
        // example, 52.1234567 becomes 52.12346.
        return Math.round(wert * 100000.0) / 100000.0;
    }

    /** Erdabstand zweier Punkte in Metern. */
    public static double meter(double breiteA, double laengeA, double breiteB, double laengeB) {
        double halbeDiffBreite = Math.toRadians(breiteB - breiteA) / 2;
        double radBreiteA = Math.toRadians(breiteA);
        double radBreiteB = Math.toRadians(breiteB);
        double halbeDiffLaenge = Math.toRadians(laengeB - laengeA) / 2;
        double halb = Math.sin(halbeDiffBreite) * Math.sin(halbeDiffBreite)
            + Math.cos(radBreiteA) * Math.cos(radBreiteB) * Math.sin(halbeDiffLaenge) * Math.sin(halbeDiffLaenge);
        // Haversine formula with a mean Earth radius of 6,371,000 m. The min clamp stops rounding
        // error from pushing the asin argument above 1 for nearly opposite points.
        return 6_371_000.0 * 2 * Math.asin(Math.min(1.0, Math.sqrt(halb)));
    }

    /**
     * Grobe Himmelsrichtung vom Anker zum Standort — 8er-Windrose von 45 Grad.
     */
    public static String himmelsrichtung(double breiteAnker, double laengeAnker,
                                         double breite, double laenge) {
        double radDiffLaenge = Math.toRadians(laenge - laengeAnker);
        double radBreite = Math.toRadians(breite);
        double radAnker = Math.toRadians(breiteAnker);
        // Initial great-circle bearing from the anchor, in radians from -pi to pi, measured
        // clockwise from north.
        double peil = Math.atan2(
            Math.sin(radDiffLaenge) * Math.cos(radBreite),
            Math.cos(radAnker) * Math.sin(radBreite)
                - Math.sin(radAnker) * Math.cos(radBreite) * Math.cos(radDiffLaenge)
        );
        // Adding 360 and then taking % 360 maps -180..180 onto 0..360.
        double grad = (Math.toDegrees(peil) + 360) % 360;
        String[] faecher = {"N", "NO", "O", "SO", "S", "SW", "W", "NW"};
        // Each sector covers 22.5 degrees on either side of its direction. 350 degrees gives 7.78,
        // which rounds to 8 and wraps to N; 22.5 degrees rounds up to index 1, NO.
        return faecher[(int) (Math.round(grad / 45.0) % 8)];
    }

    // Fahrtenschreiber -------------------------------------------------------

    public static final int MAX_PUNKTE = 600;

    /** Haengt einen Punkt an; ab 10 m Abstand zum letzten. Gedeckelt. */
    public static List<double[]> punktDazu(
        List<double[]> wegbild, double breite, double laenge, long zeitMs
    ) {
        // Works on a copy, so the list passed in is not changed and the caller must keep the
        // returned list.
        List<double[]> bild = new ArrayList<>(wegbild);
        double[] punkt = {runden(breite), runden(laenge), zeitMs};
        // The first point is always added. Later points are added only when at least 10 m from the
        // last stored point; otherwise the copy comes back unchanged.
        if (bild.isEmpty()
            || meter(bild.get(bild.size() - 1)[0], bild.get(bild.size() - 1)[1], punkt[0], punkt[1]) >= 10.0) {
            bild.add(punkt);
            if (bild.size() > MAX_PUNKTE) {
                // Vordere Hälfte ausdünnen: erster Punkt und hintere Hälfte bleiben.
                int mitte = bild.size() / 2;
                List<double[]> duenner = new ArrayList<>();
                for (int index = 0; index < bild.size(); index++) {
                    // With 601 points, mitte is 300. Index 0, the even indices up to 298 and every
                    // index from 300 to 600 are kept, 451 points in all, so the newer half keeps
                    // full detail.
                    if (index == 0 || index >= mitte || index % 2 == 0) {
                        duenner.add(bild.get(index));
                    }
                }
                bild = duenner;
            }
        }
        return bild;
    }

    // Regelwerte -------------------------------------------------------------

    /** Alle fünf Minuten ein Lebenszeichen. */
    public static final long LEBEN_ABSTAND_MS = 5 * 60 * 1000;

    /** Abstand zwischen Positionen: 30 Sekunden. */
    public static final long POSITION_ABSTAND_MS = 30 * 1000;

    /** Ungenauigkeitsgrenze in Metern. */
    public static final double MAX_UNGENAU_M = 100.0;

    public static final long LEBEN_NOCHMAL_MS = 60 * 1000;

    /** Nach zwei Minuten ohne Strom wird gemeldet. */
    public static final long STROM_WEG_MS = 120 * 1000;

    public static final int PUNKTE_FUER_ALARM = 3;

    public static final int AKKU_WARNUNG = 30;
    public static final int AKKU_NEU = 40;

    /** Die Zustandsmaschine des Stromkreises. */
    public static final class Strom {
        public boolean warDran;
        public long anSeit;
        public long abSeit;
        public boolean gemeldetStrom;
        public boolean gemeldetAkku;
        public boolean offenStrom;
        public boolean offenAkku;

        /**
         * Takes one reading per call with a rising clock, and a zero in anSeit or abSeit means
         * that phase has no start time yet. The offen flags are set once per event and are cleared
         * only by plugging in, by a recharge for the battery, or by the caller; the gemeldet flags
         * stop repeats.
         */
        public void pruefen(boolean angesteckt, int prozent, long zeitMs) {
            if (angesteckt) {
                warDran = true;
                abSeit = 0;
                offenStrom = false;
                offenAkku = false;
                if (anSeit == 0) anSeit = zeitMs;
                // After two minutes on power the report flags reset, so a later outage or low
                // battery is reported again; a short replug does not reset them.
                if (zeitMs - anSeit >= STROM_WEG_MS) {
                    gemeldetStrom = false;
                    gemeldetAkku = false;
                }
                return;
            }
            anSeit = 0;
            if (abSeit == 0) abSeit = zeitMs;
            // Only a device that was plugged in earlier can lose power. For example, if it is
            // unplugged at 1000 ms, the report fires at the first check from 121000 ms on.
            if (warDran && !gemeldetStrom && zeitMs - abSeit >= STROM_WEG_MS) {
                gemeldetStrom = true;
                offenStrom = true;
            }
            // Values outside 0..100, such as -1 for unknown, leave the battery flags untouched.
            boolean akkuBekannt = prozent >= 0 && prozent <= 100;
            if (akkuBekannt && prozent >= AKKU_NEU) {
                gemeldetAkku = false;
                offenAkku = false;
            }
            // Readings from 31 to 39 percent change nothing. A report needs a drop to 30 or below,
            // and a new report first needs a rise to 40.
            if (akkuBekannt && prozent <= AKKU_WARNUNG && !gemeldetAkku) {
                gemeldetAkku = true;
                offenAkku = true;
            }
        }
    }

    // Die Geheime Kiste ------------------------------------------------------

    /** HMAC-SHA256 über alle Teile. */
    private static byte[] hmac(byte[] schluessel, byte[]... teile) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(schluessel, "HmacSHA256"));
        // The parts are fed back to back with no separators, so callers add their own delimiters.
        for (byte[] teil : teile) mac.update(teil);
        return mac.doFinal();
    }

    /**
     * Leitet 64 Bytes (AES- und Nonce-Schlüssel) per PBKDF2-HMAC-SHA256 mit 200 000 Runden ab.
     */
    public static byte[] schluessel(String merkwort, String datenraum)
        throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(merkwort.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] nachricht = ("zenletra-geheim-v1|" + datenraum).getBytes(StandardCharsets.UTF_8);
        byte[] ausgabe = new byte[64];
        // PBKDF2: each block starts with an HMAC of the salt plus the big-endian block number,
        // then 199,999 more HMACs, all XORed together. Two 32-byte blocks fill the 64 bytes.
        for (int block = 1; block <= 2; block++) {
            mac.update(nachricht);
            mac.update(new byte[]{0, 0, 0, (byte) block});
            // doFinal also resets the Mac while keeping its key, so one instance serves every
            // round and both blocks.
            byte[] alt = mac.doFinal();
            byte[] t = alt.clone();
            for (int runde = 1; runde < 200_000; runde++) {
                alt = mac.doFinal(alt);
                for (int index = 0; index < t.length; index++) t[index] ^= alt[index];
            }
            System.arraycopy(t, 0, ausgabe, (block - 1) * 32, 32);
        }
        return ausgabe;
    }

    /**
     * Versiegelt Text:
     * "v1." + base64(nonce12 | ciphertext | tag16), AES-256-GCM,
     * Nonce = HMAC(nonceSchluessel, aad\0freitext)[:12], AAD = aad.
     */
    public static String verschluesseln(byte[] schluessel, String aad, String freitext)
        throws GeneralSecurityException {
        byte[] aesSchluessel = new byte[32];
        byte[] nonceSchluessel = new byte[32];
        // The key must be at least 64 bytes long: the first half encrypts and the second half only
        // derives nonces.
        System.arraycopy(schluessel, 0, aesSchluessel, 0, 32);
        System.arraycopy(schluessel, 32, nonceSchluessel, 0, 32);

        byte[] aadBytes = aad.getBytes(StandardCharsets.UTF_8);
        byte[] klar = freitext.getBytes(StandardCharsets.UTF_8);
        byte[] nonce = new byte[12];
        // The zero byte separates aad from the text. The same key, aad and text always produce the
        // same nonce, and therefore the same output string.
        System.arraycopy(hmac(nonceSchluessel, aadBytes, new byte[]{0}, klar), 0, nonce, 0, 12);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesSchluessel, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aadBytes);
        byte[] chiffre = cipher.doFinal(klar); // GCM hängt den Schutz gleich an

        // The result is 12 + text length + 16 bytes. "abc" gives 31 bytes, which encode to 44
        // base64 characters.
        byte[] ergebnis = new byte[12 + chiffre.length];
        System.arraycopy(nonce, 0, ergebnis, 0, 12);
        System.arraycopy(chiffre, 0, ergebnis, 12, chiffre.length);
        return "v1." + base64(ergebnis);
    }

    /**
     * Standard-Base64 mit Auffüllung.
     */
    static String base64(byte[] daten) {
        String buchstaben = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder ergebnis = new StringBuilder();
        for (int offset = 0; offset < daten.length; offset += 3) {
            int verbleibend = daten.length - offset;
            int dreier = (daten[offset] & 0xff) << 16
                | (verbleibend > 1 ? (daten[offset + 1] & 0xff) << 8 : 0)
                | (verbleibend > 2 ? (daten[offset + 2] & 0xff) : 0);
            ergebnis.append(buchstaben.charAt((dreier >> 18) & 63));
            ergebnis.append(buchstaben.charAt((dreier >> 12) & 63));
            // Missing bytes count as zero in the 24-bit group, and their output positions become
            // '='. For example, the single byte 0xFF encodes as "/w==".
            ergebnis.append(verbleibend > 1 ? buchstaben.charAt((dreier >> 6) & 63) : '=');
            ergebnis.append(verbleibend > 2 ? buchstaben.charAt(dreier & 63) : '=');
        }
        return ergebnis.toString();
    }
}
