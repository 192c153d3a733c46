/*
 * Holds a SoundCloud OAuth token and builds a normalised JSON copy of it for storage. A relative
 * "expires_in" becomes an absolute "expires_at", so a stored token keeps its real expiry when it
 * is read back later. SoundCloudTokenRequest posts form parameters to the token endpoint and turns
 * the answer into a new token through the same JSON constructor. It carries the previous refresh
 * token forward when a refresh answer omits one. isValid and isExpired compare the stored expiry
 * with the clock at the moment they are called.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.wallaby.util.SoundCloudUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's SoundCloud sign-in: an access token, its expiry and the refresh token that renews it.
 * getJsonObject gives the form that is stored and read back by the JSON constructor.
 */
public class SoundCloudToken {

    /**
     * A token this close to its expiry already counts as expired, so it is not sent just as it
     * runs out.
     */
    private static final long EXPIRY_MARGIN = 60000L;

    /**
     * The storage form built in the constructor; getJsonObject hands out this same instance, so a
     * caller's changes to it alter what would be stored.
     */
    private final JSONObject _json;
    private final String _accessToken;
    private final String _refreshToken;
    /**
     * Milliseconds since the epoch; 0 for a token that does not expire.
     */
    private final long _expiresAt;

    /**
     * Reads either a token answer of the API ("access_token", "refresh_token", "expires_in" in
     * seconds) or a stored token, which carries "expires_at" in milliseconds instead.
     */
    public SoundCloudToken(JSONObject json) throws JSONException {
        _accessToken = json.getString("access_token");
        _refreshToken = FeedItem.optString(json, "refresh_token");
        // "expires_at" is checked first so a stored token keeps its original expiry instead of
        // being pushed forward on every load.
        if (json.has("expires_at")) {
            _expiresAt = json.getLong("expires_at");
        } else if (json.has("expires_in") && !json.isNull("expires_in")) {
            // Seconds become milliseconds from now: an "expires_in" of 3600 read at time T gives T
            // + 3,600,000.
            _expiresAt = System.currentTimeMillis() + json.getLong("expires_in") * 1000L;
        } else {
            // Zero is the marker that makes isExpired always false.
            _expiresAt = 0;
        }

        // Always writes "expires_at" and never "expires_in", so reading this JSON back takes the
        // first branch above and the expiry stays fixed.
        _json = new JSONObject().put("access_token", _accessToken).put("expires_at", _expiresAt);
        // A null refresh token leaves the key out of the stored JSON.
        if (_refreshToken != null) {
            _json.put("refresh_token", _refreshToken);
        }
    }

    public String getAccessToken() {
        return _accessToken;
    }

    public String getRefreshToken() {
        return _refreshToken;
    }

    /**
     * True when the token can be used now or renewed: it has an access token, and it has not
     * expired or can be refreshed.
     */
    public boolean isValid() {
        // An expired token that has a refresh token still counts as valid, because the refresh
        // constructor of SoundCloudTokenRequest can renew it.
        return !TextUtils.isEmpty(_accessToken) && (!isExpired() || !TextUtils.isEmpty(_refreshToken));
    }

    public boolean isExpired() {
        // With the 60000 ms margin, a token expiring at 10:00:00 counts as expired from 09:59:00.
        return _expiresAt > 0 && System.currentTimeMillis() >= _expiresAt - EXPIRY_MARGIN;
    }

    public JSONObject getJsonObject() {
        return _json;
    }

    /**
     * Asks the API's token endpoint (POST [api]/oauth2/token, form encoded) for a token, either in
     * exchange for the code of the connect page or by refreshing an earlier token.
     */
    public static class SoundCloudTokenRequest extends Request<SoundCloudToken> {

        private final Response.Listener<SoundCloudToken> _listener;
        private final Map<String, String> _params = new HashMap<>();
        private final String _previousRefreshToken;

        /**
         * Exchanges the code given by the connect page.
         */
        public SoundCloudTokenRequest(String clientId, String clientSecret, String code,
                                      Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            super(Method.POST, SoundCloudUtil.getApiUrl() + "/oauth2/token", errorListener);
            _listener = listener;
            // Null means parseNetworkResponse adds no refresh token of its own to the answer.
            _previousRefreshToken = null;
            _params.put("client_id", clientId);
            _params.put("client_secret", clientSecret);
            _params.put("grant_type", "authorization_code");
            _params.put("redirect_uri", SoundCloudUtil.REDIRECT_URI);
            _params.put("code", code);
        }

        /**
         * Renews an expired token with its refresh token.
         */
        public SoundCloudTokenRequest(String clientId, String clientSecret, SoundCloudToken token,
                                      Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            super(Method.POST, SoundCloudUtil.getApiUrl() + "/oauth2/token", errorListener);
            _listener = listener;
            // Remembered so parseNetworkResponse can put it back if the refresh answer has none.
            _previousRefreshToken = token.getRefreshToken();
            _params.put("client_id", clientId);
            _params.put("client_secret", clientSecret);
            _params.put("grant_type", "refresh_token");
            // A missing refresh token is sent as an empty value rather than leaving the parameter
            // out.
            _params.put("refresh_token", token.getRefreshToken() != null ? token.getRefreshToken() : "");
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Volley form-encodes this map into the POST body.
            return _params;
        }

        /**
         * A refresh answer without a new refresh token keeps the one it was made with.
         */
        @Override
        protected Response<SoundCloudToken> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset named in the response's Content-Type header, falling
                // back to UTF-8.
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                JSONObject json = new JSONObject(body);
                if (!json.has("refresh_token") && _previousRefreshToken != null) {
                    json.put("refresh_token", _previousRefreshToken);
                }
                // The null cache entry means Volley does not cache the token answer.
                return Response.success(new SoundCloudToken(json), null);
            } catch (UnsupportedEncodingException | JSONException e) {
                // An unreadable body or JSON, including one without "access_token", reaches the
                // error listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(SoundCloudToken response) {
            _listener.onResponse(response);
        }
    }
}
