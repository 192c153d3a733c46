/*
 * Extends Volley's NetworkImageView so that an optional listener hears about each bitmap set on
 * the view. The listener runs after the superclass has applied the bitmap, and it receives the
 * view and the bitmap as passed.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class NotifyNetworkImageView extends NetworkImageView
{
	public interface NotifyNetworkImageViewListener
	{
		void onBitmapLoaded(NotifyNetworkImageView v, Bitmap bitmap);
	}
	
	/**
	 * Null until set; while it is null, setImageBitmap only updates the view.
	 */
	private NotifyNetworkImageViewListener _listener;
	
	/**
	 * Set a listener to be notified whenever a bitmap is set on this view
	 */
	public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener)
	{
		_listener = listener;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		// The superclass call comes first, so the listener sees the view already showing the
		// bitmap.
		super.setImageBitmap(bm);
		
		if(_listener != null)
		{
			_listener.onBitmapLoaded(this, bm);
		}
	}

	public NotifyNetworkImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

}
