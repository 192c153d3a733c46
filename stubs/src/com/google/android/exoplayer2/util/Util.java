// Stand-in for ExoPlayer's Util (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {

    private Util() {
    }

    /**
     * Guesses the content type from a file name or path by its extension: .m3u8 is HLS, .mpd is
     * DASH, .ism/.isml (or a path ending in them plus /manifest) is SmoothStreaming, anything
     * else (including .m3u and .pls playlists) is C.TYPE_OTHER.
     */
    public static int inferContentType(String fileName) {
        if (fileName == null) {
            return C.TYPE_OTHER;
        }
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".ism") || name.endsWith(".isml")
                || name.endsWith(".ism/manifest") || name.endsWith(".isml/manifest")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
