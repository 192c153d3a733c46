package com.quavaren.media.exo;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A {@link HttpDataSource} that wraps a delegate {@link HttpDataSource} to add support for .pls
 * and .m3u playlists.
 */
public class PlaylistHttpDataSource implements HttpDataSource {

    /**
     * A plain suffix check on the whole string, so a query or fragment after the extension
     * prevents a match.
     */
    public static boolean inferIsPlaylist(String uri) {
        return uri != null && (uri.endsWith(".pls") || uri.endsWith(".m3u"));
    }

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final CacheControl _cacheControl;
    private final RequestProperties _defaultRequestProperties;
    private final RequestProperties _requestProperties;
    private final HttpDataSource _wrappedDataSource;
    private final List<String> _playlistItems;

    private DataSpec _dataSpec;
    /**
     * -1 until the first open loads the playlist. After that it indexes _playlistItems and only
     * increases, so the playlist is fetched once per instance and later opens start at the last
     * item that opened.
     */
    private int _currentItem = -1;

    /**
     * @param okHttpClient      An {@link OkHttpClient} for loading the playlist.
     * @param userAgent         The User-Agent value to use when loading the playlist.
     * @param cacheControl      An optional Cache-Control header.
     * @param wrappedDataSource The {@link HttpDataSource} for loading actual items.
     * @param requestProperties The default request properties to be sent to the server as HTTP
     *                          headers.
     */
    public PlaylistHttpDataSource(
            OkHttpClient okHttpClient,
            String userAgent,
            CacheControl cacheControl,
            HttpDataSource wrappedDataSource,
            RequestProperties requestProperties) {
        _okHttpClient = Assertions.checkNotNull(okHttpClient);
        _userAgent = Assertions.checkNotNull(userAgent);
        _cacheControl = cacheControl;
        _defaultRequestProperties = requestProperties;
        _requestProperties = new RequestProperties();
        _wrappedDataSource = Assertions.checkNotNull(wrappedDataSource);
        _playlistItems = new ArrayList<>();
    }

    @Override
    public Uri getUri() {
        return _wrappedDataSource.getUri();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        _requestProperties.set(name, value);
        // Forwarded at once, and also stored so it is sent on the playlist request.
        _wrappedDataSource.setRequestProperty(name, value);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        _dataSpec = dataSpec;

        if (_currentItem == -1) {
            // An HLS URI is queued as the only item. Otherwise the URI is loaded to see
            // whether it is a playlist; if not, it is queued as the only item.

            if (dataSpec.uri.getLastPathSegment() != null &&
                    (Util.inferContentType(dataSpec.uri.getLastPathSegment()) == C.TYPE_HLS)){
                _playlistItems.add(dataSpec.uri.toString());
                _currentItem = 0;
            } else {
                Request request = makeRequest(dataSpec);
                Response response;
                ResponseBody body;
                Reader reader;
                try {
                    response = _okHttpClient.newCall(request).execute();
                    body = response.body();
                    if (body == null) {
                        throw new IOException("Empty response body.");
                    }
                    reader = body.charStream();
                } catch (IOException e) {
                    throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec,
                            HttpDataSourceException.TYPE_OPEN);
                }

                // Check for a valid response code.
                int responseCode = response.code();
                // _currentItem stays -1 here, so a later open fetches the playlist again.
                if (!response.isSuccessful()) {
                    Map<String, List<String>> headers = response.headers().toMultimap();
                    body.close();
                    throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
                }

                switch (inferType(dataSpec, body.contentType())) {
                    case 2:
                        try {
                            // If no line yields an item, the list stays empty and open ends with
                            // "Unable to connect to any item".
                            parseM3u(reader);
                            body.close();
                            _currentItem = 0;
                        } catch (IOException e) {
                            body.close();
                            throw new HttpDataSourceException("Error while parsing m3u playlist: " + dataSpec.uri.toString(), e, dataSpec,
                                    HttpDataSourceException.TYPE_OPEN);
                        }
                        break;
                    case 1:
                        try {
                            parsePls(reader);
                            body.close();
                            _currentItem = 0;
                        } catch (IOException e) {
                            body.close();
                            throw new HttpDataSourceException("Error while parsing pls playlist: " + dataSpec.uri.toString(), e, dataSpec,
                                    HttpDataSourceException.TYPE_OPEN);
                        }
                        break;
                    default:
                        // The playlist response is closed, and the same URI is handed to the
                        // wrapped source, which requests it again.
                        body.close();
                        Log.d(TAG, "Unknown playlist format at " + dataSpec.uri.toString() + ", will try to open as stream.");
                        // try to treat as stream
                        _playlistItems.add(dataSpec.uri.toString());
                        _currentItem = 0;
                        break;
                }
            }
        }

        // Items are tried in order, and a failing item is logged and skipped. Once every item has
        // failed, _currentItem equals the size, so later opens throw at once without fetching
        // again.
        while (_currentItem < _playlistItems.size()) {
            try {
                return _wrappedDataSource.open(makeDataSpec());
            } catch (HttpDataSourceException exception) {
                Log.i(TAG, "Exception opening playlist item " + _currentItem + ": " + _playlistItems.get(_currentItem), exception);
                _currentItem++;
            }
        }

