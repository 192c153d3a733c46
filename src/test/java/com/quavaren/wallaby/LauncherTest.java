/*
 * Launches MainActivity the way the system does and checks the launcher screen: the Home feature,
 * the drawer menu, deep links, back navigation and falling back to a cached config. The static
 * helpers launch, menu, select and content are also used by the location, podcast and
 * recently-played tests. launch must come first, because menu and select read the drawer's adapter
 * and content reads the fragment in mainContent. Each test starts the stub server in setUp, and
 * the server-down test restarts it in finally so later tests find it running.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    /** Starts the launcher as the system does and waits for the config to show. */
    public static MainActivity launch(Uri link) throws Exception {
        // The package manager's launch intent is the one the system would send, so the activity is
        // reached through its launcher entry. Passing null as the link gives a plain start.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setData(link);
        // The media service is registered before setup() creates the activity, so a bind made
        // during creation reaches the shared instance.
        Idle.service(com.quavaren.media.MediaService.class);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Because && binds tighter than ||, the wait ends when the menu has entries, or when the
        // message view is visible and also shows the config_error text.
        Idle.until(() -> menu(activity).size() > 0 || activity.findViewById(R.id.message).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.message)).getText().toString().equals(activity.getString(R.string.config_error)), 15000);
        // The extra 300 ms lets work posted after the config loads run before the caller checks
        // the screen.
        Idle.forMillis(300);
        return activity;
    }

    public static List<String> menu(MainActivity activity) {
        ListView menu = (ListView) activity.findViewById(R.id.menu);
        List<String> names = new ArrayList<>();
        // The adapter is checked for null on every pass, so a menu with no adapter yet gives an
        // empty list instead of throwing.
        for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
            // Entries are compared by their string form, which is what select and the tests match
            // names against.
            names.add(String.valueOf(menu.getAdapter().getItem(i)));
        }
        return names;
    }

    /** Taps a menu item by its name, as a user does in the drawer. */
    public static void select(MainActivity activity, String name) throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.menu);
        // indexOf takes the first entry with that name. The assertion fails the test when the name
        // is missing, before any click happens.
        int position = menu(activity).indexOf(name);
        assertTrue(name + " in the menu", position >= 0);
        // The click passes no row view and uses the position as the item id.
        menu.performItemClick(null, position, position);
        Idle.forMillis(300);
    }

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    @Test
    public void startsWithTheHomeFeatureAndTheMenu() throws Exception {
        MainActivity activity = launch(null);
        assertTrue(content(activity) instanceof ScrollingContainerFragment);
        List<String> menu = menu(activity);
        assertEquals("Home", menu.get(0));
        assertTrue(menu.contains("More") && menu.contains("Settings"));
        // A feature reserved for members must stay out of the menu of a user who hasn't signed in.
        assertFalse("members only", menu.contains("Members Lounge"));
        // The config is handed on to the other screens and their stored api settings.
        assertTrue(activity.getIntent().hasExtra("com.quavaren.wallaby.APP_CONFIG"));
        assertTrue(activity.getSharedPreferences("settings", 0).getString("apis", "").contains("consumer_key"));

        select(activity, "More");
        assertTrue(content(activity) instanceof ButtonContainerFragment);
        // Selecting a feature also puts its name in the toolbar title.
        assertEquals("More", ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void aButtonInAButtonContainerOpensItsChild() throws Exception {
        MainActivity activity = launch(null);
        select(activity, "More");
        Fragment more = content(activity);
        AdapterView<?> list = (AdapterView<?>) more.getView().findViewById(R.id.buttonContainerListView);
        list.performItemClick(null, 0, 0);
        Idle.forMillis(300);
        assertTrue(content(activity) instanceof WebLinkFragment);
        // Back pops the child fragment, and assertEquals checks the very same "More" fragment
        // instance returns, not a new one.
        activity.onBackPressed();
        Idle.forMillis(300);
        assertEquals(more, content(activity));
    }

    @Test
    public void leavingTheButtonsWhileTheyFlipToTilesIsSafe() throws Exception {
        MainActivity activity = launch(null);
        select(activity, "More");
        // The tile button starts a flip, and Home is chosen before that flip has run. The one
        // second of looper time afterwards runs the flip's pending tasks against the replaced
        // fragment. The test passes only if that throws nothing and Home remains shown.
        activity.findViewById(R.id.buttonContainerTileButton).performClick();
        select(activity, "Home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(content(activity) instanceof ScrollingContainerFragment);
    }

    @Test
    public void aDeepLinkOpensItsFeature() throws Exception {
        // The launch intent carries a deep link to the More feature instead of opening Home.
        MainActivity activity = launch(Uri.parse("wallaby://feature/more"));
        assertTrue(content(activity) instanceof ButtonContainerFragment);
    }

    @Test
    public void aStationServerThatIsDownShowsTheCachedConfigOrAMessage() throws Exception {
        // Volley's disk cache outlives a test: start from an empty one.
        ((com.quavaren.volley.VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue().getCache().clear();
        StubServer.stop();
        try {
            // With the server down and the cache empty there is no config at all, so the message
            // is shown.
            MainActivity activity = launch(null);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
            // One launch with the server up stores the config in Volley's cache.
            StubServer.start();
            launch(null);
            StubServer.stop();
            // The server is down again, so this launch can only show the config it cached a moment
            // ago: the message stays hidden and Home appears.
            activity = launch(null);
            assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
            assertTrue(content(activity) instanceof ScrollingContainerFragment);
        } finally {
            // The server is restarted even when an assertion fails, so later tests don't run
            // against a stopped server.
            StubServer.start();
        }
    }
}
