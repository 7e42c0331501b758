/*
 * Tests WachKern's pure helpers directly, without Robolectric: distance and compass direction
 * between coordinates, rounding, adding a point to the track with a minimum spacing and a size
 * cap, and the power and battery warning rules of Strom fed with explicit times. It also checks
 * the sealing of data with a PBKDF2 key and AES-GCM against the JDK's own classes.
 */
package com.zenletra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Job 16: WachKern's rules and its sealing. */
public class WachKernTest {

    @Test
    public void meterUndHimmelsrichtung() {
        // One degree along a meridian is 6,371 km * pi / 180.
        assertEquals(111_194.93, WachKern.meter(52.0, 13.0, 53.0, 13.0), 0.01);
        assertEquals(0.0, WachKern.meter(52.0, 13.0, 52.0, 13.0), 0.0);

        assertEquals("N", WachKern.himmelsrichtung(0, 0, 1, 0));
        assertEquals("NO", WachKern.himmelsrichtung(0, 0, 1, 1));
        assertEquals("O", WachKern.himmelsrichtung(0, 0, 0, 1));
        assertEquals("S", WachKern.himmelsrichtung(0, 0, -1, 0));
        assertEquals("SW", WachKern.himmelsrichtung(0, 0, -1, -1));
        assertEquals("W", WachKern.himmelsrichtung(0, 0, 0, -1));
        // About 349 degrees: past NW's sector, back to N.
        assertEquals("N", WachKern.himmelsrichtung(0, 0, 1, -0.2));
        // Rounds to five decimal places: 52.5200066 becomes 52.52001.
        assertEquals(52.52001, WachKern.runden(52.5200066), 0.0);
    }

    @Test
    public void punktDazuMitAbstandUndDeckel() {
        List<double[]> leer = new ArrayList<>();
        List<double[]> eins = WachKern.punktDazu(leer, 52.52, 13.405, 1000);
        // The list passed in is left unchanged; a new list comes back.
        assertTrue(leer.isEmpty());
        assertArrayEquals(new double[] {52.52, 13.405, 1000}, eins.get(0), 0);
        // About 5.6 m further: dropped.
        assertEquals(1, WachKern.punktDazu(eins, 52.52005, 13.405, 2000).size());
        // 0.0001 degrees, about 11.1 m: kept, so the spacing limit lies between 5.6 and 11.1 m.
        assertEquals(2, WachKern.punktDazu(eins, 52.5201, 13.405, 2000).size());

        List<double[]> bild = new ArrayList<>();
        // Points 0.001 degrees apart, about 111 m, so none falls under the spacing limit; the
        // third value is the time.
        for (int i = 0; i < WachKern.MAX_PUNKTE; i++) bild.add(new double[] {50 + i * 0.001, 13, i});
        // The new point takes the list to 601: the older half keeps every second point, indices 0,
        // 2, …, 298, which makes 150, then the 300 newer points and the new one follow, 451 in
        // all.
        List<double[]> duenner = WachKern.punktDazu(bild, 51, 13, 600);
        assertEquals(600, bild.size());
        assertEquals(451, duenner.size());
        // The kept points are the same array objects as in the input.
        assertSame(bild.get(0), duenner.get(0));
        assertSame(bild.get(2), duenner.get(1));
        // From the middle (index 300 of the 601) on, every point stays.
        assertEquals(bild.subList(300, 600), duenner.subList(150, 450));
        assertEquals(600, duenner.get(450)[2], 0);
    }

