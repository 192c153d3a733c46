/*
 * Drives the Home screen's live player against the local test server and checks what it shows and
 * which media broadcasts it sends, in order. setUp records every BUFFERING, PLAYING, STOPPED and
 * NEW_SONG broadcast as its action name and stream URL, so tests can assert on order with indexOf.
 * The helpers find the player, read its text, press play and pick a stream from its list.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.app.Instrumentation;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.media.MediaService;
import com.quavaren.volley.VolleyProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final List<String> _actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "BUFFERING", "PLAYING", "STOPPED", "NEW_SONG" }) {
            filter.addAction("com.quavaren.media." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, a PLAYING broadcast becomes PLAYING, a space and that stream's URL;
                // a missing URL extra shows as null.
                _actions.add(intent.getAction().substring("com.quavaren.media.".length()) + " "
                        + intent.getStringExtra("com.quavaren.media.STREAM_URL"));
            }
        }, filter);
    }

    /** A player left running, or an album art answer still on its way, would reach the next test. */
    @After
    public void tearDown() throws Exception {
        MediaService.stop(RuntimeEnvironment.getApplication());
        Idle.deliverStartedServices();
        ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
    }

    /** The "Live" player inside the Home screen. */
    static AudioPlayerFragment player(MainActivity activity) {
        // Searches only the direct children of the current content fragment.
        for (Fragment f : LauncherTest.content(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof AudioPlayerFragment) {
                return (AudioPlayerFragment) f;
            }
        }
        throw new AssertionError("no audio player on the Home screen");
    }

    static String text(AudioPlayerFragment player) {
        return ((TextView) player.getView().findViewById(R.id.audioPlayerTextView)).getText().toString();
    }

    /** Presses play and waits for a title from the stub stream. */
    static AudioPlayerFragment play(MainActivity activity) throws Exception {
        final AudioPlayerFragment player = player(activity);
        player.getView().findViewById(R.id.audioPlayerPlayButton).performClick();
        // A title counts as shown once the text holds the artist-title separator, which the idle
        // text lacks.
        Idle.until(() -> text(player).contains(" - "), 15000);
        return player;
    }

    @Test
    public void playShowsTheStreamTitlesAndStopStops() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        final AudioPlayerFragment player = play(activity);
        // Robolectric's network is mobile data: the low-bandwidth url plays.
        String main = "http://127.0.0.1:8765/streams/main-low";
        // indexOf gives -1 when an entry is absent. So the first check proves buffering happened,
        // and the second fails unless playing followed it.
        assertTrue(_actions.toString(), _actions.indexOf("BUFFERING " + main) >= 0
                && _actions.indexOf("BUFFERING " + main) < _actions.indexOf("PLAYING " + main));
        final String first = text(player);
        // Either of the two titles is accepted, since which one comes first is not fixed.
        assertTrue(first, first.equals("The Weekenders - Morning Light") || first.equals("Ada Moss - Paper Boats"));
        // Each title stays on air 3 s: the next one replaces it.
        Idle.until(() -> !text(player).equals(first) && text(player).contains(" - "), 10000);

        // The same button stops playback when it is pressed during play.
        player.getView().findViewById(R.id.audioPlayerPlayButton).performClick();
        Idle.until(() -> _actions.contains("STOPPED " + main), 5000);
        assertEquals("Tap play to listen", text(player));
        assertTrue(!Idle.service(MediaService.class).isPlaying());
    }

    @Test
    public void anotherStreamFromTheListPlaysAfterItsPrerollAndIsRestoredOnTheNextOpen() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        final AudioPlayerFragment player = play(activity);
        // The list item itself must be a String, since assertEquals compares it to the expected
        // string with String.equals.
        assertEquals("Classic Stream", pick(activity, player, 1));

        // The classic stream's audio preroll plays first, with its dialog, then the stream, from its playlist.
        final String classic = "http://127.0.0.1:8765/streams/classic.pls";
        Idle.until(() -> _actions.contains("PLAYING " + classic), 20000);
        int preroll = _actions.indexOf("PLAYING http://127.0.0.1:8765/media/preroll.mp3");
        // The preroll must start playing before the stream does.
        assertTrue(_actions.toString(), preroll >= 0 && preroll < _actions.indexOf("PLAYING " + classic));
        assertEquals("Classic stream", text(player));
        // Its metadata is not read ("*NOMETADATA*"), so no title replaces the playing text.
        Idle.forMillis(3500);
        assertEquals(_actions.toString(), "Classic stream", text(player));

        MediaService.stop(activity);
        Idle.until(() -> _actions.contains("STOPPED " + classic), 5000);
        activity.finish();
        // A fresh launch shows the chosen stream as stopped, so the selection outlived the
        // finished activity.
        assertEquals("Classic stream stopped", text(player(LauncherTest.launch(null))));
    }

    /** Picks a stream from the player's list; returns its name. */
    private static Object pick(MainActivity activity, AudioPlayerFragment player, int index) throws Exception {
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its content description, the select-stream string.
        player.getView().findViewsWithText(buttons, activity.getString(R.string.feature_audio_player_select_stream),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        Idle.forMillis(300);
        ListDialogFragment list = (ListDialogFragment) player.getChildFragmentManager().findFragmentByTag("list");
        ListView streams = ((AlertDialog) list.getDialog()).getListView();
        streams.performItemClick(null, index, index);
        // Returns the clicked item, read from the same adapter.
        return streams.getAdapter().getItem(index);
    }

    @Test
    public void aTritonStreamPlaysFromTheStreamUrlSetting() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        final AudioPlayerFragment player = play(activity);
        assertEquals("Station FM", pick(activity, player, 2));
        // The triton_stream_url setting given the call sign; its titles show as artist - title.
        Idle.until(() -> _actions.contains("PLAYING http://127.0.0.1:8765/triton/STATIONFM.mp3"), 15000);
        Idle.until(() -> text(player).equals("Ada Moss - Paper Boats"), 10000);
    }

    @Test
    public void aFavouriteSongIsKeptAndShownWhenItPlaysAgain() throws Exception {
        final AudioPlayerFragment player = play(LauncherTest.launch(null));
        final String song = text(player);
        final View favorite = player.getView().findViewById(R.id.audioPlayerFavoriteButton);
        // The favourite button's selected state shows whether the current song is a favourite.
        assertFalse(favorite.isSelected());
        favorite.performClick();
        assertTrue(favorite.isSelected());
        // The other title plays and is no favourite; then this one comes round again and is.
        Idle.until(() -> !text(player).equals(song) && text(player).contains(" - "), 10000);
        assertFalse(favorite.isSelected());
        // Seeing the mark again when the same title returns shows the favourite was stored, not
        // just the button state.
        Idle.until(() -> text(player).equals(song), 10000);
        assertTrue(favorite.isSelected());
    }

    @Test
    public void aBroadcastBeforeTheServiceConnectsLeavesThePlayerStopped() throws Exception {
        Idle.service(MediaService.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment
                .getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Another player's news comes as the player starts, before it is bound to the service.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                if (fragment instanceof AudioPlayerFragment) {
                    // sendBroadcastSync runs the receivers before returning, so the STOPPED news
                    // lands during the fragment's start.
                    LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcastSync(new Intent("com.quavaren.media.STOPPED"));
                }
            }
        }, true);
        final MainActivity activity = controller.setup().get();
        // Waiting for the menu to fill lets the launch finish loading before the text is read.
        Idle.until(() -> LauncherTest.menu(activity).size() > 0, 15000);
        // A stray STOPPED must leave the idle text, not a stopped-stream text.
        assertEquals("Tap play to listen", text(player(activity)));
    }

    @Test
    public void aTextPrerollEndingWhileTheAppIsAwayAndAnAlbumArtAnswerAfterThePlayerViewIsGoneCrashNothing() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        // The preroll server answers with text and no audio: the stream plays under the text.
        player(activity).playAudioPreroll("", "A word from our sponsor", null, false);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, save state and stop run in the order the platform uses when the app leaves the
        // screen.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnSaveInstanceState(activity, new Bundle());
        instrumentation.callActivityOnStop(activity);
        // Advances the main looper's clock by 16 seconds, so the preroll text ends while the
        // activity is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        // The stream goes on playing in a new screen.
        final AudioPlayerFragment player = player(LauncherTest.launch(null));
        Idle.until(() -> text(player).contains(" - "), 15000);
        // Counts the broadcasts now, so only a later NEW_SONG satisfies the wait below.
        final int seen = _actions.size();
        // The next song's album art is asked for; the player's view goes before the answer.
        Idle.until(() -> _actions.size() > seen && _actions.get(_actions.size() - 1).startsWith("NEW_SONG"), 10000);
        // commitNow detaches the player and destroys its view at once, before the album art answer
        // can come back.
        player.getFragmentManager().beginTransaction().detach(player).commitNow();
        // The test passes if the following second, while the answer arrives, throws nothing.
        Idle.forMillis(1000);
    }
}
