package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    private static final String[] NEWEST = {"City council passes budget", "Photos: the winter festival",
            "Listen: the mayor on the air"};

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @Test
    public void homeListsTheFeedNewestFirstUpToItsLimit() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        Idle.until(() -> titles(content(activity)).size() == 3, 5000);
        assertEquals(java.util.Arrays.asList(NEWEST), titles(content(activity)));
    }

    @Test
    public void aTapOpensTheArticleAndNextShowsTheNext() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        Idle.until(() -> titles(content(activity)).size() == 3, 5000);
        tap(content(activity), NEWEST[1]);
        Idle.forMillis(300);
        RssFeedContainerFragment pager = find(activity.getSupportFragmentManager(), RssFeedContainerFragment.class);
        assertEquals(NEWEST[1], articleTitle(pager));
        page(pager).getView().findViewById(R.id.feedItemDetailNextArticle).performClick();
        Idle.forMillis(500);
        assertEquals(NEWEST[2], articleTitle(pager));
    }

    @Test
    public void anAudioItemPlaysAndPauses() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        Idle.until(() -> titles(content(activity)).size() == 3, 5000);
        tap(content(activity), NEWEST[2]);
        Idle.forMillis(300);
        View play = page(find(activity.getSupportFragmentManager(), RssFeedContainerFragment.class))
                .getView().findViewById(R.id.feedItemMediaPlayerPlayButton);
        play.performClick();
        final MediaService service = Idle.service(MediaService.class);
        Idle.until(() -> service.isPlaying() && play.isSelected(), 10000);
        assertEquals("http://127.0.0.1:8765/media/silence/30.mp3", service.getOriginalStreamUrl());
        play.performClick();
        Idle.until(() -> service.isPaused() && !play.isSelected(), 5000);
    }

    @Test
    public void aFavouriteIsKeptAndListed() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        RssFeedFragment list = showNews(activity);
        Idle.until(() -> titles(list.getView()).size() == 3, 5000);
        ViewGroup row = (ViewGroup) row(list.getView(), NEWEST[1]);
        row.findViewById(R.id.feedItemFavoriteButton).performClick();
        list.getView().findViewById(R.id.feedFavoritesButton).performClick();
        Idle.forMillis(300);
        assertEquals(java.util.Collections.singletonList(NEWEST[1]), titles(list.getView()));

        // Kept: a new screen of the feature lists it among its favourites.
        RssFeedFragment again = showNews(LauncherTest.launch(null));
        again.getView().findViewById(R.id.feedFavoritesButton).performClick();
        Idle.forMillis(300);
        assertEquals(java.util.Collections.singletonList(NEWEST[1]), titles(again.getView()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFeedShowsTheCachedItemsWhenTheServerIsDown() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        Idle.until(() -> titles(content(activity)).size() == 3, 5000);
        StubServer.stop();
        try {
            // The parsed list kept for three minutes is gone, as after a while.
            java.lang.reflect.Field age = RssFeed.class.getDeclaredField("__cacheAge");
            age.setAccessible(true);
            ((android.support.v4.util.SimpleArrayMap<Integer, Long>) age.get(null)).clear();
            RssFeedFragment list = showNews(activity);
            Idle.until(() -> titles(list.getView()).size() == 3, 10000);
            assertEquals(java.util.Arrays.asList(NEWEST), titles(list.getView()));
        } finally {
            StubServer.start();
        }
    }

    /** The News feature of Home shown on its own, as a full list. */
    private static RssFeedFragment showNews(MainActivity activity) throws Exception {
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
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.feedItemTitle) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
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
        if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
    }

    /** The row of a title, as the user taps it. */
    static View row(View root, String title) {
        if (root instanceof ListView) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (titles(list.getChildAt(i)).contains(title)) {
                    return list.getChildAt(i);
                }
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (titles(child).contains(title)) {
                    return child.hasOnClickListeners() ? child : row(child, title);
                }
            }
        }
        throw new AssertionError(title + " not shown");
    }

    private static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            F found = fragment != null ? find(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Fragment page(RssFeedContainerFragment pager) {
        int current = ((ViewPager) pager.getView()).getCurrentItem();
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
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
