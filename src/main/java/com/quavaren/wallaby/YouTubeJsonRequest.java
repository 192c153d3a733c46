/*
 * Fetches one page of a JSON video list through Volley and turns it into FeedItem objects. The
 * constructor builds the page URL with pageUrl, parseNetworkResponse decodes the body and hands it
 * to parse, which reads each field through getString, and deliverResponse passes the finished list
 * to the listener. setRequestQueue keeps the queue so that parseNetworkError can read the cached
 * body under this request's cache key and send it through the same parseNetworkResponse path when
 * the network cannot be reached.
 */
package com.quavaren.wallaby;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.FeedItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one page of a video list in JSON:
 * {"items":[{"id":"..","title":"..","description":"..","published":"2016-05-01T10:00:00Z",
 * "thumbnail":"http://..","url":"http://.."}]}. Each item becomes a FeedItem whose link and media
 * link are the video's url, or its id when there is no url. Pages count from 1 and are asked for
 * with a "page" query parameter. Like XmlRequest, a connection failure or timeout hands over the
 * cached page in a VolleyErrorWithCachedResponse.
 */
public class YouTubeJsonRequest extends Request<List<FeedItem>> {

    /**
     * ISO 8601 with a zone: "Z" or "+01:00".
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private final Response.Listener<List<FeedItem>> _listener;
    /**
     * Null until the request is added to a queue; while null, parseNetworkError returns every
     * error unchanged.
     */
    private RequestQueue _requestQueue;

    public YouTubeJsonRequest(String url, int page, Response.Listener<List<FeedItem>> listener,
                              Response.ErrorListener errorListener) {
        super(Method.GET, pageUrl(url, page), errorListener);
        _listener = listener;
    }

    static String pageUrl(String url, int page) {
        if (page <= 0) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "page=" + page;
    }

    @Override
    protected Response<List<FeedItem>> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when the
            // header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The cache headers let Volley store this body, which is the entry parseNetworkError
            // later reads back.
            return Response.success(parse(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (RuntimeException e) {
            // Gson's parse, cast and state exceptions all mean a body of the wrong shape.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * The root must be a JSON object, "items" an array and every element an object; anything else
     * throws, and parseNetworkResponse turns that into a ParseError.
     */
    static List<FeedItem> parse(String json) {
        JsonObject root = new JsonParser().parse(json).getAsJsonObject();
        JsonArray items = root.getAsJsonArray("items");
        List<FeedItem> result = new ArrayList<>(items != null ? items.size() : 0);
        // A body with no "items" key is an empty page rather than an error.
        if (items == null) {
            return result;
        }
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String id = getString(item, "id");
            String url = getString(item, "url");
            // An item with only {"id":"abc"} gets "abc" as both its link and its media link.
            String link = url != null ? url : id;
            String description = getString(item, "description");
            // The description fills both subtitle and content, the author is always null, and the
            // link doubles as the media link.
            result.add(new FeedItem(id, getString(item, "title"), link, DATE_FORMAT,
                    getString(item, "published"), null, description, description,
                    getString(item, "thumbnail"), link));
        }
        return result;
    }

    private static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // A missing key or a JSON null gives null; numbers and booleans come back as their text.
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Only connection failures and timeouts fall back to the cache; other errors pass through
        // untouched.
        if ((volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) && _requestQueue != null) {
            Cache.Entry entry = _requestQueue.getCache().get(getCacheKey());
            if (entry != null && entry.data != null) {
                Response<List<FeedItem>> cached = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
                // A cached body that no longer parses gives a null result, so the original error
                // is returned instead.
                if (cached.result != null) {
                    return new VolleyErrorWithCachedResponse(volleyError, cached.result);
                }
            }
        }
        return volleyError;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        // Still handed to the superclass so Volley's own bookkeeping for the queue keeps working.
        return super.setRequestQueue(requestQueue);
    }

    @Override
    protected void deliverResponse(List<FeedItem> response) {
        _listener.onResponse(response);
    }
}
