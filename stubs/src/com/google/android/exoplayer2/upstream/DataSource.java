// Stand-in for ExoPlayer's DataSource (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** A source of bytes opened for one DataSpec at a time. */
public interface DataSource {

    /** Makes new sources. */
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the source; returns the number of bytes that can be read, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** The uri being read, or null when not open. */
    Uri getUri();

    void close() throws IOException;
}
