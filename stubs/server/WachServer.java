/*
 * Stand-in for the server that WachDienst reports to. The real server is not part of this project
 * and can't be had here; this one does its part for the app's calls on this machine:
 * it takes the four reports with a Bearer token, records each message per device in memory,
 * prints one line per request and answers from what it recorded; POST /wache/beenden ends a
 * device's watch from the server's side. The sealed position is kept as it came.
 *
 * Run: java stubs/server/WachServer.java PORT TOKEN   (PORT 0 takes a free port; the first line
 * printed names the address). JDK only, bound to 127.0.0.1.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WachServer {

    private final String token;
    /** Per device: every message it sent, in order. */
    private final Map<String, List<String>> nachrichten = new HashMap<>();
    /** Devices whose watch the server has ended. */
    private final Set<String> beendet = new HashSet<>();

    WachServer(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        WachServer dienst = new WachServer(args[1]);
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        for (String pfad : new String[] {"/alarm/senden", "/wache/position", "/wache/lebt", "/wache/meldung",
                "/wache/beenden"}) {
            server.createContext(pfad, dienst::bearbeiten);
        }
        server.start();
        System.out.println("WachServer auf http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void bearbeiten(HttpExchange tausch) throws IOException {
        String pfad = tausch.getRequestURI().getPath();
        String text = new String(tausch.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String antwort;
        Object daten = null;
        try {
            daten = new Leser(text).ganz();
        } catch (RuntimeException fehler) {
            // not JSON: answered below
        }
        if (!pfad.equals(tausch.getHttpContext().getPath())) {
            status = 404;
            antwort = "{\"error\": \"Unbekannter Pfad\"}";
        } else if (!"POST".equals(tausch.getRequestMethod())) {
            status = 405;
            antwort = "{\"error\": \"Nur POST\"}";
        } else if (!("Bearer " + token).equals(tausch.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            antwort = "{\"error\": \"Token ungültig\"}";
        } else if (!(daten instanceof Map) || !(((Map<?, ?>) daten).get("geraet") instanceof String)) {
            status = 400;
            antwort = "{\"error\": \"Kein JSON-Objekt mit geraet\"}";
        } else {
            String geraet = (String) ((Map<?, ?>) daten).get("geraet");
            if (pfad.equals("/wache/beenden")) beendet.add(geraet);
            if (beendet.contains(geraet) && !pfad.equals("/alarm/senden") && !pfad.equals("/wache/meldung")) {
                antwort = "{\"beendet\": true}";
            } else {
                List<String> liste = nachrichten.computeIfAbsent(geraet, g -> new ArrayList<>());
                liste.add(pfad + " " + text);
                antwort = "{\"nummer\": " + liste.size() + ", \"art\": \"" + pfad.substring(1) + "\"}";
            }
        }
        System.out.println(status + " " + pfad + "?" + tausch.getRequestURI().getRawQuery() + " " + text);
        byte[] roh = antwort.getBytes(StandardCharsets.UTF_8);
        tausch.getResponseHeaders().set("Content-Type", "application/json");
        tausch.sendResponseHeaders(status, roh.length);
        try (OutputStream out = tausch.getResponseBody()) {
            out.write(roh);
        }
    }

    /** Reads JSON text into maps, lists, strings, numbers, booleans and null; throws on anything else. */
    static final class Leser {
        private final String text;
        private int stelle;

        Leser(String text) {
            this.text = text;
        }

        Object ganz() {
            Object wert = wert();
            leer();
            if (stelle != text.length()) throw new IllegalArgumentException("Rest nach JSON");
            return wert;
        }

        private void leer() {
            while (stelle < text.length() && Character.isWhitespace(text.charAt(stelle))) stelle++;
        }

        private boolean nimm(char zeichen) {
            leer();
            if (stelle < text.length() && text.charAt(stelle) == zeichen) {
                stelle++;
                return true;
            }
            return false;
        }

        private void muss(char zeichen) {
            if (!nimm(zeichen)) throw new IllegalArgumentException("Erwartet " + zeichen + " bei " + stelle);
        }

        private Object wert() {
            leer();
            if (nimm('{')) {
                Map<String, Object> objekt = new LinkedHashMap<>();
                if (nimm('}')) return objekt;
                do {
                    leer();
                    String schluessel = zeichenkette();
                    muss(':');
                    objekt.put(schluessel, wert());
                } while (nimm(','));
                muss('}');
                return objekt;
            }
            if (nimm('[')) {
                List<Object> liste = new ArrayList<>();
                if (nimm(']')) return liste;
                do liste.add(wert()); while (nimm(','));
                muss(']');
                return liste;
            }
            if (stelle < text.length() && text.charAt(stelle) == '"') return zeichenkette();
            for (String wort : new String[] {"true", "false", "null"}) {
                if (text.startsWith(wort, stelle)) {
                    stelle += wort.length();
                    return wort.equals("null") ? null : Boolean.valueOf(wort);
                }
            }
            int anfang = stelle;
            while (stelle < text.length() && "+-.eE0123456789".indexOf(text.charAt(stelle)) >= 0) stelle++;
            return Double.valueOf(text.substring(anfang, stelle));
        }

        private String zeichenkette() {
            if (stelle >= text.length() || text.charAt(stelle) != '"') {
                throw new IllegalArgumentException("Erwartet Text bei " + stelle);
            }
            StringBuilder ergebnis = new StringBuilder();
            for (stelle++; text.charAt(stelle) != '"'; stelle++) {
                char zeichen = text.charAt(stelle);
                if (zeichen == '\\') {
                    char art = text.charAt(++stelle);
                    if (art == 'u') {
                        ergebnis.append((char) Integer.parseInt(text.substring(stelle + 1, stelle + 5), 16));
                        stelle += 4;
                    } else {
                        int index = "\"\\/bfnrt".indexOf(art);
                        if (index < 0) throw new IllegalArgumentException("Escape bei " + stelle);
                        ergebnis.append("\"\\/\b\f\n\r\t".charAt(index));
                    }
                } else {
                    ergebnis.append(zeichen);
                }
            }
            stelle++;
            return ergebnis.toString();
        }
    }
}
