// Stand-in for ExoPlayer's player (not served by any registry). A plain player written for this app:
// it opens a DataSource on a background thread and reads it through at a steady byte rate,
// decoding and rendering nothing, so that the source's side effects (ICY metadata) really happen
// and a playback clock with position, duration, pause, seek and end can be reported.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Plays a uri by reading it through. Bytes map onto time at a fixed rate (128 kbit/s by default):
 * the position is a wall clock that runs while playing, never ahead of the bytes read; reading
 * stays at most {@link #READ_AHEAD_MS} ahead of the position. The duration is the source length
 * in time, when the length is known. Events reach the listener on the given handler's thread.
 */
public final class SimpleExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    /** Returned by getDuration when the length is not known (live streams). */
    public static final long DURATION_UNKNOWN = -1;

    public static final int DEFAULT_BYTES_PER_SECOND = 16000;
    public static final long READ_AHEAD_MS = 2000;

    public interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(IOException error);
    }

    private final DataSource.Factory _factory;
    private final Handler _handler;
    private final EventListener _listener;
    private final int _bytesPerSecond;
    private final Object _lock = new Object();

    // All below guarded by _lock.
    private Uri _uri;
    private int _generation;
    private Thread _thread;
    private boolean _playWhenReady;
    private int _state = STATE_IDLE;
    private long _clockBaseMs;
    private long _clockStartNanos = -1;
    private long _bytesRead;
    private long _length = C.LENGTH_UNSET;
    private boolean _endOfInput;

    public SimpleExoPlayer(DataSource.Factory factory, Handler handler, EventListener listener) {
        this(factory, handler, listener, DEFAULT_BYTES_PER_SECOND);
    }

    public SimpleExoPlayer(DataSource.Factory factory, Handler handler, EventListener listener, int bytesPerSecond) {
        _factory = factory;
        _handler = handler;
        _listener = listener;
        _bytesPerSecond = bytesPerSecond;
    }

    /** Opens uri from positionMs; plays once data arrives if play-when-ready is set. */
    public void prepare(Uri uri, long positionMs) {
        synchronized (_lock) {
            _uri = uri;
            start(Math.max(0, positionMs));
        }
    }

    public void seekTo(long positionMs) {
        synchronized (_lock) {
            if (_uri != null) {
                long duration = durationLocked();
                if (duration != DURATION_UNKNOWN) {
                    positionMs = Math.min(positionMs, duration);
                }
                start(Math.max(0, positionMs));
            }
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (_lock) {
            if (playWhenReady == _playWhenReady) {
                return;
            }
            _playWhenReady = playWhenReady;
            if (playWhenReady) {
                if (_state == STATE_READY) {
                    startClock();
                }
            } else {
                stopClock();
            }
            _lock.notifyAll();
        }
    }

    public boolean getPlayWhenReady() {
        synchronized (_lock) {
            return _playWhenReady;
        }
    }

    public int getPlaybackState() {
        synchronized (_lock) {
            return _state;
        }
    }

    public long getCurrentPosition() {
        synchronized (_lock) {
            return positionLocked();
        }
    }

    public long getDuration() {
        synchronized (_lock) {
            return durationLocked();
        }
    }

    /** Closes the source; the player can be prepared again. */
    public void stop() {
        synchronized (_lock) {
            _generation++;
            interruptThread();
            _uri = null;
            _state = STATE_IDLE;
            stopClock();
            _clockBaseMs = 0;
            _lock.notifyAll();
        }
    }

    public void release() {
        stop();
    }

    private void start(long positionMs) {
        final int generation = ++_generation;
        interruptThread();
        final long startByte = positionMs * _bytesPerSecond / 1000;
        final Uri uri = _uri;
        _clockBaseMs = positionMs;
        _clockStartNanos = -1;
        _bytesRead = startByte;
        _endOfInput = false;
        _state = STATE_BUFFERING;
        _lock.notifyAll();
        post(generation, STATE_BUFFERING, null);

        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readThrough(generation, uri, startByte);
            }
        }, "SimpleExoPlayer");
        _thread.start();
    }

    private void interruptThread() {
        if (_thread != null) {
            _thread.interrupt();
            _thread = null;
        }
    }

    private void readThrough(int generation, Uri uri, long startByte) {
        DataSource source = _factory.createDataSource();
        try {
            long opened = source.open(new DataSpec(uri, null, startByte, startByte, C.LENGTH_UNSET, null, 0));
            synchronized (_lock) {
                if (generation != _generation) {
                    return;
                }
                _length = opened == C.LENGTH_UNSET ? C.LENGTH_UNSET : startByte + opened;
            }

            byte[] buffer = new byte[4096];
            while (true) {
                int allowed;
                synchronized (_lock) {
                    while (generation == _generation && (allowed = allowedBytesLocked()) <= 0) {
                        waitLocked(-allowed);
                    }
                    if (generation != _generation) {
                        return;
                    }
                    allowed = Math.min(allowedBytesLocked(), buffer.length);
                }

                int read = source.read(buffer, 0, allowed);

                synchronized (_lock) {
                    if (generation != _generation) {
                        return;
                    }
                    if (read == C.RESULT_END_OF_INPUT) {
                        _endOfInput = true;
                        if (_state == STATE_BUFFERING) {
                            setReadyLocked(generation);
                        }
                        break;
                    }
                    _bytesRead += read;
                    if (_state == STATE_BUFFERING) {
                        setReadyLocked(generation);
                    }
                }
            }

            // Everything is read: wait for the clock to reach the end, then report it.
            synchronized (_lock) {
                long endMs;
                while (generation == _generation && positionLocked() < (endMs = bytesToMs(_bytesRead))) {
                    waitLocked(_clockStartNanos < 0 ? 0 : Math.max(1, endMs - positionLocked()));
                }
                if (generation == _generation) {
                    stopClock();
                    _clockBaseMs = bytesToMs(_bytesRead);
                    _state = STATE_ENDED;
                    post(generation, STATE_ENDED, null);
                }
            }
        } catch (IOException e) {
            synchronized (_lock) {
                if (generation == _generation) {
                    stopClock();
                    _state = STATE_IDLE;
                    post(generation, 0, e);
                }
            }
        } finally {
            try {
                source.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Bytes that may be read now; when none, minus the ms to wait for more room (0: wait until
     * the clock is started).
     */
    private int allowedBytesLocked() {
        long limit = msToBytes(positionLocked() + READ_AHEAD_MS);
        long allowed = limit - _bytesRead;
        if (allowed > 0) {
            return (int) Math.min(allowed, Integer.MAX_VALUE);
        }
        if (_clockStartNanos < 0) {
            return 0;
        }
        // Time until one more kilobyte may be read.
        return (int) -Math.max(1, bytesToMs(1024 - allowed));
    }

    /** Waits for a notify, or for timeoutMs when positive. */
    private void waitLocked(long timeoutMs) {
        try {
            _lock.wait(timeoutMs);
        } catch (InterruptedException e) {
            // The generation check decides whether to go on.
        }
    }

    private void setReadyLocked(int generation) {
        _state = STATE_READY;
        if (_playWhenReady) {
            startClock();
        }
        post(generation, STATE_READY, null);
    }

    private long positionLocked() {
        long position = _clockBaseMs;
        if (_clockStartNanos >= 0) {
            position += (System.nanoTime() - _clockStartNanos) / 1000000L;
        }
        // Never past the bytes that have arrived.
        return Math.min(position, Math.max(_clockBaseMs, bytesToMs(_bytesRead)));
    }

    private long durationLocked() {
        return _length == C.LENGTH_UNSET ? DURATION_UNKNOWN : bytesToMs(_length);
    }

    private void startClock() {
        if (_clockStartNanos < 0) {
            _clockStartNanos = System.nanoTime();
        }
    }

    private void stopClock() {
        if (_clockStartNanos >= 0) {
            _clockBaseMs = positionLocked();
            _clockStartNanos = -1;
        }
    }

    private long bytesToMs(long bytes) {
        return bytes * 1000 / _bytesPerSecond;
    }

    private long msToBytes(long ms) {
        return ms * _bytesPerSecond / 1000;
    }

    /** Hands a state change (or an error) to the listener, unless a later prepare/seek/stop came. */
    private void post(final int generation, final int state, final IOException error) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                boolean playWhenReady;
                synchronized (_lock) {
                    if (generation != _generation) {
                        return;
                    }
                    playWhenReady = _playWhenReady;
                }
                if (error != null) {
                    _listener.onPlayerError(error);
                } else {
                    _listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
