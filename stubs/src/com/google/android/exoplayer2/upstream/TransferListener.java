// Stand-in for ExoPlayer's TransferListener (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.upstream;

/** Told about a source's transfers. */
public interface TransferListener<S> {

    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
