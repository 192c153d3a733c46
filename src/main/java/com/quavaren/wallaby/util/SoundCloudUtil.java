/*
 * Holds the SoundCloud API base, which init reads from resources, and builds everything from it:
 * the sign-in page link, the code parsed out of what that page returns, and an authorised PUT that
 * favourites a track. getApiUrl throws IllegalStateException until init has run, so no builder can
 * produce a link with a null base.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.SoundCloudToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * SoundCloud sign-in and favourites. The API base comes from the soundcloud_api_url setting;
 * init must run once (the app's start does it) before any link or request is built.
 */
public class SoundCloudUtil {

    /**
     * Where the connect page sends the browser once the user has signed in; the web view that
     * shows the page stops there and hands back the link, which carries the code.
     */
    public static final String REDIRECT_URI = "quavaren://oauth/soundcloud";

    /**
     * Static and set only by init; it holds the string alone, not the context it came from.
     */
    private static String __apiUrl;

    public static void init(Context context) {
        __apiUrl = context.getApplicationContext().getString(R.string.soundcloud_api_url);
    }

    public static String getApiUrl() {
        if (__apiUrl == null) {
            throw new IllegalStateException("SoundCloudUtil.init(Context) has not been called");
        }
        return __apiUrl;
    }

    /**
     * The page where the user signs in and allows the app; it ends at REDIRECT_URI with a "code"
     * query parameter.
     */
    public static String getConnectUrl(String clientId) {
        // appendQueryParameter percent-encodes each value, so the ':' and '/' characters in the
        // redirect URI arrive escaped.
        return Uri.parse(getApiUrl() + "/connect").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", "*")
                .build().toString();
    }

    /**
     * The code in what the connect page handed back: a JSON object with "code", or the redirect
     * link (or its query) with a "code" parameter. Null when there is none, e.g. when the user
     * declined.
     */
    public static String getCodeFromConnectResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        String text = response.trim();
        // For a JSON body, a missing or JSON-null code gives null, and optString's fallback covers
        // the missing key.
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                return json.isNull("code") ? null : json.optString("code", null);
            } catch (JSONException e) {
                return null;
            }
        }
        // Text with neither '?' nor ':', such as "code=abc&state=1", is treated as a bare query:
        // "?code=abc&state=1" parses and gives "abc".
        if (text.indexOf('?') < 0 && text.indexOf(':') < 0) {
            text = "?" + text;
        }
        Uri uri = Uri.parse(text);
        // Opaque URIs such as "mailto:x" have no query, and getQueryParameter throws on them, so
        // they give null instead.
        String code = uri.isHierarchical() ? uri.getQueryParameter("code") : null;
        // An empty parameter ("code=") counts as no code.
        return TextUtils.isEmpty(code) ? null : code;
    }

    /**
     * Adds a track to the signed-in user's favourites: PUT [api]/me/favorites/[track id], signed
     * with the access token. A 401 answer means the token was refused.
     */
    public static class SoundCloudAddFavoriteRequest extends StringRequest {

        private final String _accessToken;

        public SoundCloudAddFavoriteRequest(SoundCloudToken token, long trackId, Response.Listener<String> listener,
                                            Response.ErrorListener errorListener) {
            super(Request.Method.PUT, getApiUrl() + "/me/favorites/" + trackId, listener, errorListener);
            // The token string is read once, at construction, and later changes to the token
            // object don't reach this request.
            _accessToken = token.getAccessToken();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // The parent's headers are copied into a new map, so adding Authorization does not
            // write into the map the parent returned.
            Map<String, String> headers = new HashMap<>(super.getHeaders());
            headers.put("Authorization", "OAuth " + _accessToken);
            return headers;
        }
    }
}
