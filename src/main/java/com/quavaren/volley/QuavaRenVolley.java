package com.quavaren.volley;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Static helpers that build Volley request queues sharing one disk cache, plus one process-wide
 * bitmap memory cache for ImageLoader.
 */
public class QuavaRenVolley
{	

	/**
	 * A static shared ImageCache that can be passed to the ImageLoader
	 */
	private static ImageLoader.ImageCache _imageCache;

	private static DiskBasedCache _diskCache;
	
	/**
	 * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
	 *
	 * @param context A {@link Context} to use for creating the cache dir.
	 * @param stack An {@link HttpStack} to use for the network, or null for default.
	 * @return A started {@link RequestQueue} instance.
	 */
	public static RequestQueue newRequestQueue(Context context, HttpStack stack)
	{
		if (stack == null)
		{
			stack = new HurlStack();
		}

		BasicNetwork network = new BasicNetwork(stack);
		// All queues built here share one disk cache, and only the context from the first call
		// picks its directory.
		Cache cache = getSharedDiskCache(context);

		RequestQueue queue = new RequestQueue(cache, network);
		queue.start();

		return queue;
	}

	/**
	 * Creates a default instance of the worker pool and calls {@link com.android.volley.RequestQueue#start()} on it.
	 *
	 * @param context A {@link android.content.Context} to use for creating the cache dir.
	 * @return A started {@link com.android.volley.RequestQueue} instance.
	 */
	public static RequestQueue newRequestQueue(Context context)
	{
		return newRequestQueue(context, null);
	}

	public static ImageLoader.ImageCache getSharedImageCache()
	{
		if (_imageCache == null)
		{
			// Use 1/4th of the max available VM memory (in bytes) for this memory cache.
			final int cacheSize = Math.round(Runtime.getRuntime().maxMemory() * 0.25f);

			// Example: a 256 MB heap limit gives a 67,108,864-byte cache.
			_imageCache = new LruBitmapCache(cacheSize);
		}

		return _imageCache;
	}
	
	public static Cache getSharedDiskCache(Context context)
	{
		if(_diskCache == null) {
			File cacheDir = getDiskCacheDir(context, "volley");
			// The cap is 10 * 1048576 = 10,485,760 bytes (10 MiB), stored in a "volley"
			// subdirectory.
			_diskCache = new DiskBasedCache(cacheDir, 10*1048576);
		}
		
		return _diskCache;
	}

	// Returns a subdirectory of the app cache directory. Uses external storage unless it is
	// not mounted and removable, in which case internal storage is used.
	public static File getDiskCacheDir(Context context, String uniqueName) 
	{
		// Check if media is mounted or storage is built-in, if so, use external cache dir
		// otherwise use internal cache dir
		final File cacheDir =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
						!isExternalStorageRemovable() ? context.getExternalCacheDir() :
							context.getCacheDir();

				return new File(cacheDir, uniqueName);
	}

	/**
	 * Check if external storage is built-in or removable.
	 *
	 * @return True if external storage is removable (like an SD card), false
	 *         otherwise.
	 */
	@TargetApi(9)
	public static boolean isExternalStorageRemovable() 
	{
		if (Build.VERSION.SDK_INT >= 9) 
		{
			return Environment.isExternalStorageRemovable();
		}
		// Before API 9, storage is treated as removable, so the external cache dir is used only
		// while it is mounted.
		return true;
	}
	
	/**
	 * scaleType must be non-null. Example: 200, 100, ordinal 3, "a.png" gives
	 * "#W200#H100#S3a.png", so each size and scale of one URL is cached apart.
	 */
	public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType)
	{
		return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
	}


}
