/*
 * Sends an optional JSON body and parses the reply as one JSON object, which the subclass turns
 * into T. Decoding and conversion errors both reach the error listener as ParseError, and
 * successful results carry the response's cache headers.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A request whose answer is a JSON object, turned into T by {@link #createFromJsonObject}.
 * A JSON body, when given, is sent with the request.
 */
public abstract class JsonObjectRequest<T> extends JsonRequest<T>
{
	public JsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<T> listener,
			Response.ErrorListener errorListener)
	{
		// A null JSONObject means the request has no body.
		super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response)
	{
		try
		{
			// Decoded with the charset named in the Content-Type header, falling back to
			// PROTOCOL_CHARSET. A reply that is a JSON array or not JSON throws JSONException
			// below.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			T result = createFromJsonObject(new JSONObject(json));
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (UnsupportedEncodingException e)
		{
			return Response.error(new ParseError(e));
		}
		catch (JSONException e)
		{
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * Runs on Volley's network thread.
	 */
	protected abstract T createFromJsonObject(JSONObject jsonObject) throws JSONException;
}
