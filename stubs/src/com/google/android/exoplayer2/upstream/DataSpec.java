// Stand-in for ExoPlayer's DataSpec (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

/** Describes the region of a resource to open. */
public final class DataSpec {

    /** The server may send the data gzip-compressed. */
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    public final byte[] postBody;
    public final long absoluteStreamPosition;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0);
    }

    public DataSpec(Uri uri, int flags) {
        this(uri, null, 0, 0, C.LENGTH_UNSET, null, flags);
    }

    public DataSpec(Uri uri, byte[] postBody, long absoluteStreamPosition, long position, long length,
            String key, int flags) {
        if (absoluteStreamPosition < 0 || position < 0 || (length <= 0 && length != C.LENGTH_UNSET)) {
            throw new IllegalArgumentException("Bad position or length");
        }
        this.uri = uri;
        this.postBody = postBody;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + ", " + key + ", " + flags + "]";
    }
}
