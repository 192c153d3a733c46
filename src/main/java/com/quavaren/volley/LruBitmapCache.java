/*
 * A memory cache that ImageLoader reads and fills by key, evicting the least recently used bitmaps
 * once the byte total passes the limit.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * A memory cache of bitmaps for ImageLoader, bounded by the total byte count of the bitmaps.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{
	public LruBitmapCache(int maxBytes)
	{
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value)
	{
		// Counts the bytes held by the pixels, so maxBytes is in bytes: a 100×100 ARGB_8888 bitmap
		// has 400-byte rows and counts as 40,000.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url)
	{
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap)
	{
		put(url, bitmap);
	}
}
