/*
 * Tests podcast playback, from the launcher's "Podcasts" list into the full-screen
 * AudioFeedActivity. Playback and downloads go through the single MediaService and DownloadService
 * instances that Idle hands to both the app and the test. The test reads _media's state directly,
 * while the activity's views are checked by id. openEpisode always passes through the launcher: it
 * waits for the three rows, taps one, presses the full-screen button, and builds the player from
 * the intent that button started. The tests cover pausing and resuming, autoplay, a download with
 * progress and playing from its file, a failed download, recreation and restoring saved state, a
 * live stream whose download never ends, and the seek bar pausing while the screen is stopped.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * The stream of the first row. The first test asserts its duration as 30000 ms.
     */
    private static final String LONG_EPISODE = "http://127.0.0.1:8765/media/silence/30.mp3";

    /**
     * The same instance the app binds to, because Idle.service always returns the one instance per
     * class.
     */
    private MediaService _media;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Both services are created and registered before any launch, so the app's starts and
        // binds reach them.
        _media = Idle.service(MediaService.class);
        Idle.service(DownloadService.class);
    }

    /** From the menu: the podcast list, a tap on an episode, then its full-screen button. */
    private static ActivityController<AudioFeedActivity> openEpisode(int index) throws Exception {
        MainActivity main = LauncherTest.launch(null);
        LauncherTest.select(main, "Podcasts");
        AudioRssFeedFragment list = (AudioRssFeedFragment) LauncherTest.content(main);
        final ListView rows = (ListView) list.getView().findViewById(R.id.feedList);
        // The list is newest first. It waits for all three rows, so index 0 is Episode 3, which
        // plays LONG_EPISODE, index 1 is Episode 2 and index 2 is Episode 1.
        Idle.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3, 10000);
        assertEquals("Episode 3: River towns", ((FeedItem) rows.getAdapter().getItem(0)).getTitle());
        assertEquals("Episode 1: Morning light", ((FeedItem) rows.getAdapter().getItem(2)).getTitle());
        rows.performItemClick(null, index, index);
        Idle.forMillis(200);
        // The full-screen button opens the episode chosen by the tap above, which is why that tap
        // gets 200 ms to take effect first.
        list.getView().findViewById(R.id.feedFullScreenButton).performClick();
        // The player covers the launcher, which pauses and stops as on a phone.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The launcher is paused before the player is created and stopped only after it is set up,
        // the same order a device follows when one activity covers another.
        instrumentation.callActivityOnPause(main);
        ActivityController<AudioFeedActivity> player = Robolectric.buildActivity(AudioFeedActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        instrumentation.callActivityOnStop(main);
        Idle.forMillis(200);
        return player;
    }

    private static String text(AudioFeedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anEpisodePlaysInTheFullScreenPlayerAndPausesAndResumes() throws Exception {
        AudioFeedActivity activity = openEpisode(0).get();
        assertEquals("Episode 3: River towns", text(activity, R.id.audioFeedPlayerTitle));
        // The wait needs all three conditions: playing, not buffering, and this episode's stream.
        // Otherwise an earlier stream or a buffering start could end it too soon.
        Idle.until(() -> _media.isPlaying() && !_media.isBuffering() && LONG_EPISODE.equals(_media.getStreamUrl()), 10000);
        Idle.forMillis(1200);
        // The 1200 ms of real playback, plus one second of looper time to run the scheduled
        // updates, must have moved the seek bar past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((SeekBar) activity.findViewById(R.id.audioFeedPlayerSeekBar)).getProgress() > 0);
        assertEquals(30000, _media.getDuration());

        final View play = activity.findViewById(R.id.audioFeedPlayerPlayButton);
        play.performClick();
        // The play button's selected state follows playback, so after the click it must clear
        // along with the pause.
        Idle.until(() -> _media.isPaused() && !play.isSelected(), 5000);
        int paused = _media.getCurrentPosition();
        Idle.forMillis(500);
        // A position unchanged after 500 ms shows playback really stopped, not just the button.
        assertEquals(paused, _media.getCurrentPosition());

        play.performClick();
        // Resuming must move the position more than 200 ms past where it paused.
        Idle.until(() -> _media.isPlaying() && play.isSelected() && _media.getCurrentPosition() > paused + 200, 5000);
    }

    @Test
    public void autoplayMovesToTheNextEpisodeWhenOneEnds() throws Exception {
        // Autoplay is switched on in the stored settings before the player opens, so the player
        // reads it from the start.
        AudioRssFeed.setAudioAutoPlayEnabled(RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0), true);
        final AudioFeedActivity activity = openEpisode(1).get();
        // Index 1 starts Episode 2. When it ends, autoplay moves down the list to Episode 1, the
        // last row.
        Idle.until(() -> _media.getStreamUrl() != null && _media.getStreamUrl().endsWith("episode1.mp3")
                && "Episode 1: Morning light".equals(text(activity, R.id.audioFeedPlayerTitle)), 10000);
        // The last episode ends and nothing follows it.
        Idle.until(() -> !_media.isPlaying() && !_media.isBuffering(), 10000);
        assertEquals("Episode 1: Morning light", text(activity, R.id.audioFeedPlayerTitle));
    }

    @Test
    public void anEpisodeDownloadsWithProgressThenPlaysFromItsFileUntilDeleted() throws Exception {
        final AudioFeedActivity activity = openEpisode(0).get();
        final List<Integer> progress = new ArrayList<>();
        // The listener goes on the shared DownloadService instance. Completion is recorded as 100,
        // so the wait below ends only when the download has finished.
        Idle.service(DownloadService.class).addDownloadServiceListener(new DownloadService.DownloadServiceListener() {
            public void onFileProgressUpdate(String fileName, int percent) {
                progress.add(percent);
            }

            public void onFileDownloadStarted(String fileName) {
            }

            public void onFileDownloadComplete(String fileName) {
                progress.add(100);
            }

            public void onFileDownloadCanceled(String fileName) {
            }
        });
        final Button download = (Button) activity.findViewById(R.id.audioFeedPlayerDownloadButton);
        download.performClick();
        Idle.until(() -> progress.contains(100), 10000);
        // More than two entries, and a first one under 100, show that progress was reported before
        // completion.
        assertTrue(progress.toString(), progress.size() > 2 && progress.get(0) < 100);
        assertEquals(activity.getString(R.string.audio_downloaded), download.getText().toString());

        // Choosing the episode again in the scroller plays it from its file.
        ((android.view.ViewGroup) activity.findViewById(R.id.audioFeedScrollerItems)).getChildAt(0).performClick();
        Idle.until(() -> _media.isPlaying() && _media.getStreamUrl().startsWith("file:"), 10000);
        final File file = new File(android.net.Uri.parse(_media.getStreamUrl()).getPath());
        // The file played is the whole download, 480000 bytes.
        assertEquals(480000, file.length());

        // Deleting it goes on from the remote link.
        download.performClick();
        Idle.forMillis(200);
        // The confirmation dialog is a fragment tagged "alert" in the child fragment manager of
        // the player container.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.audioFeedActivityPlayerContainer).getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, playback moves back to the remote stream.
        Idle.until(() -> LONG_EPISODE.equals(_media.getStreamUrl()) && _media.isPlaying(), 10000);
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.audio_download), download.getText().toString());
    }

    @Test
    public void aDownloadThatFailsIsDroppedAndCanBeTriedAgain() throws Exception {
        AudioFeedActivity activity = openEpisode(2).get();
        final Button download = (Button) activity.findViewById(R.id.audioFeedPlayerDownloadButton);
        final DownloadManager downloads = DownloadManager.getInstance(activity);
        // Index 2 is Episode 1, so the download is tracked under the file name made from that
        // episode's link.
        final String fileName = DownloadManager.getFileName("http://127.0.0.1:8765/media/episode1.mp3");
        // The server is stopped only after the player has loaded, so it is the download alone that
        // fails.
        StubServer.stop();
        try {
            download.performClick();
            // The click registers the download in DownloadManager at once, before any network work
            // has happened.
            assertTrue(downloads.getDownload(fileName) != null);
            // A failed download is removed from the manager and the button is enabled again, so
            // the user can try once more.
            Idle.until(() -> downloads.getDownload(fileName) == null && download.isEnabled(), 10000);
            assertEquals(activity.getString(R.string.audio_download), download.getText().toString());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void theFullScreenPlayerKeepsItsEpisodeWhenRecreatedOrRestoredAfterTheProcessIsKilled() throws Exception {
        ActivityController<AudioFeedActivity> player = openEpisode(1);
        // A recreated player must not finish itself, and it must show the same episode, index 1
        // (Episode 2).
        player.recreate();
        assertFalse(player.get().isFinishing());
        assertEquals("Episode 2: Brass bands", text(player.get(), R.id.audioFeedPlayerTitle));
        // A new process has the saved state only.
        Bundle state = new Bundle();
        // The saved bundle is taken, then the player is torn down completely. The restored
        // activity gets only that bundle and the original intent, as a new process would.
        player.saveInstanceState(state).pause().stop().destroy();
        AudioFeedActivity restored = Robolectric.buildActivity(AudioFeedActivity.class, player.get().getIntent()).setup(state).get();
        assertEquals("Episode 2: Brass bands", text(restored, R.id.audioFeedPlayerTitle));
    }

    @Test
    public void anEpisodeWithoutSubtitleOrAuthorPlaysAndOneStillDownloadingStreamsFromItsLink() throws Exception {
        // A live stream as the episode: its download does not end.
        final String stream = "http://127.0.0.1:8765/streams/main";
        // A feature built directly, with download enabled and only a title tag configured, so the
        // item has no subtitle or author.
        AudioRssFeed feature = new AudioRssFeed(98, "Talks", Feature.DisplayType.MENU_ITEM, null, null, null, 1,
                Feature.DetailDisplayType.NORMAL, 0, new JsonParser().parse(
                "{\"download\": true, \"title\": {\"node_name\": \"title\", \"include_content\": true}}").getAsJsonObject());
        ArrayList<FeedItem> items = new ArrayList<>(Collections.singletonList(
                new FeedItem("1", "Talk", null, null, null, null, null, null, null, stream)));
        final AudioFeedActivity first = Robolectric.buildActivity(AudioFeedActivity.class,
                AudioFeedActivity.createIntent(RuntimeEnvironment.getApplication(), feature, items, 0)).setup().get();
        assertEquals("Talk", text(first, R.id.audioFeedPlayerTitle));
        first.findViewById(R.id.audioFeedPlayerDownloadButton).performClick();
        // While its download runs, the button stays disabled.
        Idle.until(() -> !first.findViewById(R.id.audioFeedPlayerDownloadButton).isEnabled(), 5000);

        // Opened again while the download runs: not played from its file, nor shown as downloaded.
        AudioFeedActivity again = Robolectric.buildActivity(AudioFeedActivity.class,
                AudioFeedActivity.createIntent(RuntimeEnvironment.getApplication(), feature, items, 0)).setup().get();
        Idle.forMillis(500);
        // The second player streams from the link, because a download that is still running has no
        // finished file to play.
        assertEquals(stream, _media.getStreamUrl());
        assertFalse(again.findViewById(R.id.audioFeedPlayerDownloadButton).isEnabled());
    }

    @Test
    public void theTimeIsNotUpdatedWhileTheScreenIsStoppedAndIsAgainAfter() throws Exception {
        // Receivers left by earlier tests' screens would also react to broadcasts. Dropping them
        // leaves only this test's screens listening.
        Idle.dropEarlierReceivers();
        ActivityController<AudioFeedActivity> player = openEpisode(0);
        Idle.until(() -> _media.isPlaying() && !_media.isBuffering(), 10000);
        final SeekBar seek = (SeekBar) player.get().findViewById(R.id.audioFeedPlayerSeekBar);
        final int stopped = seek.getProgress();
        // The seek bar value before stopping becomes the baseline for the check after restarting.
        player.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time, a zero next-task time means nothing is scheduled:
        // the stopped screen keeps no periodic time updates running.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        player.start().resume();
        // After start and resume, the updates come back and move the seek bar past its value at
        // stopping.
        Idle.until(() -> seek.getProgress() > stopped, 5000);
    }
}
