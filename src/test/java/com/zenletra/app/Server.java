/*
 * Runs WachServer.java as a separate Java process on a port the system picks, with the given
 * token, and keeps every line it prints. The first line carries the base URL; a daemon thread then
 * appends all further lines to zeilen, which nachrichten parses into request bodies by status and
 * path. beenden posts to the server the way a client would, and close destroys the process.
 */
package com.zenletra.app;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The server stand-in from stubs/, run as its own process on a free port of this machine. */
final class Server implements AutoCloseable {

    /**
     * Base URL taken from the process's first line, everything from its first "http" on.
     */
    final String url;
    private final String token;
    private final Process prozess;
    /** Every line that the stand-in printed. */
    final List<String> zeilen = new ArrayList<>();

    Server(String token) throws IOException {
        this.token = token;
        // Uses the running JVM's own java launcher; port 0 lets the server choose a free port, and
        // stderr is merged so its errors land in zeilen too.
        prozess = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/server/WachServer.java", "0", token).redirectErrorStream(true).start();
        BufferedReader leser = new BufferedReader(
            new InputStreamReader(prozess.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server prints its first line; null means the process ended before
        // printing anything.
        String erste = leser.readLine();
        assertNotNull("WachServer startet nicht", erste);
        url = erste.substring(erste.indexOf("http"));
        Thread mitschrift = new Thread(() -> {
            try {
                for (String zeile; (zeile = leser.readLine()) != null; ) {
                    synchronized (zeilen) {
                        zeilen.add(zeile);
                    }
                }
            } catch (IOException ende) {
                // the process has ended
            }
        });
        // Daemon, so the reader never keeps the JVM alive; its loop ends when the destroyed
        // process's output closes.
        mitschrift.setDaemon(true);
        mitschrift.start();
    }

    /** The bodies of the messages on this path and query that got this status. */
    List<JSONObject> nachrichten(int status, String pfad) throws JSONException {
        List<JSONObject> gefunden = new ArrayList<>();
        synchronized (zeilen) {
            for (String zeile : zeilen) {
                if (zeile.startsWith(status + " " + pfad + " ")) {
                    // Lines read "status path body", so the body starts after the second space;
                    // for example "200 /wache/lebt?app=zenletra {...}" yields the JSON object.
                    gefunden.add(new JSONObject(zeile.substring(zeile.indexOf(' ', zeile.indexOf(' ') + 1) + 1)));
                }
            }
        }
        return gefunden;
    }

    /** Ends the device's watch from the server's side. */
    void beenden(String geraet) throws IOException, JSONException {
        HttpURLConnection con = (HttpURLConnection) new URL(url + "/wache/beenden").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // The same token the process was started with; any other one gets no 200 and throws below.
        con.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = con.getOutputStream()) {
            out.write(new JSONObject().put("geraet", geraet).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (con.getResponseCode() != 200) throw new IOException("beenden: " + con.getResponseCode());
        con.disconnect();
    }

    @Override
    public void close() {
        prozess.destroy();
    }
}
