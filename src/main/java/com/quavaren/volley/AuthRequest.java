/*
 * Adds an HTTP basic Authorization header to a Volley request when credentials are given. With
 * none, the request sends only its superclass's headers. Subclasses still supply parsing and
 * delivery.
 */
package com.quavaren.volley;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends HTTP basic authentication when it is given an {@link AuthInfo}.
 */
public abstract class AuthRequest<T> extends Request<T>
{
	/**
	 * The user name and password of HTTP basic authentication.
	 */
	public static class AuthInfo
	{
		public final String username;
		public final String password;

		public AuthInfo(String username, String password)
		{
			this.username = username;
			this.password = password;
		}

		/**
		 * The value of the Authorization header, e.g. "Basic dXNlcjpwYXNz" for user:pass.
		 */
		public String getAuthorizationHeader()
		{
			// A null password is sent as empty, so new AuthInfo("user", null) encodes "user:".
			String credentials = username + ":" + (password == null ? "" : password);
			// NO_WRAP keeps the encoded value on one line; the default Base64 flags insert line
			// breaks that would break the header.
			return "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
		}
	}

	private final AuthInfo _authInfo;

	/**
	 * @param authInfo the credentials to send, or null for none
	 */
	public AuthRequest(AuthInfo authInfo, int method, String url, Response.ErrorListener errorListener)
	{
		super(method, url, errorListener);
		_authInfo = authInfo;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = super.getHeaders();
		if (_authInfo == null)
		{
			return headers;
		}
		// Copied into a new map so the header can be added without changing the map the superclass
		// returned, which may not accept changes.
		Map<String, String> result = new HashMap<String, String>(headers);
		result.put("Authorization", _authInfo.getAuthorizationHeader());
		return result;
	}
}
