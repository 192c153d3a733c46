/*
 * A Volley NetworkImageView that reports each bitmap set on it to one optional listener after the
 * superclass has applied it, so callers can react when a network image arrives.
 */
package com.quavaren.wallaby.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class NotifyNetworkImageView extends NetworkImageView {

    private NotifyNetworkImageViewListener _listener;

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener) {
        _listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (_listener != null) {
            _listener.onBitmapLoaded(this, bm);
        }
    }

    public NotifyNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface NotifyNetworkImageViewListener {
        public void onBitmapLoaded(NotifyNetworkImageView view, Bitmap bm);
    }
}
