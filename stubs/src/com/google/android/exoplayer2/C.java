// Stand-in for ExoPlayer's C constants (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2;

public final class C {

    /** A length or position that is not known. */
    public static final int LENGTH_UNSET = -1;

    /** Returned by reads once the end of the opened range is reached. */
    public static final int RESULT_END_OF_INPUT = -1;

    /** Content types returned by Util.inferContentType. */
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
