/*
 * Runs the app under Robolectric as an interactive console. The test method starts the local HTTP
 * server, points the update feed at it and launches MainActivity, while a reader thread queues
 * lines from standard input. Each line either calls the AndroidBridge method of the same name by
 * reflection, with arguments parsed from the rest of the line, or simulates an event such as
 * granting install permission, an installer status broadcast or a Wi-Fi link. Before each line it
 * waits for the worker threads to end, then prints the evaluated JavaScript and the started
 * activities. App, network, wifi and status are reused by the other tests.
 */
package eu.gardavik.speedtest;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.webkit.WebView;

import eu.gardavik.stubs.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launch starts the app under Robolectric, as Android would, with the server stand-in, and takes
 * the page's calls of AndroidBridge and the phone user's actions as lines on standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The app's worker threads; a line waits for them, but abort and quit. */
    private static final Set<String> WORKERS = Set.of("engine", "updater", "installer");

    /**
     * Runs this class through JUnitCore so it can be started as a plain program. It prints each
     * failure's trace and exits with 0 on success, 1 otherwise.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Launch.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** App is the launched activity as its page sees it. */
    static final class App {
        /**
         * setup() drives the activity through create, start and resume, so the page is already
         * loading when the fields below are read.
         */
        final ActivityController<MainActivity> ctl =
                Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = ctl.get();
        /**
         * The WebView is read from the activity's private field named web, so renaming that field
         * breaks every test.
         */
        final WebView web = ReflectionHelpers.getField(activity, "web");
        /**
         * This is the object the activity registered under the name the page uses, and its methods
         * are called by reflection.
         */
        final Object bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
        /**
         * Starts from what page loading already evaluated, so drain reports only expressions
         * evaluated later.
         */
        private String last = shadowOf(web).getLastEvaluatedJavascript();

        /**
         * Returns the first declared method with that name, or null. Overloads are not told apart.
         */
        Method method(String name) {
            for (Method m : bridge.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name)) return m;
            }
            return null;
        }

        /**
         * The name must be a declared bridge method, because method returns null otherwise and
         * invoke then fails.
         */
        Object call(String name, Object... args) throws Exception {
            return method(name).invoke(bridge, args);
        }

        /** drain runs the main looper task by task and returns each expression evaluated. */
        List<String> drain() {
            // The last expression is checked only after each task, so if one task evaluates
            // several expressions, only its final one is collected.
            List<String> out = new ArrayList<>();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            while (!looper.isIdle()) {
                looper.runOneTask();
                String e = shadowOf(web).getLastEvaluatedJavascript();
                // Compares by reference, so an equal but newly built string still counts as new.
                if (e != last) out.add(last = e);
            }
            return out;
        }

        /** await drains until an expression containing part comes, and returns it. */
        String await(String part) throws InterruptedException {
            // Polls for up to 15 seconds in 20 ms steps. Expressions that do not contain part are
            // drained and discarded.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
                for (String e : drain()) if (e.contains(part)) return e;
                Thread.sleep(20);
            }
            throw new AssertionError("no " + part);
        }

        /** settle waits for the app's worker thread and returns what it evaluated. */
        List<String> settle(String worker) throws InterruptedException {
            // getAllStackTraces holds only live threads, so if the worker has already ended, this
            // just drains.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals(worker)) t.join();
            }
            return drain();
        }
    }

    /** network puts the phone on a link with the given capabilities. */
    static void network(NetworkCapabilities nc) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // Replaces the capabilities of the current active network in the shadow, which is what the
        // app's link description reads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static WifiInfo wifi(int mbps, int mhz, int dbm) {
        // Builds the WifiInfo the tests need from three values: link speed in Mbps, frequency in
        // MHz and RSSI in dBm.
        WifiInfo wi = new WifiInfo();
        wi.setLinkSpeed(mbps);
        wi.setFrequency(mhz);
        wi.setRssi(dbm);
        return wi;
    }

    /** status is the installer's broadcast of a session's status to the app. */
    static Intent status(int status, String message) {
        // Matches the intent Updater.install registers: UpdateReceiver.ACTION limited to the app's
        // own package, carrying the status and an optional message.
        return new Intent(UpdateReceiver.ACTION).setPackage(BuildConfig.APPLICATION_ID)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    private static boolean busy() {
        // True while any live thread carries one of the worker names.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> WORKERS.contains(t.getName()));
    }

    private static void report(App app) {
        // Prints pending expressions first, then empties the queue of started activities, printing
        // action and data for each.
        app.drain().forEach(e -> System.out.println("js " + e));
        for (Intent i; (i = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            System.out.println("activity " + i.getAction() + " " + i.getDataString());
        }
    }

    @Test
    public void run() throws Exception {
        Server server = new Server(0, "1.5.0", "VIREO 1.5.0".getBytes(StandardCharsets.UTF_8));
        // Set before App is built, so the app's update checks fetch the feed from the local
        // server.
        System.setProperty("vireo.updates", "http://" + server.address() + "/app.json");
        System.out.println("server " + server.address());
        App app = new App();
        System.out.println("page " + shadowOf(app.web).getLastLoadedUrl());
        Context ctx = app.activity;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Queues trimmed lines and adds quit at end of input or on a read error, so the command
        // loop always ends.
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l.trim());
            } catch (Exception ignored) {}
            lines.add("quit");
        }).start();
        // Request ids handed to int parameters, counting up from 1 across the session.
        int rid = 0;
        while (true) {
            String line;
            while (true) {
                // busy is read first, so that what a worker posted before it ended is reported
                boolean busy = busy();
                report(app);
                line = lines.peek();
                if (line != null && (!busy || line.equals("abort") || line.equals("quit"))) break;
                Thread.sleep(50);
            }
            // The line was only peeked above, so it is taken off the queue here.
            lines.remove();
            System.out.println("> " + line);
            String[] w = line.split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            Method m = app.method(w[0]);
            if (m != null) {
                Class<?>[] types = m.getParameterTypes();
                long strings = List.of(types).stream().filter(t -> t == String.class).count();
                // Splits the rest of the line into at most as many pieces as there are String
                // parameters, so the last one keeps its spaces. For example, copyText a b passes
                // "a b".
                String[] a = rest.isEmpty() ? new String[0] : rest.split(" ", (int) strings);
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // An int parameter gets the next request id. A String gets the piece at its
                    // position, or "" when the piece is missing or typed as "" in quotes.
                    args[i] = types[i] == int.class ? ++rid
                            : i >= a.length || a[i].equals("\"\"") ? "" : a[i];
                }
                // A bare start measures against the local server, and a bare getInfo gets a
                // session JSON carrying that server's address.
                if (a.length == 0 && w[0].equals("start")) args[0] = server.address();
                if (a.length == 0 && w[0].equals("getInfo")) {
                    args[0] = "{\"addr\":\"" + server.address() + "\"}";
                }
                Object r = app.call(w[0], args);
                if (m.getReturnType() != void.class) System.out.println("= " + r);
                if (w[0].equals("copyText")) {
                    System.out.println("clipboard " + ctx.getSystemService(ClipboardManager.class)
                            .getPrimaryClip().getItemAt(0).getText());
                }
            } else if (line.equals("allow")) {
                // Grants install permission, then pauses and resumes the activity, the step
                // UpdaterTest relies on to continue a waiting install.
                shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
                app.ctl.pause().resume();
            } else if (line.equals("installed")) {
                // installed, cancel and fail send the status broadcasts the package installer
                // would send for a session.
                ctx.sendBroadcast(status(PackageInstaller.STATUS_SUCCESS, null));
            } else if (line.equals("cancel")) {
                ctx.sendBroadcast(status(PackageInstaller.STATUS_FAILURE_ABORTED, null));
            } else if (w[0].equals("fail")) {
                ctx.sendBroadcast(status(PackageInstaller.STATUS_FAILURE, rest));
            } else if (w[0].equals("wifi") && rest.matches("-?\\d+ -?\\d+ -?\\d+")) {
                String[] a = rest.split(" ");
                network(new NetworkCapabilities.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setTransportInfo(wifi(Integer.parseInt(a[0]), Integer.parseInt(a[1]),
                                Integer.parseInt(a[2]))).build());
            } else if (line.equals("quit")) {
                // Destroys the activity before the final report, so output emitted on destroy,
                // such as aborted for a running test, is still printed.
                app.ctl.pause().stop().destroy();
                report(app);
                server.stop();
                return;
            } else {
                // Any line that matches nothing prints the list of accepted commands.
                System.out.println("version | start [ADDR [TOKEN]] | abort | getInfo [SESSIONJSON]"
                        + " | openUrl URL | copyText TEXT | checkUpdates | installUpdate | allow"
                        + " | installed | cancel | fail MESSAGE | wifi MBPS MHZ DBM | quit");
            }
        }
    }
}
