/*
 * Fixes the timeout, retry count and backoff of a DefaultRetryPolicy.
 */
package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * The retry policy for feed requests: a 15 second timeout, retried once with the timeout
 * doubled, since feeds are often slow to answer.
 */
public class QuavaRenRetryPolicy extends DefaultRetryPolicy
{
	public static final int TIMEOUT_MS = 15000;
	public static final int MAX_RETRIES = 1;
	/**
	 * DefaultRetryPolicy adds timeout × multiplier on each retry, so a multiplier of 1 gives
	 * 15,000 ms and then 30,000 ms.
	 */
	public static final float BACKOFF_MULT = 1f;

	public QuavaRenRetryPolicy()
	{
		super(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
	}
}
