package eu.gardavik.speedtest;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/** Updater fetches the update feed, downloads a newer APK and installs it. */
final class Updater {

    private Updater() {}

    /** fetchEntry returns the feed's entry (version, notes, apk); vireo.updates sets its URL. */
    static JSONObject fetchEntry() throws Exception {
        // The vireo.updates property is read on every fetch, so a test can point the feed at a
        // local server just before checking.
        try (InputStream in = open(System.getProperty("vireo.updates",
                "https://speed.vireo.example/app.json"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            // A body that is not JSON throws JSONException to the caller.
            return new JSONObject(body.toString("UTF-8"));
        }
    }

    /** newer reports whether version a is higher than b, comparing dotted parts as numbers. */
    static boolean newer(String a, String b) {
        // The dot is escaped because split takes a regex. A part that is not a number throws
        // NumberFormatException. For example, "1.4.10" against "1.4.2" gives true, because the
        // third parts compare as 10 > 2.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // a missing part counts as 0
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p > q;
        }
        // Equal once padded with zeros, so "1.4" against "1.4.0" is false.
        return false;
    }

    private static File dir(Context ctx) {
        return new File(ctx.getCacheDir(), "updates");
    }

    /** download fetches the entry's APK into the cache; a failure leaves no partial file. */
    static File download(Context ctx, JSONObject entry) throws Exception {
        File dir = dir(ctx);
        dir.mkdirs();
        // A missing version gives the name "vireo-.apk", because optString yields an empty string
        // for a missing key.
        File f = new File(dir, "vireo-" + entry.optString("version") + ".apk");
        try (InputStream in = open(entry.getString("apk"));
             OutputStream out = new FileOutputStream(f)) {
            copy(in, out);
            return f;
        } catch (Exception e) {
            // The file is deleted before rethrowing, and the message keeps the cause's text, such
            // as "HTTP 404" from open.
            f.delete();
            throw new Exception("aktualizaci se nepodařilo stáhnout: " + e.getMessage(), e);
        }
    }

    /** cleanup removes the downloaded update files. */
    static void cleanup(Context ctx) {
        File[] files = dir(ctx).listFiles();
        // listFiles gives null when the folder does not exist yet.
        if (files != null) for (File f : files) f.delete();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    /** savePending keeps the entry being installed; committed at once, as the app is replaced. */
    static void savePending(Context ctx, JSONObject entry) {
        prefs(ctx).edit().putString("pending", entry.toString()).commit();
    }

    /** takePending returns and removes the pending entry once version is running, else null. */
    static JSONObject takePending(Context ctx, String version) {
        try {
            JSONObject entry = new JSONObject(prefs(ctx).getString("pending", "{}"));
            // An entry saved for another version is neither returned nor removed.
            if (!version.equals(entry.optString("version"))) return null;
            prefs(ctx).edit().remove("pending").commit();
            return entry;
        } catch (JSONException e) {
            // A stored value that does not parse gives null and stays stored.
            return null;
        }
    }

    /** install writes the APK into a PackageInstaller session; UpdateReceiver gets its status. */
    static void install(Context ctx, File apk) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        int id = pi.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (OutputStream out = s.openWrite("update.apk", 0, apk.length())) {
                Files.copy(apk.toPath(), out);
                // fsync makes the bytes durable before the session is committed.
                s.fsync(out);
            }
            // setPackage makes the status broadcast explicit to this app.
            Intent status = new Intent(UpdateReceiver.ACTION).setPackage(ctx.getPackageName());
            // mutable, so that the installer can add its status extras
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id is the request code, so FLAG_UPDATE_CURRENT does not overwrite the
            // PendingIntent of another session.
            s.commit(PendingIntent.getBroadcast(ctx, id, status, flags).getIntentSender());
        }
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // These are limits per connect and per read, not on the whole transfer.
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        // Any status but 200 fails, and the page sees the text "HTTP <code>".
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        return c.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        // Reading stops at -1, the end of stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
