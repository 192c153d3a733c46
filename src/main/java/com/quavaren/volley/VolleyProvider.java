/*
 * Gives fragments access to one shared request queue and image loader, for example the tile images
 * in AudioFeedScrollerFragment.
 */
package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Gives the shared request queue and image loader, usually from the Application or activity.
 */
public interface VolleyProvider
{
	RequestQueue getRequestQueue();

	ImageLoader getImageLoader();
}
