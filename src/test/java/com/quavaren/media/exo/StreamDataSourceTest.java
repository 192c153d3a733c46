/*
 * Reads audio from the local test server through the metadata-aware HTTP data source, both
 * directly and behind a playlist source, and checks the audio bytes and the titles that arrive.
 * The factory gets a main-looper Handler and a listener that records each title into _titles. So
 * each test waits with Idle.until after reading. JUnit makes a new instance for each test, so
 * every test starts with an empty list and a fresh factory.
 */
package com.quavaren.media.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.quavaren.wallaby.Idle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StreamDataSourceTest {

    private final List<String> _titles = new ArrayList<>();
    private HttpDataSource.Factory _factory;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        _factory = new IcyHttpDataSourceFactory(new OkHttpClient(), "test", null,
                new Handler(Looper.getMainLooper()), new IcyInputStream.IcyMetadataListener() {
                    @Override
                    public void onMetadataReceived(String metaKey, Map<String, String> metaContent) {
                        _titles.add(metaKey);
                    }
                });
    }

    /** Reads past two metadata blocks and checks that only audio bytes come out, in order. */
    private void readAudio(HttpDataSource source, String url) throws Exception {
        source.open(new DataSpec(Uri.parse(url)));
        byte[] buffer = new byte[12000];
        int total = 0;
        while (total < buffer.length) {
            // The buffer fills over as many reads as needed; a read of 0 or -1 before 12000 bytes
            // means the stream ended or stalled, and fails the test.
            int n = source.read(buffer, total, buffer.length - total);
            assertTrue(n > 0);
            total += n;
        }
        source.close();
        for (int i = 0; i < total; i++) {
            // The expected audio is i times 31, cut to a byte: for example, byte 9 is 279 - 256 =
            // 23. Any metadata byte left in the audio shifts this pattern and fails here.
            assertEquals("byte " + i, (byte) (i * 31), buffer[i]);
        }
    }

    @Test
    public void icyStreamSeparatesAudioFromStreamTitle() throws Exception {
        readAudio(_factory.createDataSource(), "http://127.0.0.1:8765/streams/main");
        // Titles may arrive after reading ends, so the test waits up to 5 seconds for one.
        Idle.until(() -> !_titles.isEmpty(), 5000);
        assertEquals("The Weekenders - Morning Light", _titles.get(0));
    }

    @Test
    public void plsAndM3uPlaylistsResolveToTheirStream() throws Exception {
        for (String playlist : new String[] { "live.pls", "live.m3u" }) {
            // Clearing the titles makes the wait below prove that this playlist's stream sent one,
            // not the previous stream.
            _titles.clear();
            // Wraps a new metadata source from the factory, so metadata handling carries through
            // the playlist.
            PlaylistHttpDataSource source = new PlaylistHttpDataSource(new OkHttpClient(), "test", null,
                    _factory.createDataSource(), null);
            readAudio(source, "http://127.0.0.1:8765/playlists/" + playlist);
            Idle.until(() -> !_titles.isEmpty(), 5000);
        }
    }
}