    @Test
    public void stromMeldetNachZweiMinutenOhneStrom() {
        WachKern.Strom strom = new WachKern.Strom();
        strom.pruefen(false, 80, 1000);
        // Unplugged throughout and never seen plugged in: no report even after STROM_WEG_MS.
        strom.pruefen(false, 80, 1000 + WachKern.STROM_WEG_MS);
        assertFalse(strom.offenStrom);

        strom.pruefen(true, 80, 200_000);
        strom.pruefen(false, 80, 210_000);
        // Counted from the first unplugged check at 210_000, so one millisecond short is not
        // enough.
        strom.pruefen(false, 80, 210_000 + WachKern.STROM_WEG_MS - 1);
        assertFalse(strom.offenStrom);
        strom.pruefen(false, 80, 210_000 + WachKern.STROM_WEG_MS);
        assertTrue(strom.offenStrom);

        // Plugged in for less than two minutes: cleared, but not rearmed.
        strom.pruefen(true, 80, 400_000);
        assertFalse(strom.offenStrom);
        strom.pruefen(false, 80, 410_000);
        strom.pruefen(false, 80, 410_000 + WachKern.STROM_WEG_MS);
        assertFalse(strom.offenStrom);

        // Plugged in for a full STROM_WEG_MS, which rearms it, so the next long unplugged time
        // reports again.
        strom.pruefen(true, 80, 600_000);
        strom.pruefen(true, 80, 600_000 + WachKern.STROM_WEG_MS);
        strom.pruefen(false, 80, 800_000);
        strom.pruefen(false, 80, 800_000 + WachKern.STROM_WEG_MS);
        assertTrue(strom.offenStrom);
    }

    @Test
    public void akkuWarnungBei30NeuAb40() {
        WachKern.Strom strom = new WachKern.Strom();
        // 31 % gives no warning; 30 % and below does.
        strom.pruefen(false, 31, 1000);
        assertFalse(strom.offenAkku);
        strom.pruefen(false, 30, 2000);
        assertTrue(strom.offenAkku);
        // Cleared as though the warning had been sent; gemeldetAkku stays set.
        strom.offenAkku = false;
        strom.pruefen(false, 35, 3000);
        // 20 % raises nothing new while gemeldetAkku is set.
        strom.pruefen(false, 20, 4000);
        assertFalse(strom.offenAkku);
        // An unknown level, -1, leaves the mark set.
        strom.pruefen(false, -1, 5000);
        assertTrue(strom.gemeldetAkku);
        // Reaching 40 % rearms, so 25 % warns again.
        strom.pruefen(false, 40, 6000);
        assertFalse(strom.gemeldetAkku);
        strom.pruefen(false, 25, 7000);
        assertTrue(strom.offenAkku);
    }

    @Test
    public void schluesselIstPbkdf2() throws Exception {
        byte[] salz = "zenletra-geheim-v1|raum-7".getBytes(StandardCharsets.UTF_8);
        byte[] erwartet = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec("Merkwort ä".toCharArray(), salz, 200_000, 512)).getEncoded();
        assertArrayEquals(erwartet, WachKern.schluessel("Merkwort ä", "raum-7"));
    }

    @Test
    public void versiegeltMitAesGcm() throws Exception {
        byte[] schluessel = new byte[64];
        for (int i = 0; i < 64; i++) schluessel[i] = (byte) (i * 7);
        String kiste = WachKern.verschluesseln(schluessel, "wache/g1", "{\"pos\":1}");
        assertEquals(kiste, WachKern.verschluesseln(schluessel, "wache/g1", "{\"pos\":1}"));
        assertTrue(kiste.startsWith("v1."));

        byte[] roh = Base64.getDecoder().decode(kiste.substring(3));
        // 12 bytes of nonce, the 9 bytes of {"pos":1} and a 16-byte tag.
        assertEquals(12 + 9 + 16, roh.length);
        assertEquals("{\"pos\":1}", new String(oeffnen(schluessel, "wache/g1", roh), StandardCharsets.UTF_8));
        // Another device path as associated data fails the tag check.
        assertThrows(AEADBadTagException.class, () -> oeffnen(schluessel, "wache/g2", roh));
    }

    /**
     * Reverses the sealing: the first 32 of the 64 key bytes form the AES key, the first 12 bytes
     * of roh are the nonce, and the rest is ciphertext with its 128-bit tag.
     */
    static byte[] oeffnen(byte[] schluessel, String aad, byte[] roh) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(schluessel, 0, 32, "AES"),
            new GCMParameterSpec(128, roh, 0, 12));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(roh, 12, roh.length - 12);
    }

    @Test
    public void base64WieDasJdk() {
        byte[] daten = {(byte) 0xfb, (byte) 0xff, 0x3e};
        // Lengths 0 to 3 cover empty input, both padded cases and one full group.
        for (int laenge = 0; laenge <= 3; laenge++) {
            byte[] teil = Arrays.copyOf(daten, laenge);
            assertEquals(Base64.getEncoder().encodeToString(teil), WachKern.base64(teil));
        }
    }
}
