/*
 * Lets an error path hand back a result already read from the cache, together with the network
 * error that caused it.
 */
package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A network error that carries the result parsed from the cached copy of the response, so the
 * caller can still show it. The original error is the cause.
 */
public class VolleyErrorWithCachedResponse extends VolleyError
{
	/**
	 * The result parsed from the cache, of the type the request delivers.
	 */
	public final Object response;

	public VolleyErrorWithCachedResponse(VolleyError cause, Object data)
	{
		super(cause);
		// Held as Object, so the reader casts it back to the request's result type.
		response = data;
	}
}
