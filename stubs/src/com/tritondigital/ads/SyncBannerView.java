// Stand-in for the Triton Digital ads SDK (not served by any registry): only the members this app calls.
package com.tritondigital.ads;

import android.content.Context;
import android.util.AttributeSet;

/** A banner shown in step with the stream's cue points; the stand-in behaves as BannerView. */
public class SyncBannerView extends BannerView {

    public SyncBannerView(Context context) {
        super(context);
    }

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
