// Stand-in for the station's servers and the outside services the app talks to (config, feeds,
// streams, social APIs, geocoder, sign-in), which can't be had here. One small local HTTP server:
// it serves what a request asks for from the files in stubs/server/data, or computes it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int PORT = 8765;

    /** A computed answer: returns false to fall through to the data files. */
    public interface Route {
        boolean handle(HttpExchange exchange, Map<String, String> query) throws IOException;
    }

    /** Where the running server is kept, so that every Robolectric sandbox of the JVM shares it. */
    private static final String RUNNING = "stubs.StubServer.running";

    private final HttpServer _server;
    private final File _data;
    private final Map<String, Route> _routes = new LinkedHashMap<>();

    /** Starts the server the tests and the start command share, unless it is running already. */
    public static synchronized void start() throws IOException {
        if (System.getProperties().get(RUNNING) == null) {
            System.getProperties().put(RUNNING, new StubServer(PORT, new File("stubs/server/data"))._server);
        }
    }

    /** Stops it, as a station server that is down. */
    public static synchronized void stop() {
        Object server = System.getProperties().remove(RUNNING);
        if (server != null) {
            ((HttpServer) server).stop(0);
        }
    }

    public StubServer(int port, File data) throws IOException {
        _data = data;
        Routes.register(this);
        _server = bind(port);
        _server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (IOException e) {
                    // The client went away mid-answer (a stream that was stopped).
                } finally {
                    exchange.close();
                }
            }
        });
        _server.start();
    }

    /** Binds the port, waiting while another run on this machine still holds it. */
    private static HttpServer bind(int port) throws IOException {
        long deadline = System.currentTimeMillis() + 15 * 60 * 1000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    public File getDataDir() {
        return _data;
    }

    /** A route for every path that starts with prefix; the longest prefix registered first wins. */
    public void route(String prefix, Route route) {
        _routes.put(prefix, route);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            query.putAll(parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        for (Map.Entry<String, Route> e : _routes.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getValue().handle(exchange, query)) {
                return;
            }
        }
        serveFile(exchange, new File(_data, path));
    }

    /** Serves a data file with its length, honouring a single byte Range. */
    public void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(_data.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        serveBytes(exchange, file.getName(), Files.readAllBytes(file.toPath()));
    }

    /** Serves a body as the file of that name would be: with its length, honouring a single byte Range. */
    public static void serveBytes(HttpExchange exchange, String name, byte[] body) throws IOException {
        File file = new File(name);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            int from = Integer.parseInt(ends[0]);
            int to = ends.length > 1 && !ends[1].isEmpty() ? Math.min(Integer.parseInt(ends[1]), body.length - 1) : body.length - 1;
            if (from >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, contentType(file.getName()), new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(body, from, part, 0, part.length);
            send(exchange, 206, contentType(file.getName()), part);
            return;
        }
        send(exchange, 200, contentType(file.getName()), body);
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Cached by the app (Volley keeps no entry for no-cache) but always checked again.
        exchange.getResponseHeaders().set("Cache-Control", "max-age=0");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    public static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/xml; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".pls")) return "audio/x-scpls";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        return "text/plain; charset=utf-8";
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public String readData(String path) throws IOException {
        return new String(Files.readAllBytes(new File(_data, path).toPath()), StandardCharsets.UTF_8);
    }

    public List<String> readDataLines(String path) throws IOException {
        return Files.readAllLines(new File(_data, path).toPath(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on http://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
