// The computed answers of the stub server (stand-ins for the station's streams and outside services).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Routes {

    static final String BASE = "http://127.0.0.1:" + StubServer.PORT;
    /** Audio bytes between two ICY metadata blocks. */
    static final int META_INT = 4000;
    /** How long each line of a stream's title list stays on air. */
    static final long TITLE_MILLIS = 3000;
    /** A stream closes by itself after this long. */
    static final long STREAM_MILLIS = 10 * 60 * 1000;
    /** Lifetime of a SoundCloud access token, in seconds. */
    static final int SOUNDCLOUD_TOKEN_SECONDS = 3600;

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    /** Names that may become a data file name: no dots, slashes or other path parts. */
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z0-9_-]+");

    /** A route whose data may be malformed JSON (org.json's exception is checked here). */
    interface JsonRoute {
        boolean handle(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException;
    }

    private Routes() {
    }

    static void register(final StubServer server) {
        // Bearer tokens handed out by the Twitter token endpoint.
        final Set<String> twitterTokens = ConcurrentHashMap.newKeySet();
        // SoundCloud sign-in: connect codes (code -> client id), access tokens (token -> expiry
        // millis), refresh tokens (refresh -> access token it came with), favourite track ids.
        final Map<String, String> soundCloudCodes = new ConcurrentHashMap<>();
        final Map<String, Long> soundCloudTokens = new ConcurrentHashMap<>();
        final Map<String, String> soundCloudRefresh = new ConcurrentHashMap<>();
        final Set<Long> soundCloudFavorites = ConcurrentHashMap.newKeySet();

        // An endless ICY stream: /streams/<name> reads its metadata lines from streams/<name>.txt,
        // each line the text of one metadata block (e.g. StreamTitle='Artist - Title';), each on
        // air for TITLE_MILLIS in turn. Other files there (classic.pls) are served as they are.
        server.route("/streams/", (exchange, query) -> {
            File lines = dataFile(server, "streams", last(exchange), ".txt");
            if (lines == null) {
                return false;
            }
            stream(exchange, server.readDataLines("streams/" + lines.getName()));
            return true;
        });
        // A podcast episode of silence as long as asked: /media/silence/<seconds>.mp3, MPEG-1 layer III
        // frames at 128 kbit/s (one frame header, then zeros), served as a file is.
        server.route("/media/silence/", (exchange, query) -> {
            int seconds = parseInt(last(exchange).replace(".mp3", ""), -1);
            if (seconds < 0 || seconds > 3600) {
                return false;
            }
            byte[] body = new byte[seconds * 16000];
            for (int i = 0; i + 4 <= body.length; i += 417) {
                body[i] = (byte) 0xFF;
                body[i + 1] = (byte) 0xFB;
                body[i + 2] = (byte) 0x90;
                body[i + 3] = (byte) 0x64;
            }
            StubServer.serveBytes(exchange, "silence.mp3", body);
            return true;
        });
        // Triton: the station's stream /triton/<call sign>.mp3 (lines in triton/<call sign>.txt)
        // and the on-demand ad server /triton/<domain>/ondemand/ars answering VAST.
        server.route("/triton/", (exchange, query) -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/ondemand/ars")) {
                String at = query.getOrDefault("at", "");
                if (!"preroll".equals(query.get("type")) || query.getOrDefault("stid", "").isEmpty()
                        || !("audio".equals(at) || "video".equals(at))) {
                    StubServer.send(exchange, 400, "text/plain", bytes("type=preroll, at=audio|video and stid are required"));
                } else {
                    // Every request gets the same VAST file for its `at` value, whatever the
                    // `stid`. Triton's ad server instead picks its ads per station and per
                    // request.
                    server.serveFile(exchange, new File(server.getDataDir(), "vast/" + at + ".xml"));
                }
                return true;
            }
            String name = last(exchange);
            File lines = name.endsWith(".mp3") ? dataFile(server, "triton", name.substring(0, name.length() - 4), ".txt") : null;
            if (lines == null) {
                return false;
            }
            stream(exchange, server.readDataLines("triton/" + lines.getName()));
            return true;
        });
        server.route("/maps/api/geocode/json", json((exchange, query) -> geocode(server, exchange, query)));
        server.route("/albumart", json((exchange, query) -> albumArt(server, exchange, query)));
        server.route("/graph/", json((exchange, query) -> graph(server, exchange, query)));
        server.route("/twitter/", json((exchange, query) -> twitter(server, exchange, query, twitterTokens)));
        server.route("/soundcloud/", json((exchange, query) -> soundCloud(server, exchange, query,
                soundCloudCodes, soundCloudTokens, soundCloudRefresh, soundCloudFavorites)));
        server.route("/register/login", json((exchange, query) -> login(server, exchange, query)));
        server.route("/register/done", (exchange, query) -> {
            server.serveFile(exchange, new File(server.getDataDir(), "register/done.html"));
            return true;
        });
        server.route("/preroll/confirm", (exchange, query) -> {
            StubServer.send(exchange, 200, "text/plain", bytes("confirmed " + query.getOrDefault("ad", "")));
            return true;
        });
    }

    private static StubServer.Route json(final JsonRoute route) {
        return (exchange, query) -> {
            try {
                return route.handle(exchange, query);
            } catch (JSONException e) {
                StubServer.send(exchange, 500, "text/plain", bytes("bad data: " + e.getMessage()));
                return true;
            }
        };
    }

    /**
     * A geocoder in the form of Google's geocode JSON: the places of geocoder/places.json whose
     * city is named in the address, the best (longest) name first.
     */
    static boolean geocode(StubServer server, HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String address = query.getOrDefault("address", "").toLowerCase();
        // Google's geocoder needs an API key and answers with many fields, such as
        // `formatted_address` and `place_id`. This stub checks no key and answers with at most one
        // result: the longest city name found in the address. That result holds only a locality
        // component, a state component and a location.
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
        StubServer.send(exchange, 200, JSON, bytes(answer.toString()));
        return true;
    }

    /** {"image": link} for "artist - title" in albumart.json (any case), {"image": ""} when unknown. */
    static boolean albumArt(StubServer server, HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String song = query.getOrDefault("artist", "") + " - " + query.getOrDefault("title", "");
        JSONObject art = new JSONObject(server.readData("albumart.json"));
        String image = "";
        for (String key : keys(art)) {
            if (key.equalsIgnoreCase(song)) {
                image = BASE + "/images/" + art.getString(key);
            }
        }
        StubServer.send(exchange, 200, JSON, bytes(new JSONObject().put("image", image).toString()));
        return true;
    }

    /**
     * Facebook Graph: /graph/<handle> (the page's id and the asked fields) and /graph/<handle>/posts
     * (newest first, cut to limit), from graph/<handle>.json. The access token must be the app
     * token "app_id|client_token" of the config's Facebook api (type 1).
     */
    static boolean graph(StubServer server, HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String[] parts = exchange.getRequestURI().getPath().substring("/graph/".length()).split("/");
        JSONObject api = apiSettings(server, 1);
        String appToken = api == null ? null : api.optString("app_id") + "|" + api.optString("client_token");
        if (!query.getOrDefault("access_token", "").equals(appToken)) {
            StubServer.send(exchange, 400, JSON, bytes(graphError("Invalid OAuth access token.", 190)));
            return true;
        }
        File file = dataFile(server, "graph", parts[0], ".json");
        if (file == null || parts.length > 2 || (parts.length == 2 && !"posts".equals(parts[1]))) {
            StubServer.send(exchange, 404, JSON, bytes(graphError("Unsupported get request: " + String.join("/", parts), 100)));
            return true;
        }
        JSONObject page = new JSONObject(server.readData("graph/" + file.getName()));
        // Subfield lists in braces are dropped, so asking for `b{c,d}` returns the whole stored
        // value of `b`. Facebook Graph returns only the subfields that were asked for.
        List<String> fields = fieldNames(query.get("fields"));
        if (parts.length == 1) {
            StubServer.send(exchange, 200, JSON, bytes(pick(page, fields).toString()));
            return true;
        }
        List<JSONObject> posts = objects(page.getJSONArray("posts"));
        Collections.sort(posts, (a, b) -> b.optString("created_time").compareTo(a.optString("created_time")));
        int limit = parseInt(query.get("limit"), 25);
        JSONArray data = new JSONArray();
        for (int i = 0; i < posts.size() && i < limit; i++) {
            data.put(pick(posts.get(i), fields));
        }
        // A Graph list answer carries a `paging` object with cursors beside `data`. Here only
        // `data` is sent, so a client cannot page past the first limit posts.
        StubServer.send(exchange, 200, JSON, bytes(new JSONObject().put("data", data).toString()));
        return true;
    }

    private static String graphError(String message, int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", "OAuthException").put("code", code)).toString();
    }

    /** The top-level names of a Graph "fields" list: "a,b{c,d},e" gives a, b and e; null gives none. */
    private static List<String> fieldNames(String fields) {
        List<String> names = new ArrayList<>();
        if (fields != null) {
            for (String name : fields.replaceAll("\\{[^}]*\\}", "").split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /** The id and each asked field the object has; every field but "posts" when none are asked. */
    private static JSONObject pick(JSONObject object, List<String> fields) throws JSONException {
        JSONObject picked = new JSONObject().put("id", object.get("id"));
        for (String key : fields.isEmpty() ? keys(object) : fields) {
            if (object.has(key) && !"posts".equals(key)) {
                picked.put(key, object.get(key));
            }
        }
        return picked;
    }

    /**
     * Twitter: the application-only token endpoint (Basic auth with the config's consumer key and
     * secret, api type 2), user timelines from twitter/<screen_name>.json (a bearer token needed)
     * and the web page of one post.
     */
    static boolean twitter(StubServer server, HttpExchange exchange, Map<String, String> query, Set<String> tokens)
            throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/twitter/oauth2/token")) {
            JSONObject api = apiSettings(server, 2);
            String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(query.get("grant_type"))) {
                StubServer.send(exchange, 400, JSON, bytes(twitterError(170, "Missing required parameter: grant_type")));
            } else if (api == null || credentials == null || !credentials[0].equals(api.optString("consumer_key"))
                    || !credentials[1].equals(api.optString("consumer_secret"))) {
                StubServer.send(exchange, 403, JSON, bytes(twitterError(99, "Unable to verify your credentials")));
            } else {
                // Each successful request gets a new bearer token, and every token stays valid
                // until the server stops. Twitter's application-only endpoint gives the same
                // bearer token for the same credentials until it is invalidated.
                String token = "AAAA" + UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                StubServer.send(exchange, 200, JSON, bytes(new JSONObject().put("token_type", "bearer")
                        .put("access_token", token).toString()));
            }
            return true;
        }
        if (path.equals("/twitter/statuses/user_timeline.json")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                StubServer.send(exchange, 401, JSON, bytes(twitterError(89, "Invalid or expired token.")));
                return true;
            }
            List<JSONObject> posts = tweets(server, query.getOrDefault("screen_name", ""));
            if (posts == null) {
                StubServer.send(exchange, 404, JSON, bytes(twitterError(34, "Sorry, that page does not exist.")));
                return true;
            }
            boolean excludeReplies = "true".equals(query.get("exclude_replies"));
            int count = parseInt(query.get("count"), 20);
            JSONArray answer = new JSONArray();
            for (JSONObject post : posts) {
                boolean reply = !post.isNull("in_reply_to_status_id_str") && !post.optString("in_reply_to_status_id_str").isEmpty();
                // Replies are dropped first, and then posts are taken up to count, so a short
                // answer only means the file ran out of posts. Twitter applies count before
                // removing replies, so its answers can hold fewer than count posts. Twitter also
                // caps count at 200, which this stub does not.
                if (answer.length() < count && !(excludeReplies && reply)) {
                    answer.put(post);
                }
            }
            StubServer.send(exchange, 200, JSON, bytes(answer.toString()));
            return true;
        }
        if (path.startsWith("/twitter/web/")) {
            // /twitter/web/<screen_name>/status/<id>
            String[] parts = path.substring("/twitter/web/".length()).split("/");
            List<JSONObject> posts = parts.length == 3 && "status".equals(parts[1]) ? tweets(server, parts[0]) : null;
            for (JSONObject post : posts != null ? posts : Collections.<JSONObject>emptyList()) {
                if (post.getString("id_str").equals(parts[2])) {
                    JSONObject user = post.getJSONObject("user");
                    StubServer.send(exchange, 200, HTML, bytes("<!DOCTYPE html><html><head><title>" + escape(user.optString("name"))
                            + "</title></head><body><h1>" + escape(user.optString("name")) + " @" + escape(user.optString("screen_name"))
                            + "</h1><p>" + escape(post.optString("text")) + "</p><p>" + escape(post.optString("created_at"))
                            + "</p></body></html>"));
                    return true;
                }
            }
            StubServer.send(exchange, 404, HTML, bytes("<!DOCTYPE html><html><body><p>No such post.</p></body></html>"));
            return true;
        }
        return false;
    }

    private static String twitterError(int code, String message) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString();
    }

    /** The posts of twitter/<screenName>.json, newest first; null for an unknown name. */
    private static List<JSONObject> tweets(StubServer server, String screenName) throws IOException, JSONException {
        File file = dataFile(server, "twitter", screenName, ".json");
        if (file == null) {
            return null;
        }
        final SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        List<JSONObject> posts = objects(new JSONArray(server.readData("twitter/" + file.getName())));
        Collections.sort(posts, (a, b) -> date(format, b.optString("created_at")).compareTo(date(format, a.optString("created_at"))));
        return posts;
    }

    private static Date date(SimpleDateFormat format, String text) {
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /** The URL-decoded key and secret of a Basic Authorization header, or null. */
    private static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        try {
            String text = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = text.indexOf(':');
            return colon < 0 ? null : new String[] { URLDecoder.decode(text.substring(0, colon), StandardCharsets.UTF_8),
                    URLDecoder.decode(text.substring(colon + 1), StandardCharsets.UTF_8) };
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * SoundCloud: playlists (soundcloud/<permalink>.json) and track streams for a configured client
     * id, the connect page handing a code to the redirect uri, the token endpoint (code or refresh
     * token, with the client's id and secret) and adding a favourite with a live OAuth token.
     */
    static boolean soundCloud(StubServer server, HttpExchange exchange, Map<String, String> query, Map<String, String> codes,
                              Map<String, Long> tokens, Map<String, String> refreshTokens, Set<Long> favorites)
            throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String clientId = query.getOrDefault("client_id", "");
        if (path.equals("/soundcloud/playlist") || (path.startsWith("/soundcloud/tracks/") && path.endsWith("/stream"))
                || path.equals("/soundcloud/connect")) {
            if (soundCloudSecret(server, clientId) == null) {
                StubServer.send(exchange, 401, JSON, bytes(soundCloudError("401 - Unauthorized")));
                return true;
            }
        }
        if (path.equals("/soundcloud/playlist")) {
            File file = dataFile(server, "soundcloud", query.getOrDefault("permalink", ""), ".json");
            if (file == null) {
                StubServer.send(exchange, 404, JSON, bytes(soundCloudError("404 - Not Found")));
                return true;
            }
            JSONObject playlist = new JSONObject(server.readData("soundcloud/" + file.getName()));
            int limit = parseInt(query.get("limit"), Integer.MAX_VALUE);
            JSONArray tracks = new JSONArray();
            for (JSONObject track : objects(playlist.getJSONArray("tracks"))) {
                if (tracks.length() < limit) {
                    track.remove("audio");
                    tracks.put(track);
                }
            }
            StubServer.send(exchange, 200, JSON, bytes(playlist.put("tracks", tracks).toString()));
            return true;
        }
        if (path.startsWith("/soundcloud/tracks/") && path.endsWith("/stream")) {
            JSONObject track = soundCloudTrack(server, path.substring("/soundcloud/tracks/".length(), path.length() - "/stream".length()));
            if (track == null || track.optString("stream_url").isEmpty()) {
                StubServer.send(exchange, 404, JSON, bytes(soundCloudError("404 - Not Found")));
            } else {
                // The audio file is sent directly with a 200 answer. SoundCloud answers a
                // `/stream` request with a redirect to the audio's location instead.
                server.serveFile(exchange, new File(server.getDataDir(), "media/" + track.getString("audio")));
            }
            return true;
        }
        if (path.equals("/soundcloud/connect")) {
            String redirect = query.get("redirect_uri");
            if (redirect == null || !"code".equals(query.get("response_type"))) {
                StubServer.send(exchange, 400, "text/plain", bytes("redirect_uri and response_type=code are required"));
                return true;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, clientId);
            exchange.getResponseHeaders().set("Location", redirect + (redirect.indexOf('?') < 0 ? '?' : '&') + "code=" + code);
            StubServer.send(exchange, 302, HTML, bytes("<!DOCTYPE html><html><body><p>Signed in.</p></body></html>"));
            return true;
        }
        if (path.equals("/soundcloud/oauth2/token") && "POST".equals(method)) {
            String secret = soundCloudSecret(server, clientId);
            String grant = query.getOrDefault("grant_type", "");
            boolean granted = false;
            if (secret != null && secret.equals(query.get("client_secret"))) {
                if ("authorization_code".equals(grant)) {
                    granted = clientId.equals(codes.remove(query.getOrDefault("code", "")));
                } else if ("refresh_token".equals(grant)) {
                    String oldToken = refreshTokens.remove(query.getOrDefault("refresh_token", ""));
                    granted = oldToken != null;
                    if (granted) {
                        tokens.remove(oldToken);
                    }
                }
            }
            if (!granted) {
                StubServer.send(exchange, 401, JSON, bytes(new JSONObject().put("error", "invalid_grant").toString()));
                return true;
            }
            String token = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + SOUNDCLOUD_TOKEN_SECONDS * 1000L);
            refreshTokens.put(refresh, token);
            StubServer.send(exchange, 200, JSON, bytes(new JSONObject().put("access_token", token).put("refresh_token", refresh)
                    .put("expires_in", SOUNDCLOUD_TOKEN_SECONDS).put("scope", "*").toString()));
            return true;
        }
        if (path.startsWith("/soundcloud/me/favorites/") && ("PUT".equals(method) || "POST".equals(method))) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Long expiry = auth != null && auth.startsWith("OAuth ") ? tokens.get(auth.substring(6)) : null;
            if (expiry == null || expiry < System.currentTimeMillis()) {
                StubServer.send(exchange, 401, JSON, bytes(soundCloudError("401 - Unauthorized")));
                return true;
            }
            JSONObject track = soundCloudTrack(server, path.substring("/soundcloud/me/favorites/".length()));
            if (track == null) {
                StubServer.send(exchange, 404, JSON, bytes(soundCloudError("404 - Not Found")));
            } else {
                boolean added = favorites.add(track.getLong("id"));
                StubServer.send(exchange, added ? 201 : 200, JSON, bytes(new JSONObject()
                        .put("status", added ? "201 - Created" : "200 - OK").toString()));
            }
            return true;
        }
        return false;
    }

    private static String soundCloudError(String message) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("error_message", message))).toString();
    }

    /** The client secret of a SoundCloud feature (type 13) of the config with this client id, or null. */
    private static String soundCloudSecret(StubServer server, String clientId) throws IOException, JSONException {
        JSONArray features = new JSONObject(server.readData("config.json")).getJSONArray("features");
        for (JSONObject feature : objects(features)) {
            JSONObject settings = feature.optJSONObject("settings");
            if (feature.optInt("feature_type") == 13 && settings != null && clientId.equals(settings.optString("client_id"))) {
                return settings.optString("client_secret");
            }
        }
        return null;
    }

    /** The track with this id in any soundcloud/*.json playlist, or null. */
    private static JSONObject soundCloudTrack(StubServer server, String id) throws IOException, JSONException {
        File[] files = new File(server.getDataDir(), "soundcloud").listFiles();
        for (File file : files != null ? files : new File[0]) {
            for (JSONObject track : objects(new JSONObject(server.readData("soundcloud/" + file.getName())).getJSONArray("tracks"))) {
                if (String.valueOf(track.optLong("id")).equals(id)) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Sign-in of the registration clients: POST email, password, service and the service's keys
     * (gigya: api_key, data_center of api type 12; triton: partner_name, site_id of api type 10),
     * checked against register/accounts.json; answers {"user_level": ...}.
     */
    static boolean login(StubServer server, HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, JSON, bytes(new JSONObject().put("error", "POST only").toString()));
            return true;
        }
        String service = query.getOrDefault("service", "");
        JSONObject api = apiSettings(server, "gigya".equals(service) ? 12 : "triton".equals(service) ? 10 : -1);
        String[] keys = "gigya".equals(service) ? new String[] { "api_key", "data_center" } : new String[] { "partner_name", "site_id" };
        boolean knownService = api != null;
        for (String key : keys) {
            knownService &= api != null && api.optString(key).equals(query.get(key));
        }
        if (!knownService) {
            StubServer.send(exchange, 400, JSON, bytes(new JSONObject().put("error", "unknown service").toString()));
            return true;
        }
        for (JSONObject account : objects(new JSONArray(server.readData("register/accounts.json")))) {
            if (account.getString("email").equalsIgnoreCase(query.getOrDefault("email", "").trim())
                    && account.getString("password").equals(query.get("password"))) {
                StubServer.send(exchange, 200, JSON, bytes(new JSONObject().put("user_level", account.optString("user_level")).toString()));
                return true;
            }
        }
        StubServer.send(exchange, 401, JSON, bytes(new JSONObject().put("error", "wrong email or password").toString()));
        return true;
    }

    /** The settings of the config's first api of this type, or null. */
    private static JSONObject apiSettings(StubServer server, int type) throws IOException, JSONException {
        for (JSONObject api : objects(new JSONObject(server.readData("config.json")).getJSONArray("apis"))) {
            if (api.optInt("type") == type) {
                return api.optJSONObject("settings");
            }
        }
        return null;
    }

    /** The data file dir/<name><ext> when name is a plain name and the file exists, else null. */
    private static File dataFile(StubServer server, String dir, String name, String ext) {
        if (!PLAIN_NAME.matcher(name).matches()) {
            return null;
        }
        File file = new File(server.getDataDir(), dir + "/" + name + ext);
        return file.isFile() ? file : null;
    }

    private static String last(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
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
        // A station's live ICY stream runs until the listener disconnects. This one stops after
        // `STREAM_MILLIS`, and its audio bytes are a repeating byte pattern rather than decodable
        // MPEG frames, even though the content type says `audio/mpeg`.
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
