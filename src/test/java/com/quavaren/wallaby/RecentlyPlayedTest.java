/*
 * Tests the Recently Played list against what the stream actually sent. setUp registers a local
 * receiver that records each new-song or ad broadcast in _heard, oldest first; an ad carries no
 * song extra. The first test plays the main stream through AudioPlayerTest.play until an ad and at
 * least four entries are heard, then stops and relaunches. It compares the list with _heard
 * reversed, then checks a songs-only feature limited to two. The second test marks a row as a
 * favourite and expects the player's favourite button to follow. tearDown stops the media service
 * and delivers that stop, so the stream doesn't run on into the next test.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.quavaren.media.MediaService;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RecentlyPlayed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecentlyPlayedTest {
    /** What the stream sent, oldest first: titles, and "ad" for an ad cue. */
    private final List<String> _heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // One receiver listens for both actions, so songs and ads land in _heard in the order they
        // were sent.
        IntentFilter filter = new IntentFilter("com.quavaren.media.NEW_SONG");
        filter.addAction("com.quavaren.media.DFP_AD");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Song song = intent.getParcelableExtra("com.quavaren.media.SONG");
                // The ad broadcast carries no song extra, and that missing extra is what records
                // an "ad".
                _heard.add(song == null ? "ad" : song.getTitle());
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        MediaService.stop(RuntimeEnvironment.getApplication());
        // The stop intent is only queued until it is delivered here, which ends playback before
        // the next test.
        Idle.deliverStartedServices();
    }

    private static List<String> rows(MainActivity activity) {
        ListAdapter adapter = ((ListView) LauncherTest.content(activity).getView().findViewById(R.id.recentlyPlayedList)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            PlaylistItem item = (PlaylistItem) adapter.getItem(i);
            // Any item that isn't a Song is shown as an ad, matching how _heard records ads.
            rows.add(item instanceof Song ? ((Song) item).getTitle() : "ad");
        }
        return rows;
    }

    @Test
    public void theTitlesAndAdsHeardAreListedNewestFirstAfterARestart() throws Exception {
        // Full quality: the main stream, whose titles are followed by an ad cue.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("com.quavaren.wallaby.STREAM_QUALITY", "HIGH").commit();
        MainActivity activity = LauncherTest.launch(null);
        AudioPlayerTest.play(activity);
        // Waiting for an ad and at least four entries gives the history both kinds of item.
        Idle.until(() -> _heard.contains("ad") && _heard.size() >= 4, 20000);
        // Playback is stopped and the activity finished, so the next launch has to rebuild the
        // list from stored history.
        MediaService.stop(activity);
        Idle.forMillis(300);
        activity.finish();

        activity = LauncherTest.launch(null);
        LauncherTest.select(activity, "Recently Played");
        List<String> newestFirst = new ArrayList<>(_heard);
        java.util.Collections.reverse(newestFirst);
        // The rows must match everything heard, in reverse order of hearing.
        assertEquals(newestFirst, rows(activity));

        // Songs only, at most two: the two newest songs.
        RecentlyPlayed songs = new RecentlyPlayed(70, "Songs", Feature.DisplayType.MENU_ITEM, null, null, null, 1,
                Feature.DetailDisplayType.NORMAL, 0, new JsonParser().parse(
                        "{'stream_id': 101, 'limit': 2, 'show_type': 'songs'}").getAsJsonObject());
        // This feature is built directly with stream 101, a limit of 2 and songs only, then
        // selected in the same activity.
        songs.onSelected(activity, activity);
        Idle.forMillis(300);
        newestFirst.remove("ad");
        // For example, if _heard is [A, B, ad, C], newest first is [C, ad, B, A]. Removing the ad
        // leaves [C, B, A], so the rows must be [C, B].
        assertEquals(newestFirst.subList(0, 2), rows(activity));
    }

    @Test
    public void aFavouriteFromTheListIsAFavouriteInThePlayer() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        AudioPlayerFragment player = AudioPlayerTest.play(activity);
        player.getView().findViewById(R.id.audioPlayerPlayButton).performClick();
        LauncherTest.select(activity, "Recently Played");
        ListView list = (ListView) LauncherTest.content(activity).getView().findViewById(R.id.recentlyPlayedList);
        View row = list.getAdapter().getView(0, null, list);
        // The favourite is set on row 0, the newest entry.
        row.findViewById(R.id.recentlyPlayedFavorite).performClick();
        final String favourite = rows(activity).get(0);

        LauncherTest.select(activity, "Home");
        final AudioPlayerFragment again = AudioPlayerTest.play(activity);
        final View button = again.getView().findViewById(R.id.audioPlayerFavoriteButton);
        // Once the player shows the favourite's title, its favourite button must be selected.
        Idle.until(() -> AudioPlayerTest.text(again).endsWith(favourite), 10000);
        assertTrue(button.isSelected());
        // When a later title replaces it, the button must clear, so the mark belongs to that song
        // only.
        Idle.until(() -> !AudioPlayerTest.text(again).endsWith(favourite), 10000);
        assertFalse(button.isSelected());
    }
}
