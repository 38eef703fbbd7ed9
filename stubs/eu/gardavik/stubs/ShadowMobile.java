// Stand-in for the speed test engine behind eu.gardavik.mobile.Mobile (a gomobile-bound Go
// library that can't be had here): a Robolectric shadow of Mobile, listed in
// robolectric.properties. It measures for real over HTTP against a server such as
// eu.gardavik.stubs.Server: ping round trips, then download and upload for a second each.
package eu.gardavik.stubs;

import eu.gardavik.mobile.Listener;
import eu.gardavik.mobile.Mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Runs each measurement on one background thread: start rejects a bad host:port or a second run,
 * takes the fastest of four pings, then a second each of download and upload over HTTP, and
 * reports done, aborted or failed as JSON to the listener. abort only sets a flag checked before
 * each request; reset waits for the thread and clears device and link.
 */
@Implements(Mobile.class)
public class ShadowMobile {

    static final String VERSION = "engine stand-in 1.0";
    private static final int CHUNK = 1 << 20;
    private static final long PHASE_NS = 1_000_000_000L;
    private static final byte[] buf = new byte[65536];

    private static volatile String device = "";
    private static volatile String link = "";
    private static volatile Thread running;
    private static volatile boolean aborted;

    /**
     * Empty here, whereas gomobile's generated _init is a native call that sets up the Go package.
     */
    @Implementation
    protected static void _init() {}

    @Implementation
    protected static void setDeviceInfo(String deviceInfo) {
        device = deviceInfo;
    }

    @Implementation
    protected static void setLinkInfo(String linkJSON) {
        link = linkJSON;
    }

    @Implementation
    protected static String version() {
        return VERSION;
    }

    @Implementation
    protected static synchronized boolean start(String addr, String token, Listener listener) {
        if (running != null || addr == null || !addr.matches("\\S+:\\d{1,5}")) return false;
        aborted = false;
        running = new Thread(() -> {
            String name = "done";
            JSONObject data;
            try {
                String base = "http://" + addr;
                double ping = Double.MAX_VALUE;
                for (int i = 0; i < 4; i++) {
                    long t = System.nanoTime();
                    transfer(base + "/ping", token, 0);
                    ping = Math.min(ping, (System.nanoTime() - t) / 1e6);
                }
                data = new JSONObject().put("ping", ping)
                        .put("download", measure(base + "/download?bytes=" + CHUNK, token, 0))
                        .put("upload", measure(base + "/upload", token, CHUNK))
                        .put("details", details(new JSONObject()));
                if (aborted) throw new IOException("přerušeno");
            } catch (Exception e) {
                name = aborted ? "aborted" : "failed";
                data = new JSONObject(aborted ? Map.of() : Map.of("error", String.valueOf(e)));
            }
            running = null;
            listener.onEvent(name, data.toString());
        }, "engine");
        running.start();
        return true;
    }

    @Implementation
    protected static void abort() {
        if (running != null) aborted = true;
    }

    @Implementation
    protected static String getInfo(String sessionJSON) {
        try {
            JSONObject s = new JSONObject(sessionJSON);
            JSONObject d = s.optJSONObject("details");
            return s.put("details", details(d == null ? new JSONObject() : d)).toString();
        } catch (JSONException e) {
            return new JSONObject(Map.of("error", "neplatná relace: " + e.getMessage())).toString();
        }
    }

    @Resetter
    public static void reset() {
        Thread t = running;
        aborted = true;
        try {
            if (t != null) t.join();
        } catch (InterruptedException ignored) {}
        device = "";
        link = "";
    }

    /** details fills in the link (an object, absent when empty) and the device. */
    private static JSONObject details(JSONObject d) throws JSONException {
        String l = link;
        if (l != null && !l.isEmpty()) d.put("info", new JSONObject(l));
        return d.put("device", device);
    }

    /** measure repeats a transfer for about a second and returns Mb/s. */
    private static double measure(String url, String token, int up) throws IOException {
        long t = System.nanoTime(), bytes = 0, ns;
        do {
            bytes += transfer(url, token, up);
        } while ((ns = System.nanoTime() - t) < PHASE_NS);
        return bytes * 8e3 / ns;
    }

    /** transfer sends up bytes (none for a GET) and returns the bytes moved. */
    private static long transfer(String url, String token, int up) throws IOException {
        if (aborted) throw new IOException("přerušeno");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestProperty("X-Client-Token", token);
        if (up > 0) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new byte[up]);
            }
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("server odpověděl HTTP " + c.getResponseCode());
        }
        long n = 0;
        try (InputStream in = c.getInputStream()) {
            for (int r; (r = in.read(buf)) > 0; ) n += r;
        }
        return up > 0 ? up : n;
    }
}
