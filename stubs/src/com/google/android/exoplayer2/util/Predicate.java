// Stand-in for ExoPlayer's Predicate (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.util;

public interface Predicate<T> {

    boolean evaluate(T input);
}
