// A stand-in for the app's store server, which can't be had here, on the JDK's com.sun.net.httpserver.
// Sign-in and the command server are plain stand-ins; the licence endpoints always refuse.
// Start: java stubs/store/StoreServer.java PORT LATEST_VERSION USER:PASSWORD...
// Each line typed on standard input is queued as a command.
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StoreServer {
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> regions = new ConcurrentHashMap<>();
    private final Queue<String> commands = new ConcurrentLinkedQueue<>();
    private final String latestVersion;
    private final HttpServer server;

    public StoreServer(int port, String latestVersion, String... users) throws IOException {
        this.latestVersion = latestVersion;
        for (String user : users) {
            int colon = user.indexOf(':');
            passwords.put(user.substring(0, colon), user.substring(colon + 1));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void queue(String command) {
        commands.add(command);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StoreServer store = new StoreServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println(store.url());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            store.queue(line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String token = exchange.getRequestHeaders().getFirst("sw-context-token");
        boolean signedIn = token != null && tokens.contains(token);
        String serial = form.get("serialNumber");

        if (path.equals("/store-api/account/login")) {
            String password = passwords.get(form.get("username"));
            if (password == null || !password.equals(form.get("password"))) {
                error(exchange, 401, "Invalid username or password.");
                return;
            }
            String issued = UUID.randomUUID().toString();
            tokens.add(issued);
            reply(exchange, 200, "{\"contextToken\":" + quote(issued) + "}");
        } else if (path.equals("/store-api/companion/check-license")) {
            reply(exchange, 200, "{\"license\":\"no_license\"}");
        } else if (path.equals("/store-api/companion/register-drone")) {
            error(exchange, 403, "No licence can be registered here.");
        } else if (path.startsWith("/store-api/companion/") && !signedIn) {
            error(exchange, 403, "Not signed in.");
        } else if (path.equals("/store-api/companion/set-fpv-region")) {
            regions.put(serial, form.get("fpvRegion"));
            reply(exchange, 200, "{\"fpvRegion\":" + quote(regions.get(serial)) + "}");
        } else if (path.equals("/store-api/companion/get-fpv-region")) {
            if (regions.containsKey(serial))
                reply(exchange, 200, "{\"fpvRegion\":" + quote(regions.get(serial)) + "}");
            else
                error(exchange, 404, "No region for this serial number.");
        } else if (path.startsWith("/get/app/command/")) {
            if (tokens.contains(path.substring("/get/app/command/".length()))) {
                String command = commands.poll();
                reply(exchange, 200, command == null ? "" : command);
            } else {
                error(exchange, 403, "Not signed in.");
            }
        } else if (path.startsWith("/check/app/version/")) {
            String version = path.substring("/check/app/version/".length());
            if (!version.matches("\\d+(\\.\\d+)*")) {
                error(exchange, 400, "Not a version.");
                return;
            }
            int order = compare(version, latestVersion);
            String state = order < 0 ? "older" : order == 0 ? "uptodate" : "newer";
            reply(exchange, 200, "{\"state\":\"" + state + "\",\"version\":" + quote(latestVersion)
                    + ",\"url\":" + quote(url() + "/download/app/" + latestVersion) + "}");
        } else {
            error(exchange, 404, "Not found.");
        }
    }

    // Compares dotted numbers part by part; a missing part counts as 0.
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int order = new BigInteger(i < x.length ? x[i] : "0").compareTo(new BigInteger(i < y.length ? y[i] : "0"));
            if (order != 0)
                return order;
        }
        return 0;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return fields;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void error(HttpExchange exchange, int status, String detail) throws IOException {
        reply(exchange, status, "{\"errors\":[{\"detail\":" + quote(detail) + "}]}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
