/*
 * Robolectric tests of the RSS news feature against the stub server: the Home list, opening an
 * article in a pager and paging onward, playing an audio item through MediaService, favourites and
 * sharing, and falling back to stored items when the server is down. The helpers walk view trees
 * instead of relying on ids of particular rows. titles collects visible title views, including
 * ListView rows built from the adapter. row and tap find and click the row that shows a title.
 * find and page locate the article pager and its current page among nested fragment managers.
 * Because parsed feeds live in a static cache, every test clears it first so that a test's feed
 * load is its own.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RssFeed;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    /**
     * The three newest items in the stub feed, in the order the list shows them.
     */
    private static final String[] NEWEST = {"City council passes budget", "Photos: the winter festival",
            "Listen: the mayor on the air"};

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Without this a feed parsed by an earlier test in the same process would be served again,
        // hiding a new load.
        clearParsedFeeds();
    }

    /** Parsed lists are kept in memory for three minutes, across tests too: as after them. */
    @SuppressWarnings("unchecked")
    private static void clearParsedFeeds() throws Exception {
        // The cache map is private and static, so reflection is the only way to reach it.
        java.lang.reflect.Field age = RssFeed.class.getDeclaredField("__cacheAge");
        age.setAccessible(true);
        ((android.support.v4.util.SimpleArrayMap<Integer, Long>) age.get(null)).clear();
    }

    @Test
    public void homeListsTheFeedNewestFirstUpToItsLimit() throws Exception {
        MainActivity activity = home();
        assertEquals(Arrays.asList(NEWEST), titles(content(activity)));
    }

    @Test
    public void aTapOpensTheArticleAndNextShowsTheNext() throws Exception {
        MainActivity activity = home();
        tap(content(activity), NEWEST[1]);
        Idle.forMillis(300);
        // The article pager may sit inside nested fragments, so it is searched for rather than
        // read from the top level.
        RssFeedContainerFragment pager = find(activity.getSupportFragmentManager(), RssFeedContainerFragment.class);
        assertEquals(NEWEST[1], articleTitle(pager));
        // Next on the current page moves the pager on, so the title read afterwards is the
        // following item's.
        page(pager).getView().findViewById(R.id.feedItemDetailNextArticle).performClick();
        Idle.forMillis(500);
        assertEquals(NEWEST[2], articleTitle(pager));
    }

    @Test
    public void anAudioItemPlaysAndPausesAndIsNotUpdatedWhileStopped() throws Exception {
        Idle.dropEarlierReceivers();
        MainActivity activity = home();
        tap(content(activity), NEWEST[2]);
        Idle.forMillis(300);
        View play = page(find(activity.getSupportFragmentManager(), RssFeedContainerFragment.class))
                .getView().findViewById(R.id.feedItemMediaPlayerPlayButton);
        play.performClick();
        MediaService service = Idle.service(MediaService.class);
        // Both conditions are waited on together: the service playing and the button shown
        // selected as playing.
        Idle.until(() -> service.isPlaying() && play.isSelected(), 10000);
        // The stream URL the service reports is the item's enclosure on the stub server.
        assertEquals("http://127.0.0.1:8765/media/silence/30.mp3", service.getOriginalStreamUrl());
        play.performClick();
        Idle.until(() -> service.isPaused() && !play.isSelected(), 5000);

        // Playing on while the screen is stopped, nothing is updated.
        play.performClick();
        Idle.until(() -> service.isPlaying() && play.isSelected(), 5000);
        // Pausing and stopping through the instrumentation puts the activity in the stopped state
        // while playback goes on.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time, ZERO means no task is left queued, so nothing keeps
        // scheduling progress updates while stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aFavouriteIsKeptAndListedAndAnItemShared() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        RssFeedFragment list = showNews(activity);
        // The full list is loaded asynchronously, so the test waits until all three titles are
        // there.
        Idle.until(() -> titles(list.getView()).size() == 3, 5000);
        View row = row(list.getView(), NEWEST[1]);
        row.findViewById(R.id.feedItemShareButton).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Shared text is the item's title, a space, and its link.
        assertEquals(NEWEST[1] + " http://127.0.0.1:8765/pages/promo.html", send.getStringExtra(Intent.EXTRA_TEXT));
        row.findViewById(R.id.feedItemFavoriteButton).performClick();
        list.getView().findViewById(R.id.feedFavoritesButton).performClick();
        Idle.forMillis(300);
        // With favourites shown, only the item just marked remains.
        assertEquals(Collections.singletonList(NEWEST[1]), titles(list.getView()));

        // Kept for a new screen of the feature.
        RssFeedFragment again = showNews(LauncherTest.launch(null));
        again.getView().findViewById(R.id.feedFavoritesButton).performClick();
        Idle.forMillis(300);
        assertEquals(Collections.singletonList(NEWEST[1]), titles(again.getView()));
    }

    @Test
    public void theFeedShowsTheCachedItemsWhenTheServerIsDown() throws Exception {
        MainActivity activity = home();
        StubServer.stop();
        try {
            // Clearing the parsed lists after the stop forces a new load, which can only succeed
            // from what was stored by the earlier load in home().
            clearParsedFeeds();
            RssFeedFragment list = showNews(activity);
            Idle.until(() -> titles(list.getView()).size() == 3, 10000);
            assertEquals(Arrays.asList(NEWEST), titles(list.getView()));
        } finally {
            // The server is restarted even on failure so the following tests are not left without
            // it.
            StubServer.start();
        }
    }

    /** The launcher with Home's news rows shown. */
    private static MainActivity home() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        // Home shows three news rows once the feed has loaded; waiting for them keeps later taps
        // from racing the load.
        Idle.until(() -> titles(content(activity)).size() == 3, 5000);
        return activity;
    }

    /** The News feature of Home shown on its own, as a full list. */
    private static RssFeedFragment showNews(MainActivity activity) throws Exception {
        // Features with parent 1 are searched by name for News; if none matches, an AssertionError
        // is thrown.
        for (Feature feature : activity.getFeaturesWithParent(1)) {
            if ("News".equals(feature.getName())) {
                RssFeedFragment fragment = RssFeedFragment.newInstance((RssFeed) feature, false);
                activity.showFeatureFragment(feature, fragment);
                Idle.forMillis(300);
                return fragment;
            }
        }
        throw new AssertionError("no News feature");
    }

    private static View content(MainActivity activity) {
        return LauncherTest.content(activity).getView();
    }

    /** The row titles shown, in order. */
    static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        collect(root, titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        // Hidden or gone views and their subtrees are skipped, so only what the user can see is
        // counted.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.feedItemTitle) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows are built from the adapter instead of read from the attached children, so every
            // item counts, whether or not it has been laid out.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), titles);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /** Taps the row of a title. */
    static void tap(View root, String title) {
        View row = row(root, title);
        // Items of a ListView respond through performItemClick with their position, not through
        // their own click listener.
        if (row.getParent() instanceof ListView) {
            ((ListView) row.getParent()).performItemClick(row, ((ListView) row.getParent()).getPositionForView(row), 0);
        } else {
            row.performClick();
        }
    }

    /** The row of a title, as the user taps it. */
    static View row(View root, String title) {
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            if (titles(child).contains(title)) {
                // The child that contains the title is returned if it is clickable or is a
                // ListView item; otherwise the search descends into it to find the tappable view.
                return child.hasOnClickListeners() || root instanceof ListView ? child : row(child, title);
            }
        }
        throw new AssertionError(title + " not shown");
    }

    private static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        F found = null;
        for (Fragment fragment : manager.getFragments()) {
            // Depth first: the first match is kept and later fragments are passed over, null
            // entries in the list are skipped, and each fragment's child fragments are searched
            // when the fragment itself is not of the type.
            found = found != null || fragment == null ? found
                    : type.isInstance(fragment) ? type.cast(fragment) : find(fragment.getChildFragmentManager(), type);
        }
        return found;
    }

    private static Fragment page(RssFeedContainerFragment pager) {
        int current = ((ViewPager) pager.getView()).getCurrentItem();
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            // Pages are matched by the index stored in their arguments, because the child fragment
            // list need not be in pager order.
            if (fragment != null && fragment.getArguments().getInt("com.quavaren.wallaby.INDEX") == current) {
                return fragment;
            }
        }
        throw new AssertionError("no page " + current);
    }

    private static String articleTitle(RssFeedContainerFragment pager) {
        return ((TextView) page(pager).getView().findViewById(R.id.feedItemDetailTitle)).getText().toString();
    }
}
