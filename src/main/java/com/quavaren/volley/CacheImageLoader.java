/*
 * Makes ImageLoader fetch through ImageRequest subclasses that raise each decoded image's disk
 * cache lifetime to at least MIN_CACHE_MS from now. Results and failures still go back to
 * ImageLoader under the cache key.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

/**
 * An ImageLoader whose images stay in the disk cache for at least a day, even when the image
 * server sends no cache headers, so images already seen show again without a network.
 */
public class CacheImageLoader extends ImageLoader
{
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long MIN_CACHE_MS = 24 * 60 * 60 * 1000L;

	public CacheImageLoader(RequestQueue queue, ImageCache imageCache)
	{
		super(queue, imageCache);
	}

	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
			ImageView.ScaleType scaleType, final String cacheKey)
	{
		// Decoded as RGB_565, two bytes per pixel with no alpha channel. Both callbacks report
		// under cacheKey, so ImageLoader can serve every view waiting on that image.
		return new ImageRequest(requestUrl, new Response.Listener<Bitmap>()
		{
			@Override
			public void onResponse(Bitmap response)
			{
				onGetImageSuccess(cacheKey, response);
			}
		}, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				onGetImageError(cacheKey, error);
			}
		})
		{
			@Override
			protected Response<Bitmap> parseNetworkResponse(NetworkResponse response)
			{
				Response<Bitmap> parsed = super.parseNetworkResponse(response);
				Cache.Entry entry = parsed.cacheEntry;
				if (parsed.isSuccess() && entry != null)
				{
					// Runs on the network thread after a successful decode. Both expiries are only
					// raised, never lowered: an entry the server gave no lifetime stays fresh
					// until now + 86,400,000, while a server lifetime of a week stays a week.
					// softTtl decides when a refresh is due and ttl when the copy may no longer be
					// used.
					long minExpiry = System.currentTimeMillis() + MIN_CACHE_MS;
					entry.softTtl = Math.max(entry.softTtl, minExpiry);
					entry.ttl = Math.max(entry.ttl, minExpiry);
				}
				return parsed;
			}
		};
	}
}
