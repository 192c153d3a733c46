// Stand-in for ExoPlayer's DataSourceException (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** An IOException carrying a reason code. */
public class DataSourceException extends IOException {

    /** The requested position is past the end of the resource. */
    public static final int POSITION_OUT_OF_RANGE = 0;

    public final int reason;

    public DataSourceException(int reason) {
        super("Data source error, reason " + reason);
        this.reason = reason;
    }
}
