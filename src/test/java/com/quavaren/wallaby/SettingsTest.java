/*
 * Drives the launcher's Settings screen under Robolectric and checks that each switch reaches the
 * part of the app it controls. The autostart switch decides whether the Live player starts. The
 * audio autoplay switch flips an already open podcast screen's autoplay button and its stored
 * preference. The push switch reaches the UAirship push manager and is kept across a relaunch, and
 * the analytics switch stops tracked events even after a restart. Every switch is found by its
 * label through setting, and tests that start playback stop the media service and idle before they
 * end.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.LauncherTest.content;
import static com.quavaren.wallaby.LauncherTest.launch;
import static com.quavaren.wallaby.LauncherTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.AppConfigTest;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        // Every test launches the app against the stub server, so the server is started before
        // each one.
        StubServer.start();
    }

    /** The settings screen's switch with this label. */
    private static SwitchCompat setting(MainActivity activity, int label) throws Exception {
        // Settings is selected on every call, so the switch is always taken from the screen shown
        // now; this is why the autostart test looks the switch up again after autostarts has
        // selected another feature.
        select(activity, "Settings");
        ViewGroup list = (ViewGroup) content(activity).getView().findViewById(R.id.appSettingsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only direct children of the settings list are scanned, and the label must match the
            // resource string exactly.
            if (list.getChildAt(i) instanceof SwitchCompat
                    && ((SwitchCompat) list.getChildAt(i)).getText().toString().equals(activity.getString(label))) {
                return (SwitchCompat) list.getChildAt(i);
            }
        }
        // A label with no matching switch fails the test with that label in the message.
        throw new AssertionError("no switch " + activity.getString(label));
    }

    /** Opens the config's "Live" player, set to autoplay, as its feature does. */
    private static boolean autostarts(MainActivity activity) throws Exception {
        // Playback is stopped and idled first, so a player left running earlier cannot make the
        // result true.
        MediaService.stop(activity);
        Idle.forMillis(300);
        JsonObject live = AppConfigTest.featureJson("Live");
        // Autoplay is forced on in this parsed copy of the config JSON, so only the autostart
        // setting can keep the player silent.
        live.getAsJsonObject("settings").addProperty("autoplay", true);
        Feature player = AppConfigTest.feature(live);
        // Guards that the feature really is an audio player; otherwise onSelected would exercise
        // some other feature.
        assertTrue(player instanceof AudioPlayer);
        player.onSelected(activity, activity);
        Idle.forMillis(2000);
        // Buffering also counts, so a stream that is still loading two seconds later is taken as
        // started.
        return Idle.service(MediaService.class).isPlaying() || Idle.service(MediaService.class).isBuffering();
    }

    @Test
    public void theAutostartSwitchDecidesWhetherThePlayerStarts() throws Exception {
        MainActivity activity = launch(null);
        SwitchCompat autostart = setting(activity, R.string.feature_app_settings_autostart);
        // The switch starts on, so the first click turns autostart off and the second turns it
        // back on.
        assertTrue(autostart.isChecked());
        autostart.performClick();
        assertFalse(autostarts(activity));
        setting(activity, R.string.feature_app_settings_autostart).performClick();
        assertTrue(autostarts(activity));
        MediaService.stop(activity);
        Idle.forMillis(300);
    }

    @Test
    public void thePodcastPlayerAutoplayFollowsTheSwitch() throws Exception {
        // The player binds the download service too: its plain intent reaches it.
        Intent download = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(download,
                download.getComponent(), Idle.service(DownloadService.class).onBind(download));
        MainActivity main = launch(null);
        select(main, "Podcasts");
        final ListView rows = (ListView) content(main).getView().findViewById(R.id.feedList);
        // Waits up to ten seconds for the podcast feed to load at least one row before the first
        // row is clicked.
        Idle.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 10000);
        rows.performItemClick(null, 0, 0);
        Idle.forMillis(200);
        content(main).getView().findViewById(R.id.feedFullScreenButton).performClick();
        // The full-screen button's intent is only recorded by Robolectric, so the podcast activity
        // is built here from the next started intent.
        AudioFeedActivity podcast = Robolectric.buildActivity(AudioFeedActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Idle.forMillis(200);
        // Autoplay starts off, so the later selected state can only come from the settings switch.
        assertFalse(podcast.findViewById(R.id.audioFeedPlayerAutoplayButton).isSelected());

        // The switch lives on the main activity while the podcast screen is a separate open
        // activity, so its button turning selected shows the change reached a running screen.
        setting(main, R.string.feature_app_settings_audio_autoplay).performClick();
        Idle.forMillis(100);
        assertTrue(podcast.findViewById(R.id.audioFeedPlayerAutoplayButton).isSelected());
        assertTrue(main.getSharedPreferences("settings", 0).getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false));
        MediaService.stop(main);
        Idle.forMillis(300);
    }

    @Test
    public void thePushSwitchReachesThePushServiceAndIsKept() throws Exception {
        MainActivity activity = launch(null);
        SwitchCompat push = setting(activity, R.string.feature_app_settings_push);
        // Push starts enabled on both the switch and the push manager, and notifications use the
        // launcher icon as their large icon.
        assertTrue(push.isChecked() && UAirship.shared().getPushManager().getUserNotificationsEnabled());
        assertEquals(R.drawable.ic_launcher, UAirship.shared().getPushManager().getNotificationFactory().getLargeIcon());
        push.performClick();
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        activity.finish();
        // A fresh launch reads the switch state again, so it still being off shows the choice was
        // kept beyond the finished activity.
        assertFalse(setting(launch(null), R.string.feature_app_settings_push).isChecked());
    }

    @Test
    public void theAnalyticsOptOutStopsEventsAlsoAfterARestart() throws Exception {
        MainActivity activity = launch(null);
        // SENT_FOR_TESTS collects sent hits; clearing it here means the next assert sees only what
        // the Settings menu tap sent.
        Tracker.SENT_FOR_TESTS.clear();
        SwitchCompat analytics = setting(activity, R.string.feature_app_settings_analytics);
        assertFalse("the menu tap is an event", Tracker.SENT_FOR_TESTS.isEmpty());
        analytics.performClick();
        // Cleared after the opt-out click, so any hit counted below comes from selecting More.
        Tracker.SENT_FOR_TESTS.clear();
        select(activity, "More");
        assertEquals(0, Tracker.SENT_FOR_TESTS.size());
        // A new process starts with analytics on: the stored opt-out holds after a restart.
        GoogleAnalytics.getInstance(activity).setAppOptOut(false);
        activity.finish();
        // Nothing may be sent even though the in-memory opt-out was just reset, so the relaunch
        // must restore the opt-out from storage.
        select(launch(null), "More");
        assertEquals(0, Tracker.SENT_FOR_TESTS.size());
    }
}
