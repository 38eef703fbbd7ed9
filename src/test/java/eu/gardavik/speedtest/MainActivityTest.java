/*
 * Checks MainActivity's page, bridge and link reporting on a freshly launched app. Each test gets
 * a new local server on a free port and a new Launch.App. Bridge calls go through App.call, and
 * what the page would receive is read back from evaluated expressions through drain, await and
 * data. locked cross-checks the screen-on flag against the Wi-Fi lock count, and link feeds a
 * network into the shadow ConnectivityManager before reading the activity's private linkJson.
 */
package eu.gardavik.speedtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;

import eu.gardavik.mobile.Mobile;
import eu.gardavik.stubs.Server;

import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Server server;
    private Launch.App app;

    @Before
    public void setUp() throws Exception {
        // Offers update version 1.4.2 with no APK. These tests only use the speed-test endpoints.
        server = new Server(0, "1.4.2", null);
        app = new Launch.App();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** data is the payload of an evaluated __emit or __resolve call. */
    static JSONObject data(String expr) throws Exception {
        // Takes the text after the first comma up to the final closing parenthesis, so the event
        // name or id must not contain a comma. For example, window.__emit("done",{...}) gives
        // {...}.
        String arg = expr.substring(expr.indexOf(',') + 1, expr.length() - 1);
        if (arg.startsWith("JSON.parse(")) {
            // Strips the 11 characters of JSON.parse( and the closing parenthesis, then decodes
            // the quoted string literal by parsing it as a one-element JSON array.
            arg = new JSONArray("[" + arg.substring(11, arg.length() - 1) + "]").getString(0);
        }
        return new JSONObject(arg);
    }

    private boolean locked() {
        // The screen-on flag and the Wi-Fi lock must agree: exactly one active lock while the flag
        // is set, none otherwise. The method returns the flag.
        boolean screen = (app.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        int wifi = shadowOf(app.activity.getApplicationContext()
                .getSystemService(WifiManager.class)).getActiveLockCount();
        assertEquals(screen ? 1 : 0, wifi);
        return screen;
    }

    private JSONObject link(NetworkCapabilities.Builder nc) throws Exception {
        Launch.network(nc.build());
        // linkJson is private, so it is called by reflection on the activity after the
        // capabilities are set.
        return new JSONObject((String) ReflectionHelpers.callInstanceMethod(app.activity, "linkJson"));
    }

    @Test
    public void startShowsThePageOverTheEngine() throws Exception {
        assertNotNull(app.bridge);
        // The page comes from the APK's assets, and opening index.html below proves that asset is
        // packaged.
        assertEquals("file:///android_asset/index.html", shadowOf(app.web).getLastLoadedUrl());
        app.activity.getAssets().open("index.html").close();
        assertEquals(0xFF050B14, app.activity.getColor(R.color.bg));
        assertEquals(R.mipmap.ic_launcher, app.activity.getApplicationInfo().icon);
        assertEquals("ic_launcher_fg",
                app.activity.getResources().getResourceEntryName(R.mipmap.ic_launcher_fg));
        assertEquals(R.style.AppTheme, app.activity.getApplicationInfo().theme);
        TypedValue bg = new TypedValue();
        app.activity.getTheme().resolveAttribute(android.R.attr.windowBackground, bg, true);
        assertEquals(0xFF050B14, bg.data);

        View root = (View) app.web.getParent();
        // System-bar insets of 1, 2, 3 and 4 must become the root view's left, top, right and
        // bottom padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4), List.of(root.getPaddingLeft(), root.getPaddingTop(),
                root.getPaddingRight(), root.getPaddingBottom()));
        assertTrue(Mobile.getInfo("{}").contains("Android"));
    }

    @Test
    public void versionAnswersTheEngines() throws Exception {
        assertEquals("engine stand-in 1.0", app.call("version"));
    }

    @Test
    public void speedTestHoldsLocksWhileItRuns() throws Exception {
        // 5180 MHz is 5 GHz channel 36, which the done event's details must report.
        Launch.network(new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setTransportInfo(Launch.wifi(866, 5180, -55)).build());
        // start returns true and takes both locks at once, before any result comes in.
        assertEquals(true, app.call("start", server.address(), "token"));
        app.drain();
        assertTrue(locked());

        JSONObject done = data(app.await("\"done\""));
        assertTrue(done.getDouble("ping") > 0);
        assertTrue(done.getDouble("download") > 0);
        assertTrue(done.getDouble("upload") > 0);
        assertEquals(36, done.getJSONObject("details").getJSONObject("info").getInt("channel"));
        app.drain();
        assertFalse(locked());

        // An empty address makes start return false and take no lock.
        assertEquals(false, app.call("start", "", ""));
        app.drain();
        assertFalse(locked());

        // With the server stopped, start still returns true, but the run ends in failed with an
        // error and the locks are released.
        server.stop();
        assertEquals(true, app.call("start", server.address(), ""));
        assertTrue(data(app.await("\"failed\"")).has("error"));
        app.drain();
        assertFalse(locked());
    }

    @Test
    public void abortEndsTheTest() throws Exception {
        app.call("start", server.address(), "");
        app.call("abort");
        // The aborted event carries an empty object.
        assertEquals(0, data(app.await("\"aborted\"")).length());
        app.drain();
        assertFalse(locked());

        app.call("start", server.address(), "");
        // Destroying the activity while a test runs must also end it with aborted.
        app.ctl.pause().stop().destroy();
        app.await("\"aborted\"");
    }

    @Test
    public void getInfoResolvesTheRequest() throws Exception {
        // The int argument is the request id, and the answer arrives as __resolve with that id.
        app.call("getInfo", "{\"addr\":\"a:1\"}", 7);
        JSONObject info = data(app.await("__resolve(7,"));
        assertEquals("a:1", info.getString("addr"));
        assertTrue(info.getJSONObject("details").getString("device").contains("Android"));

        // A session string that is not JSON still resolves, with an error field.
        app.call("getInfo", "x", 8);
        assertTrue(data(app.await("__resolve(8,")).has("error"));
    }

    @Test
    public void linksOpenInTheBrowser() throws Exception {
        app.call("openUrl", "https://example.org/a");
        Intent i = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/a", i.getDataString());

        // The proxy returns the same Uri for whichever method is called, which serves getUrl.
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> Uri.parse("https://example.org/b"));
        // Returning true means the WebView does not load the link; the app opens it as a VIEW
        // activity instead.
        assertTrue(shadowOf(app.web).getWebViewClient().shouldOverrideUrlLoading(app.web, req));
        assertEquals("https://example.org/b",
                shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void copyTextFillsTheClipboard() throws Exception {
        assertEquals(true, app.call("copyText", "ahoj"));
        assertEquals("ahoj", app.activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void linkJsonDescribesEachLink() throws Exception {
        NetworkCapabilities.Builder w = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // 2437 MHz gives 2.4 GHz channel 6. With no separate receive speed set, rxMbps is the link
        // speed.
        JSONObject o = link(w.setTransportInfo(Launch.wifi(144, 2437, -60)));
        assertEquals("wifi", o.getString("type"));
        assertEquals(6, o.getInt("channel"));
        assertEquals(144, o.getInt("rxMbps"));
        assertEquals(-60, o.getInt("signal"));

        // 5975 MHz gives 6 GHz channel 5. RSSI -127 is WifiInfo's value for an unknown signal, so
        // signal is left out.
        WifiInfo wi = Launch.wifi(390, 5975, -127);
        // With a receive speed set, rxMbps takes it and txMbps takes the link speed, 390.
        wi.setRxLinkSpeedMbps(433);
        // Standard 6 is 802.11ax, and on a 6 GHz frequency it is named Wi-Fi 6E.
        wi.setWifiStandard(6);
        o = link(w.setTransportInfo(wi));
        assertEquals(5, o.getInt("channel"));
        assertEquals(433, o.getInt("rxMbps"));
        assertEquals(390, o.getInt("txMbps"));
        assertFalse(o.has("signal"));
        assertEquals("Wi-Fi 6E", o.getString("standard"));

        o = link(new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET));
        assertEquals("ethernet", o.getString("type"));

        o = link(new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .setLinkDownstreamBandwidthKbps(25000).setLinkUpstreamBandwidthKbps(5500));
        assertEquals("cellular", o.getString("type"));
        assertTrue(o.getBoolean("estimate"));
        assertEquals(25.0, o.getDouble("rxMbps"), 0);
        assertEquals(5.5, o.getDouble("txMbps"), 0);

        o = link(new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN));
        assertEquals("vpn", o.getString("type"));

        ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
        // With the default network inactive, linkJson returns an empty string instead of JSON.
        shadowOf(cm).setDefaultNetworkActive(false);
        assertEquals("", ReflectionHelpers.callInstanceMethod(app.activity, "linkJson"));
    }
}
