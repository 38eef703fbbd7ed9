// Stand-in for the maker's speed test servers and update feed, which can't be reached here: one
// small HTTP server on 127.0.0.1 with the speed test endpoints (/ping, /download, /upload) and
// the update feed (/app.json) with its APK (/app.apk).
package eu.gardavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Server {

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /** Starts on port (0: any free one), offering update version; apk null answers 404. */
    public Server(int port, String version, byte[] apk) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", x -> {
            try {
                handle(x, version, apk);
            } finally {
                x.close();
            }
        });
        http.start();
    }

    /** address is host:port, as the engine's start takes it. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange x, String version, byte[] apk) throws IOException {
        switch (x.getRequestURI().getPath()) {
            case "/ping":
                reply(x, 200, new byte[0]);
                break;
            case "/download":
                String bytes = x.getRequestURI().getQuery().replaceFirst(".*bytes=(\\d+).*", "$1");
                reply(x, 200, new byte[Integer.parseInt(bytes)]);
                break;
            case "/upload":
                int n = x.getRequestBody().readAllBytes().length;
                reply(x, 200, String.valueOf(n).getBytes(StandardCharsets.UTF_8));
                break;
            case "/app.json":
                reply(x, 200, new JSONObject(Map.of("version", version,
                        "notes", List.of("Zkušební verze " + version),
                        "apk", "http://" + address() + "/app.apk"))
                        .toString().getBytes(StandardCharsets.UTF_8));
                break;
            case "/app.apk":
                if (apk != null) {
                    reply(x, 200, apk);
                    break;
                }
                // fall through
            default:
                reply(x, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
