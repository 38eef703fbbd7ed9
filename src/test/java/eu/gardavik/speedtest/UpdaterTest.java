/*
 * Drives the update flow through the bridge against the local server's feed and APK. The app under
 * test runs version 1.4.2, so a feed offering 1.5.0 is an update and one offering 1.4.2 is not.
 * serve sets the feed URL property before launching the app. check calls checkUpdates and joins
 * the thread named updater, so its emitted events are all drained. Installing waits on the install
 * permission, then a thread named installer commits a PackageInstaller session. The installer's
 * answer arrives as UpdateReceiver broadcasts, which the tests send themselves.
 */
package eu.gardavik.speedtest;

import static eu.gardavik.speedtest.MainActivityTest.data;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import eu.gardavik.stubs.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private static final byte[] APK = "apk 1.5.0".getBytes(StandardCharsets.UTF_8);
    private Server server;

    /**
     * Assigns the field so tearDown can stop this server. apk null makes the server answer 404 for
     * the APK.
     */
    private Launch.App serve(String version, byte[] apk) throws Exception {
        server = new Server(0, version, apk);
        System.setProperty("vireo.updates", "http://" + server.address() + "/app.json");
        return new Launch.App();
    }

    @After
    public void tearDown() {
        // Cleared so a later test does not fetch from this test's stopped server.
        System.clearProperty("vireo.updates");
        if (server != null) server.stop();
    }

    private static List<String> check(Launch.App app) throws Exception {
        app.call("checkUpdates");
        return app.settle("updater");
    }

    private static File[] cached(Launch.App app) {
        // listFiles returns null if the updates directory was never created, and the tests index
        // into the result.
        return new File(app.activity.getCacheDir(), "updates").listFiles();
    }

    @Test
    public void newerVersionIsDownloadedAndReady() throws Exception {
        Launch.App app = serve("1.5.0", APK);
        List<String> js = check(app);
        // Exactly one expression is expected: update-ready, sent only after the download finished.
        assertEquals(1, js.size());
        assertTrue(js.get(0).startsWith("window.__emit(\"update-ready\""));
        JSONObject info = data(js.get(0));
        assertEquals("1.5.0", info.getString("version"));
        // The notes come from the feed the server builds for this version.
        assertEquals("Zkušební verze 1.5.0", info.getJSONArray("notes").getString(0));
        assertArrayEquals(APK, Files.readAllBytes(cached(app)[0].toPath()));
    }

    @Test
    public void currentOrUnreachableFeedIsSilent() throws Exception {
        Launch.App app = serve("1.4.2", APK);
        // A leftover APK from an earlier update must be deleted even when no newer version is
        // offered.
        File stale = new File(app.activity.getCacheDir(), "updates/vireo-1.4.1.apk");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        assertEquals(List.of(), check(app));
        assertEquals(0, cached(app).length);

        server.stop();
        // A new App on the stopped server's address gets a failed connection, and the check still
        // emits nothing.
        assertEquals(List.of(), check(new Launch.App()));
    }

    @Test
    public void failedDownloadIsStillAvailable() throws Exception {
        Launch.App app = serve("1.5.0", null);
        List<String> js = check(app);
        assertTrue(js.get(0).startsWith("window.__emit(\"update-available\""));
        // The 404 becomes Updater.download's error message. Download deletes its file on failure,
        // so the cache stays empty.
        assertTrue(data(js.get(0)).getString("error").contains("HTTP 404"));
        assertEquals(0, cached(app).length);
    }

    @Test
    public void installAsksForPermissionThenCommitsASession() throws Exception {
        Launch.App app = serve("1.5.0", APK);
        check(app);
        app.call("installUpdate");
        // Without install permission, installUpdate emits update-permission and opens the
        // unknown-sources settings screen.
        assertTrue(app.drain().get(0).startsWith("window.__emit(\"update-permission\""));
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The resume after permission is granted is what continues the install on the installer
        // thread.
        app.ctl.pause().resume();
        app.settle("installer");
        Intent confirm = shadowOf(app.activity).getNextStartedActivity();
        PackageInstaller pi = app.activity.getPackageManager().getPackageInstaller();
        assertEquals(1, pi.getMySessions().size());
        // Committing the session makes the platform start its confirm screen for that session id.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        assertEquals(pi.getMySessions().get(0).getSessionId(),
                confirm.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
        // The entry being installed was saved as pending, and takePending returns it because the
        // versions match.
        assertEquals("1.5.0", Updater.takePending(app.activity, "1.5.0").getString("version"));
    }

    @Test
    public void installerStatusesReachThePage() throws Exception {
        Launch.App app = serve("1.5.0", APK);
        Intent screen = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.activity.sendBroadcast(Launch.status(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
                .putExtra(Intent.EXTRA_INTENT, screen));
        // PENDING_USER_ACTION only starts the installer's screen, in a new task, and emits nothing
        // to the page.
        assertEquals(List.of(), app.drain());
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(screen.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        app.activity.sendBroadcast(Launch.status(PackageInstaller.STATUS_FAILURE_ABORTED, null));
        // An install the user aborted reports the update as ready again.
        assertTrue(app.drain().get(0).startsWith("window.__emit(\"update-ready\""));
        app.activity.sendBroadcast(Launch.status(PackageInstaller.STATUS_FAILURE, "plno"));
        assertEquals("plno", data(app.drain().get(0)).getString("error"));
        app.activity.sendBroadcast(Launch.status(PackageInstaller.STATUS_FAILURE_STORAGE, null));
        // Without a message, the error text carries the status number: STATUS_FAILURE_STORAGE is
        // 6.
        assertEquals("instalace selhala (6)", data(app.drain().get(0)).getString("error"));
        app.activity.sendBroadcast(new Intent(UpdateReceiver.ACTION)
                .setPackage(BuildConfig.APPLICATION_ID));
        // A broadcast with no status extra produces the same text with 1, the value of
        // STATUS_FAILURE.
        assertEquals("instalace selhala (1)", data(app.drain().get(0)).getString("error"));
    }

    @Test
    public void finishedInstallIsReportedOnce() throws Exception {
        Launch.App app = serve("1.4.2", APK);
        // A pending entry for the version already running means the install finished.
        Updater.savePending(app.activity, new JSONObject().put("version", "1.4.2"));
        List<String> js = check(app);
        assertTrue(js.get(0).startsWith("window.__emit(\"update-done\""));
        assertEquals("1.4.2", data(js.get(0)).getString("version"));
        // takePending removed the entry, so a second launch reports nothing.
        assertEquals(List.of(), check(new Launch.App()));
    }

    @Test
    public void newerComparesDottedNumbers() {
        // Parts compare as numbers, so 10 > 2 even though "10" sorts before "2" as text.
        assertTrue(Updater.newer("1.4.10", "1.4.2"));
        assertTrue(Updater.newer("1.5", "1.4.9"));
        assertTrue(Updater.newer("1.4.2.1", "1.4.2"));
        assertFalse(Updater.newer("1.4.2", "1.4.2"));
        // The missing fourth-place parts count as 0, so 1.4 and 1.4.0 are equal and neither is
        // newer.
        assertFalse(Updater.newer("1.4", "1.4.0"));
        assertFalse(Updater.newer("1.3.9", "1.4"));
    }
}
