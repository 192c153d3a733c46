// The computed answers of the stub server (stand-ins for the station's streams and outside services).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Routes {

    /** Audio bytes between two ICY metadata blocks. */
    static final int META_INT = 4000;
    /** How long each line of a stream's title list stays on air. */
    static final long TITLE_MILLIS = 3000;
    /** A stream closes by itself after this long. */
    static final long STREAM_MILLIS = 10 * 60 * 1000;

    private Routes() {
    }

    static void register(final StubServer server) {
        // An endless ICY stream: /stream/<name> reads its metadata lines from stream/<name>.txt,
        // each line the text of one metadata block (e.g. StreamTitle='Artist - Title';), each on
        // air for TITLE_MILLIS in turn.
        server.route("/stream/", (exchange, query) -> {
            String name = exchange.getRequestURI().getPath().substring("/stream/".length());
            if (!new File(server.getDataDir(), "stream/" + name + ".txt").isFile()) {
                return false;
            }
            List<String> lines = server.readDataLines("stream/" + name + ".txt");
            stream(exchange, lines);
            return true;
        });
        server.route("/maps/api/geocode/json", (exchange, query) -> geocode(server, exchange, query));
    }

    /**
     * A geocoder in the form of Google's geocode JSON: the places of geocoder/places.json whose
     * city is named in the address, the best (longest) name first.
     */
    static boolean geocode(StubServer server, HttpExchange exchange, Map<String, String> query) throws IOException {
        String address = query.getOrDefault("address", "").toLowerCase();
        JSONArray places = new JSONArray(server.readData("geocoder/places.json"));
        JSONObject best = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String city = place.getString("city").toLowerCase();
            if (address.contains(city) && (best == null || city.length() > best.getString("city").length())) {
                best = place;
            }
        }
        JSONObject answer = new JSONObject();
        JSONArray results = new JSONArray();
        if (best != null) {
            JSONArray components = new JSONArray()
                    .put(new JSONObject().put("long_name", best.getString("city")).put("short_name", best.getString("city"))
                            .put("types", new JSONArray().put("locality").put("political")))
                    .put(new JSONObject().put("long_name", best.getString("state")).put("short_name", best.getString("state_short"))
                            .put("types", new JSONArray().put("administrative_area_level_1").put("political")));
            results.put(new JSONObject().put("address_components", components)
                    .put("geometry", new JSONObject().put("location",
                            new JSONObject().put("lat", best.getDouble("lat")).put("lng", best.getDouble("lng")))));
        }
        answer.put("status", best != null ? "OK" : "ZERO_RESULTS").put("results", results);
        StubServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static void stream(HttpExchange exchange, List<String> lines) throws IOException {
        boolean meta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stub Radio");
        if (meta) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] audio = new byte[META_INT];
        long start = System.currentTimeMillis();
        int sentLine = -1;
        long sent = 0;
        while (System.currentTimeMillis() - start < STREAM_MILLIS) {
            long elapsed = System.currentTimeMillis() - start;
            for (int i = 0; i < audio.length; i++) {
                audio[i] = (byte) ((sent + i) * 31);
            }
            sent += audio.length;
            out.write(audio);
            if (meta) {
                int line = (int) ((elapsed / TITLE_MILLIS) % lines.size());
                if (line != sentLine) {
                    sentLine = line;
                    out.write(metadataBlock(lines.get(line)));
                } else {
                    out.write(0);
                }
            }
            out.flush();
            try {
                // About 16 kB of audio a second.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One ICY metadata block: a length byte (in 16-byte units), then the text padded with zeros. */
    static byte[] metadataBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }
}
