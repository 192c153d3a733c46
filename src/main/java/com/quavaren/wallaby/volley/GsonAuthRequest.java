/*
 * Sends an authenticated request with an optional JSON body and turns the answer into T, using a
 * Gson instance built once for each request. The constructor assembles that Gson from the naming
 * strategy and the deserializers. parseNetworkResponse then decodes the answer bytes, and
 * deliverResponse hands the result to the listener, which may be null.
 */
package com.quavaren.wallaby.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.quavaren.volley.AuthRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * A request whose JSON answer Gson turns into T. Fields are named by {@link BenNamingStrategy}
 * (so a field _features reads "features"), and each given deserializer builds the type it
 * names. The answer is cached as its HTTP headers allow.
 */
public class GsonAuthRequest<T> extends AuthRequest<T> {

    private static final String CHARSET = "UTF-8";

    private final Class<T> _class;
    private final Gson _gson;
    private final String _body;
    private final Response.Listener<T> _listener;

    /**
     * @param deserializers the custom deserializers, or null for none
     * @param body the JSON body to send, or null for none
     */
    @SuppressWarnings("rawtypes")
    public GsonAuthRequest(Class<T> clazz, List<GsonCustomDeserializer> deserializers, AuthInfo authInfo,
            int method, String url, String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(authInfo, method, url, errorListener);
        _class = clazz;
        _body = body;
        _listener = listener;

        GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(new BenNamingStrategy());
        // A null list means no custom deserializers, but the naming strategy still applies.
        if (deserializers != null) {
            for (GsonCustomDeserializer deserializer : deserializers) {
                builder.registerTypeAdapter(deserializer.getType(), deserializer);
            }
        }
        _gson = builder.create();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to UTF-8; an unknown
            // charset name throws UnsupportedEncodingException, which ends as a ParseError.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, CHARSET));
            T result = _gson.fromJson(json, _class);
            // Gson yields null for an empty or blank body, so an empty answer is reported as a
            // parse error instead of being delivered as null.
            if (result == null) {
                return Response.error(new ParseError(new JsonParseException("Empty answer")));
            }
            // The cache entry is built from the response headers, such as Cache-Control and
            // Expires.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (_listener != null) {
            _listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // Encoded in UTF-8 to match the content type above; a null body means nothing is sent.
        return _body == null ? null : _body.getBytes(Charset.forName(CHARSET));
    }
}
