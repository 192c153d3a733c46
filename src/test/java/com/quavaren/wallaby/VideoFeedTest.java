/*
 * Tests the video features. The Videos feed lists its two stub videos, an opened video shows its
 * title, plays and moves on with next, and a source the player rejects closes the video screen.
 * The autoplay toggle is stored and broadcast, and a JSON-typed feed lists its items. list
 * launches the app and waits for two titles; open builds on it, taps a title, starts the requested
 * VideoActivity by hand and fires its surface callbacks. setUp registers the stub videos with
 * ShadowMediaPlayer before each test.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.quavaren.wallaby.feature.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {

    /**
     * Titles of the Videos feed's two items, in feed order.
     */
    private static final String ADA = "Studio session: Ada Moss";
    private static final String TOUR = "Behind the scenes";

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // The device's decoder knows the stub videos.
        for (String file : new String[]{"example_video.mp4", "clip2.mp4"}) {
            // Without media info for a data source, the shadow player has nothing to prepare from
            // that URL; each video gets a 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/media/" + file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @Test
    public void theVideoListShowsTheStubFeed() throws Exception {
        MainActivity activity = list("Videos");
        assertTrue(LauncherTest.content(activity) instanceof VideoRssFeedFragment);
        assertEquals(Arrays.asList(ADA, TOUR), RssFeedTest.titles(LauncherTest.content(activity).getView()));
    }

    @Test
    public void anOpenedVideoShowsItsTitlePlaysAndNextGoesOn() throws Exception {
        VideoActivity video = open(ADA);
        assertEquals(ADA, ((TextView) video.findViewById(R.id.videoTitle)).getText().toString());
        // A selected play button is the screen's playing indicator.
        assertTrue("playing", video.findViewById(R.id.videoPlayButton).isSelected());

        video.findViewById(R.id.videoNextButton).performClick();
        Idle.forMillis(200);
        assertEquals(TOUR, ((TextView) video.findViewById(R.id.videoTitle)).getText().toString());
        assertTrue("playing", video.findViewById(R.id.videoPlayButton).isSelected());
    }

    @Test
    public void aVideoThePlayerRejectsClosesItsScreen() throws Exception {
        // ShadowMediaPlayer throws this exception when the player's data source is set to this
        // URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/media/example_video.mp4"), new IllegalArgumentException("unsupported"));
        // As on a device, a call the player's state does not allow throws.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        // The property is cleared in finally, so later tests keep the default state handling even
        // when the assert fails.
        try {
            // The finishing activity is the visible result of the rejected source.
            assertTrue(open(ADA).isFinishing());
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void theAutoplayToggleIsKeptAndBroadcast() throws Exception {
        VideoActivity video = open(ADA);
        // A mutable holder lets the anonymous receiver record the broadcast value; it stays null
        // until a broadcast arrives.
        AtomicReference<Boolean> heard = new AtomicReference<>();
        AppSettings.registerSettingChangeReceiverForSetting(video, AppSettings.SettingType.AUTOPLAY_VIDEO, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.set(AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.AUTOPLAY_VIDEO, intent));
            }
        });
        video.findViewById(R.id.videoAutoPlay).performClick();
        // Waits up to two seconds for a broadcast carrying true, then also checks the stored
        // preference key.
        Idle.until(() -> Boolean.TRUE.equals(heard.get()), 2000);
        assertTrue(video.getSharedPreferences("settings", 0).getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false));
    }

    @Test
    public void aJsonTypeFeedListsItsItems() throws Exception {
        // The JSON-typed feed goes through the same list helper, which already waits for exactly
        // two titles.
        assertEquals(Arrays.asList("Morning show highlights", "Live from the fair"),
                RssFeedTest.titles(LauncherTest.content(list("Video Picks")).getView()));
    }

    /** The launcher showing a video feature's two videos. */
    private static MainActivity list(String feature) throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        LauncherTest.select(activity, feature);
        // Waits up to five seconds for exactly two titles, the item count both video features have
        // in the stub data.
        Idle.until(() -> RssFeedTest.titles(LauncherTest.content(activity).getView()).size() == 2, 5000);
        return activity;
    }

    /** Taps a video of the list and starts the screen it asks for, with its surface. */
    private static VideoActivity open(String title) throws Exception {
        MainActivity activity = list("Videos");
        RssFeedTest.tap(LauncherTest.content(activity).getView(), title);
        // Robolectric only records the started intent; it must target VideoActivity and carry the
        // app config extra before the activity is built from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasExtra("com.quavaren.wallaby.APP_CONFIG"));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) video.findViewById(R.id.videoSurface);
        // The fake surface holder does not report a surface on its own, so each registered
        // callback is sent surfaceCreated by hand before idling.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Idle.forMillis(200);
        return video;
    }
}
