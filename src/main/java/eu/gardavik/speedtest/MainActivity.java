/*
 * Hosts the speed test page from the app's assets in a WebView and connects it to the native
 * engine and to self-updates. The page calls methods on window.AndroidBridge. start refreshes the
 * OS link snapshot through linkJson, starts the engine with a listener that forwards events to
 * window.__emit, and holds Wi-Fi and screen locks until a done, failed or aborted event. Update
 * checks run on a worker thread that fills updEntry and updFile. installUpdate reads those fields,
 * and may first send the user to the permission settings and retry from onResume. Install session
 * results come back through the static UpdateReceiver.callback into onInstallResult.
 */
package eu.gardavik.speedtest;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import eu.gardavik.mobile.Listener;
import eu.gardavik.mobile.Mobile;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** MainActivity hosts the WebView UI and forwards engine events to it. */
public class MainActivity extends Activity implements UpdateReceiver.Callback {

    private WebView web;
    /**
     * Bridge methods run on the WebView's JavaBridge thread, and engine and updater callbacks can
     * arrive on other threads, so every WebView call and window-flag change is posted through this
     * main-looper handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Stays null while no lock is held. acquireLocks creates a lock only when this is null, and
     * releaseLocks resets it, so repeated starts do not stack locks.
     */
    private WifiManager.WifiLock wifiLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the page loads, so it is in place before the page can ask for a test.
        Mobile.setDeviceInfo("Linux; Android " + Build.VERSION.RELEASE + "; "
                + Build.MANUFACTURER + " " + Build.MODEL);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#050B14"));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // the UI is loaded from file:///android_asset
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // links open in the default browser
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning true cancels navigation inside the WebView, so the page stays on
                // index.html and each navigation it starts goes to an external handler instead.
                openUrl(req.getUrl().toString());
                return true;
            }
        });
        // Registered before loadUrl, because an interface added to a WebView only appears on the
        // next page load.
        web.addJavascriptInterface(new Bridge(), "AndroidBridge");

        // System bar and cutout insets are applied as padding so the page stays clear of them.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#050B14"));
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            // On API 30 and later the typed insets include the display cutout. Older levels use
            // the system-window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                v.setPadding(ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
                        ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so they still pass on to the WebView child.
            return ins;
        });
        if (Build.VERSION.SDK_INT >= 30) {
            // Lets the window extend under the system bars. The insets listener above then pads
            // the content back out.
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            // draw behind the system bars; the insets listener pads the content
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(root);

        // Set before the page loads, so install results reach this instance. onDestroy clears it
        // only if it still points here.
        UpdateReceiver.callback = this; // receives install session results
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // return from install-permission settings
        if (waitingForPermission && canInstall()) {
            waitingForPermission = false;
            installUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        // The identity check keeps a newer activity's registration from being wiped by an older
        // instance being destroyed.
        if (UpdateReceiver.callback == this) UpdateReceiver.callback = null;
        Mobile.abort(); // stop the test before we die
        // Drops the Wi-Fi lock and the keep-screen-on flag even when no terminal engine event
        // arrived.
        releaseLocks();
        super.onDestroy();
    }

    /** js calls frontend functions. */
    private void js(String expr) {
        // evaluateJavascript must run on the UI thread, and its result is discarded.
        ui.post(() -> web.evaluateJavascript(expr, null));
    }

    /** jsonArg returns a JavaScript expression that parses the given JSON text. */
    private static String jsonArg(String json) {
        // A null payload becomes the JS literal null.
        if (json == null) return "null";
        // For example, {"a":1} becomes JSON.parse("{\"a\":1}"), so the page parses the payload
        // itself.
        return "JSON.parse(" + JSONObject.quote(json) + ")";
    }

    /** emit calls frontend function with event name and payload JSON. */
    private void emit(String event, JSONObject data) {
        // data is spliced in as its toString text, which is already a valid JS object literal. For
        // example, update-ready with {"version":"1.5.0"} gives
        // window.__emit("update-ready",{"version":"1.5.0"}).
        js("window.__emit(" + JSONObject.quote(event) + "," + data + ")");
    }

    /** openUrl opens the URL in the default browser. Intent failures are ignored. */
    private void openUrl(String url) {
        try {
            // The catch covers a URL with no handling activity. The page gets no feedback in that
            // case.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {}
    }

    /** acquireLocks keeps the screen on and holds the WIFI_MODE_FULL_* locks based
        on the API level. */
    private void acquireLocks() {
        // Posted because window flags must change on the UI thread, while this runs on the bridge
        // thread.
        ui.post(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        try {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wifiLock == null) {
                // API 29 and later get the low-latency mode, older levels the high-performance
                // mode.
                int mode = Build.VERSION.SDK_INT >= 29
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(mode, "vireo-speedtest");
                wifiLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    private void releaseLocks() {
        ui.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        try {
            // The isHeld check avoids releasing a lock that is not held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {}
        // Cleared unconditionally, so the next acquireLocks creates a fresh lock.
        wifiLock = null;
    }

    /** linkJson returns the active network link parameters from the Android OS, converted to details.info schema. */
    @SuppressWarnings("deprecation")
    private String linkJson() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // An empty string means no link data, and the engine receives it as-is through
            // setLinkInfo.
            if (cm == null) return "";
            Network net = cm.getActiveNetwork();
            NetworkCapabilities nc = net == null ? null : cm.getNetworkCapabilities(net);
            if (nc == null) return "";
            boolean vpn = nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            JSONObject o = new JSONObject();
            WifiInfo wi = null;
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                if (Build.VERSION.SDK_INT >= 29
                        && nc.getTransportInfo() instanceof WifiInfo) {
                    wi = (WifiInfo) nc.getTransportInfo();
                }
            }
            // fall back to WifiManager when the active network carries no WifiInfo, e.g. behind a VPN
            if (wi == null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || vpn)) {
                boolean wifiUp = false;
                // Checks whether any Wi-Fi network is up. A VPN running over cellular therefore
                // gets no WifiManager data and falls through to the later branches.
                for (Network cand : cm.getAllNetworks()) {
                    NetworkCapabilities c2 = cm.getNetworkCapabilities(cand);
                    if (c2 != null && c2.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        wifiUp = true;
                }
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(WIFI_SERVICE);
                if (wifiUp && wm != null) wi = wm.getConnectionInfo();
            }
            // A link speed of 0 or below (unknown) skips the Wi-Fi branch entirely, even on Wi-Fi.
            if (wi != null && wi.getLinkSpeed() > 0) {
                o.put("type", "wifi");
                int tx = wi.getLinkSpeed(); // Mb/s
                int rx = -1;
                // Example: getLinkSpeed 866, receive rate -1 and live transmit 0 give rxMbps 866
                // and txMbps 866.
                if (Build.VERSION.SDK_INT >= 29) {
                    rx = wi.getRxLinkSpeedMbps();
                    int txLive = wi.getTxLinkSpeedMbps();
                    if (txLive > 0) tx = txLive;
                }
                o.put("rxMbps", rx > 0 ? rx : tx);
                o.put("txMbps", tx);
                int freq = wi.getFrequency();
                if (freq > 0) { o.put("freqMhz", freq); o.put("channel", channel(freq)); }
                int rssi = wi.getRssi();
                // Only RSSI values strictly between -127 and 0 are reported.
                if (rssi < 0 && rssi > -127) { o.put("signal", rssi); o.put("signalUnit", "dBm"); }
                if (Build.VERSION.SDK_INT >= 30) {
                    switch (wi.getWifiStandard()) {
                        case ScanResult.WIFI_STANDARD_11N:
                            o.put("standard", "Wi-Fi 4"); break;
                        case ScanResult.WIFI_STANDARD_11AC:
                            o.put("standard", "Wi-Fi 5"); break;
                        case ScanResult.WIFI_STANDARD_11AX:
                            // Example: 802.11ax at 5955 MHz is labelled Wi-Fi 6E, and at 5180 MHz
                            // Wi-Fi 6. Other standards leave standard unset.
                            o.put("standard", freq >= 5925 ? "Wi-Fi 6E" : "Wi-Fi 6"); break;
                        case ScanResult.WIFI_STANDARD_11BE:
                            o.put("standard", "Wi-Fi 7"); break;
                    }
                }
                if (vpn) o.put("name", "přes VPN");
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                o.put("type", "ethernet");
                o.put("name", "USB/LAN adaptér");
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                o.put("type", "cellular");
                // Cellular rates come from the capability bandwidth estimates, so the page is told
                // they are estimates.
                o.put("estimate", true);
                int dKbps = nc.getLinkDownstreamBandwidthKbps();
                int uKbps = nc.getLinkUpstreamBandwidthKbps();
                // Kb/s are converted to Mb/s, for example 150000 gives 150.0.
                if (dKbps > 0) o.put("rxMbps", dKbps / 1000.0);
                if (uKbps > 0) o.put("txMbps", uKbps / 1000.0);
                if (Build.VERSION.SDK_INT >= 29) {
                    int sig = nc.getSignalStrength();
                    if (sig < 0 && sig > -150) { o.put("signal", sig); o.put("signalUnit", "dBm"); }
                }
            } else if (vpn) {
                o.put("type", "vpn");
            } else {
                // A network with none of the known transports is reported like missing data.
                return "";
            }
            return o.toString();
        } catch (Exception e) {
            // Any exception, such as a missing permission, also yields an empty string.
            return "";
        }
    }

    private static int channel(int freqMhz) {
        // Example: 2437 MHz gives (2437 - 2407) / 5 = 6, and 5180 MHz gives (5180 - 5000) / 5 =
        // 36. Frequencies in no listed range, such as 5920, give 0.
        if (freqMhz == 2484) return 14;
        if (freqMhz >= 2412 && freqMhz <= 2472) return (freqMhz - 2407) / 5;
        // 6 GHz: 5975 MHz gives (5975 - 5950) / 5 = 5.
        if (freqMhz >= 5955 && freqMhz <= 7115) return (freqMhz - 5950) / 5;
        if (freqMhz >= 5000 && freqMhz <= 5900) return (freqMhz - 5000) / 5;
        return 0;
    }

    /** info returns a JSON object with version, release notes, and error for a frontend
        function. */
    private static JSONObject info(JSONObject entry, String error) {
        // A null entry gives an empty version and no notes. The url is always added, and a
        // JSONException returns whatever was put so far.
        JSONObject o = new JSONObject();
        try {
            o.put("version", entry == null ? "" : entry.optString("version"));
            if (entry != null && entry.optJSONArray("notes") != null) {
                o.put("notes", entry.optJSONArray("notes"));
            }
            if (error != null) o.put("error", error);
            o.put("url", "https://speed.vireo.example/app.html");
        } catch (JSONException ignored) {}
        return o;
    }

    /**
     * Guards checkUpdates so the check runs once per activity instance.
     */
    private final AtomicBoolean updateChecked = new AtomicBoolean(false);
    /** updEntry and updFile store a downloaded update for installUpdate. */
    private volatile JSONObject updEntry;
    private volatile File updFile;
    /**
     * Read and written only on the main thread: in onResume and in installUpdate, which the bridge
     * posts to the UI handler.
     */
    private boolean waitingForPermission;

    /** checkUpdates runs at most once per activity: it reports a finished install,
        fetches the latest entry and, for a newer version, downloads it and emits
        update-ready or update-available to the frontend. */
    private void checkUpdates() {
        // compareAndSet keeps concurrent bridge calls from starting two checks.
        if (!updateChecked.compareAndSet(false, true)) return;
        new Thread(() -> {
            // A non-null result is cleaned up and reported as update-done before any new check.
            JSONObject done = Updater.takePending(this, BuildConfig.VERSION_NAME);
            if (done != null) {
                Updater.cleanup(this);
                emit("update-done", done);
            }
            try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
            JSONObject entry;
            try {
                entry = Updater.fetchEntry();
            } catch (Exception e) {
                return; // update check failures are silent
            }
            // A version that is not newer emits nothing and removes stored update files.
            if (!Updater.newer(entry.optString("version"), BuildConfig.VERSION_NAME)) {
                Updater.cleanup(this);
                return;
            }
            // Set before the download, so a failed download still leaves an entry for the error
            // event and for onInstallResult.
            updEntry = entry;
            try {
                // update-ready is emitted only after the download returns a file.
                updFile = Updater.download(this, entry);
                emit("update-ready", info(entry, null));
            } catch (Exception e) {
                emit("update-available", info(entry, e.getMessage()));
            }
        }, "updater").start();
    }

    private boolean canInstall() {
        return getPackageManager().canRequestPackageInstalls();
    }

    /** installUpdate starts system installer or redirects to the
        install-permission settings. The result(s) comes back via update-* events. */
    private void installUpdate() {
        // Each volatile field is read once, so the checks and the worker thread use the same pair.
        final File file = updFile;
        final JSONObject entry = updEntry;
        // With nothing downloaded, the call returns without any event.
        if (file == null || entry == null) return;
        if (!canInstall()) {
            // Set before opening settings, so onResume can retry the install when the user
            // returns.
            waitingForPermission = true;
            emit("update-permission", info(entry, null));
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                // Reset when settings cannot open, so onResume will not retry.
                waitingForPermission = false;
                emit("update-available", info(entry, "nelze otevřít nastavení oprávnění"));
            }
            return;
        }
        // The install runs on a worker thread, and the entry is saved before Updater.install hands
        // over to the system installer.
        new Thread(() -> {
            try {
                Updater.savePending(this, entry);
                Updater.install(this, file);
            } catch (Exception e) {
                emit("update-available", info(entry, e.getMessage()));
            }
        }, "installer").start();
    }

    /** onInstallResult is the UpdateReceiver.Callback for install session results. */
    @Override
    public void onInstallResult(int status, String message) {
        // The entry can be null here; info then reports an empty version.
        final JSONObject entry = updEntry;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                // Success emits nothing here. update-done comes later from checkUpdates via
                // Updater.takePending.
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // the user cancelled the installation; the downloaded update stays ready
                emit("update-ready", info(entry, null));
                break;
            default:
                // Any other status counts as a failure, and an empty message is replaced by text
                // holding the status code, for example status 1 gives "instalace selhala (1)".
                emit("update-available", info(entry, (message == null || message.isEmpty())
                        ? "instalace selhala (" + status + ")" : message));
        }
    }

    /** Bridge exposed as window.AndroidBridge. */
    private class Bridge {

        @JavascriptInterface
        public String version() {
            return Mobile.version();
        }

        /**
         * Fetches the engine info for the session on a new thread and resolves
         * request rid through window.__resolve.
         */
        @JavascriptInterface
        public void getInfo(String sessionJSON, int rid) {
            // Runs on a new thread, so the bridge call returns at once. rid is echoed back so the
            // page can match the reply to its request.
            new Thread(() -> {
                // The link snapshot is refreshed first, so the info reflects the current network.
                Mobile.setLinkInfo(linkJson());
                js("window.__resolve(" + rid + "," + jsonArg(Mobile.getInfo(sessionJSON)) + ")");
            }).start();
        }

        @JavascriptInterface
        public boolean start(String addr, String clientToken) {
            // refresh the OS link snapshot before the test
            Mobile.setLinkInfo(linkJson());
            boolean ok = Mobile.start(addr, clientToken, new Listener() {
                @Override
                public void onEvent(String name, String data) {
                    // Terminal events release the locks before the event reaches the page.
                    if (name.equals("done") || name.equals("failed") || name.equals("aborted")) {
                        releaseLocks();
                    }
                    js("window.__emit(" + JSONObject.quote(name) + "," + jsonArg(data) + ")");
                }
            });
            // Locks are taken only when the engine accepted the test, so a failed start holds
            // nothing.
            if (ok) acquireLocks();
            return ok;
        }

        @JavascriptInterface
        public void abort() {
            Mobile.abort();
        }

        @JavascriptInterface
        public void openUrl(String url) {
            MainActivity.this.openUrl(url);
        }

        @JavascriptInterface
        public boolean copyText(String text) {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Returns false when no clipboard service is available.
            if (cm == null) return false;
            cm.setPrimaryClip(ClipData.newPlainText("VIREO Speedtest", text));
            return true;
        }

        @JavascriptInterface
        public void checkUpdates() {
            // Safe to call directly here: checkUpdates only does a compareAndSet and starts a
            // thread.
            MainActivity.this.checkUpdates();
        }

        @JavascriptInterface
        public void installUpdate() {
            // Posted to the UI thread, because installUpdate starts activities and touches
            // waitingForPermission, which onResume reads.
            ui.post(MainActivity.this::installUpdate);
        }
    }
}