        throw new HttpDataSourceException("Unable to connect to any item in " + dataSpec.uri.toString(), dataSpec,
                HttpDataSourceException.TYPE_OPEN);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        return _wrappedDataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws HttpDataSourceException {
        // Does not reset _currentItem, so the next open reuses the loaded playlist.
        _wrappedDataSource.close();
    }

    /**
     * Creates an OkHttp {@link Request} for a given {@link DataSpec}.
     *
     * @param dataSpec The request's data specification.
     * @return The request.
     */
    private Request makeRequest(DataSpec dataSpec) {
        HttpUrl requestUrl = HttpUrl.parse(dataSpec.uri.toString());
        Request.Builder builder = new Request.Builder().url(requestUrl);

        builder.addHeader("User-Agent", _userAgent);

        // Set Cache-Control header.
        if (_cacheControl != null) {
            builder.cacheControl(_cacheControl);
        }

        if (_defaultRequestProperties != null) {
            for (Map.Entry<String, String> property : _defaultRequestProperties.getSnapshot().entrySet()) {
                builder.header(property.getKey(), property.getValue());
                // Each property is also pushed to the wrapped source, so item requests carry the
                // same headers. Instance properties come after the defaults and override them by
                // name.
                _wrappedDataSource.setRequestProperty(property.getKey(), property.getValue());
            }
        }

        for (Map.Entry<String, String> property : _requestProperties.getSnapshot().entrySet()) {
            builder.header(property.getKey(), property.getValue());
            _wrappedDataSource.setRequestProperty(property.getKey(), property.getValue());
        }

        return builder.build();
    }

    /**
     * Creates a {@link DataSpec} for the current playlist item.
     */
    private DataSpec makeDataSpec() {
        // Returns null only before the playlist is loaded. open calls this only after _currentItem
        // is set.
        if (_currentItem == -1) {
            return null;
        }

        // Only the URI changes. Position, length, flags and the other fields come from the
        // caller's spec.
        return new DataSpec(
                Uri.parse(_playlistItems.get(_currentItem)),
                _dataSpec.postBody,
                _dataSpec.absoluteStreamPosition,
                _dataSpec.position,
                _dataSpec.length,
                _dataSpec.key,
                _dataSpec.flags);
    }

    /**
     * Parses pls file into {@link #_playlistItems}.
     *
     * @param reader A reader with the pls file's content.
     * @throws IOException If there is a problem reading.
     */
    private void parsePls(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        Matcher matcher;

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            matcher = PATTERN_PLS.matcher(line);
            // Matches whole lines such as "File1=<uri>", ignoring case. Items are kept in file
            // order, not by their number, and Title or Length lines are ignored.
            if (matcher.matches()) {
                _playlistItems.add(matcher.group(1));
            }
        }
    }

    /**
     * Parses m3u file into {@link #_playlistItems}.
     *
     * @param reader A reader with the m3u file's content.
     * @throws IOException If there is a problem reading.
     */
    private void parseM3u(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);

        String line;
        HttpUrl playlistUrl = HttpUrl.parse(_dataSpec.uri.toString());

        while ((line = bufferedReader.readLine()) != null) {
            // Blank lines and lines starting with "#", including #EXT directives, are skipped.
            // Other lines are resolved against the playlist's URL, so relative paths work; a line
            // that does not resolve as an http URL is taken as written.
            if (line.length() > 0 && !line.startsWith("#")) {
                HttpUrl item = playlistUrl.resolve(line);
                _playlistItems.add(item != null ? item.toString() : line);
            }
        }
    }

    /**
     * Infer the playlist type based on the MIME type and file extension on the URI.
     *
     * @param dataSpec The {@link DataSpec} for obtaining the playlist file content.
     * @param mimeType The MIME type of the playlist file.
     * @return 1 for a pls playlist, 2 for an m3u playlist, 3 if the type is unknown.
     */
    private static int inferType(DataSpec dataSpec, MediaType mimeType) {
        if (mimeType != null) {
            // Parameters such as charset are left out of the comparison. A matching Content-Type
            // wins over the extension, so a .m3u served as audio/x-scpls is parsed as pls.
            String mimeString = mimeType.type() + "/" + mimeType.subtype();

            for (String pls : MIME_TYPE_PLS) {
                if (pls.equals(mimeString)) {
                    return 1;
                }
            }

            for (String m3u : MIME_TYPE_M3U) {
                if (m3u.equals(mimeString)) {
                    return 2;
                }
            }
        }

        // The extension fallback is case-sensitive: ".PLS" returns 3.
        String lastPathSegment = dataSpec.uri.getLastPathSegment();
        if (lastPathSegment == null) {
            return 3;
        } else if (lastPathSegment.endsWith(".pls")) {
            return 1;
        } else if (lastPathSegment.endsWith(".m3u")) {
            return 2;
        }

        return 3;
    }

    private static final String TAG = "PlaylistHttpDataSource";

    /**
     * Regular expression for entries in pls playlists.
     *
     * <p>Grouping:
     * <li>1. The File URI.
     */
    private static final Pattern PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * MIME types for .pls files.
     */
    private static final String[] MIME_TYPE_PLS = {
            "audio/x-scpls"
    };

    /**
     * MIME types for .m3u files.
     */
    private static final String[] MIME_TYPE_M3U = {
            "audio/x-mpegurl",
            "audio/mpegurl",
            "application/x-mpegurl",
            "application/mpegurl",
    };

}
