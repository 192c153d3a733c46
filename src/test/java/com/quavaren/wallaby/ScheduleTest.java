/*
 * Robolectric tests of the time-based schedule features: the On Air item that follows the clock,
 * the day's schedule list with rollover at midnight, favourites and sharing across reloads,
 * behaviour while the feed fails, a weekly feed placed in the coming week, and the before/after
 * count limits. Tests that depend on the hour fix the local time by swapping the default time
 * zone, because the app reads the real clock in that zone. setUp saves the zone and tearDown
 * restores it, so a changed zone never leaks into other tests. list waits for the adapter to reach
 * a row count, and row builds one row from the adapter for reading.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfigTest;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.TimeFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Milliseconds in a day.
     */
    private static final long DAY = 86400000L;
    private TimeZone mZone;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        mZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** Sets the clock: the app reads the real time in the default zone, so a zone makes it this local time. */
    private static void localTimeIs(long millisOfDay) {
        // Works out the offset that makes the current UTC time of day equal the wanted one,
        // normalised into 0 to DAY. For example, at 14:00 UTC with a target of 09:59:45, the
        // difference is -14,415,000 ms, which folds to 71,985,000.
        long offset = ((millisOfDay - new Date().getTime() % DAY) % DAY + DAY) % DAY;
        // Offsets of half a day or more are shifted back by a day, keeping the zone within -12 h
        // to +12 h. The 71,985,000 above becomes -14,415,000, about -4 h, and 14:00 UTC reads as
        // 09:59:45 local.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= DAY / 2 ? offset - DAY : offset), "Set"));
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Returns null when the view is absent, so callers can poll before the row exists.
        return view != null ? view.getText().toString() : null;
    }

    private static ListView list(MainActivity activity, int rows) throws Exception {
        final ListView list = (ListView) LauncherTest.content(activity).getView().findViewById(R.id.feedList);
        // The feed loads asynchronously; the test waits up to ten seconds of real time for the
        // expected number of rows.
        Idle.until(() -> list.getAdapter().getCount() == rows, 10000);
        return list;
    }

    private static View row(ListView list, int position) {
        // A fresh row is built from the adapter each time, so it reflects the current item and
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void onAirShowsTheShowThatHasStartedAndMovesToTheNextAtItsStart() throws Exception {
        // Fifteen seconds before 10:00, Morning Edition is on and Midday Classics starts shortly.
        localTimeIs(10 * 3600000L - 15000);
        final MainActivity activity = LauncherTest.launch(null);
        Idle.until(() -> "Morning Edition".equals(text(activity.getWindow().getDecorView(), R.id.timeItemTitle)), 5000);
        assertEquals("6:00 AM - 10:00 AM", text(activity.getWindow().getDecorView(), R.id.timeItemDate));
        // The switch is posted for the next start: run the looper's clock along with the real one.
        Idle.until(() -> {
            // Each poll advances the looper 20 ms so that the switch, posted for the next start,
            // runs once real time reaches 10:00; the 30 s limit leaves room for the 15 s wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return "Midday Classics".equals(text(activity.getWindow().getDecorView(), R.id.timeItemTitle));
        }, 30000);
        assertEquals("10:00 AM - 3:00 PM", text(activity.getWindow().getDecorView(), R.id.timeItemDate));
    }

    @Test
    public void theListShowsTheDaysShowsWithTheirTimesRollsOverAndOpensALink() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        LauncherTest.select(activity, "Schedule");
        final ListView list = list(activity, 5);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add(text(row(list, i), R.id.timeItemTitle) + " " + text(row(list, i), R.id.timeItemDate));
            // Every listed show must start on today's date in the current zone.
            assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
                    new SimpleDateFormat("yyyyMMdd").format(((TimeItem) list.getAdapter().getItem(i)).getStartTime()));
        }
        assertEquals("[Overnight Mix 12:00 AM - 6:00 AM, Morning Edition 6:00 AM - 10:00 AM, "
                + "Midday Classics 10:00 AM - 3:00 PM, Drive Time 3:00 PM - 7:00 PM, Evening Jazz 7:00 PM - 11:59 PM]", rows.toString());

        // At the midnight after the first show the schedule rolls over and is read again.
        final Object shown = list.getAdapter().getItem(1);
        // Advancing a day of looper time passes midnight, so the rollover reload runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        // A reload replaces the items, so position 1 holding a different object shows the schedule
        // was read again.
        Idle.until(() -> list.getAdapter().getItem(1) != shown, 5000);

        // Tapping a show with a link opens it as a web page.
        list.performItemClick(row(list, 1), 1, 1);
        Idle.forMillis(300);
        assertTrue(LauncherTest.content(activity) instanceof WebLinkFragment);
    }

    @Test
    public void aShowIsFavouredAndSharedAndStaysFavouredWhenTheScheduleReloads() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        LauncherTest.select(activity, "Schedule");
        ListView list = list(activity, 5);
        row(list, 1).findViewById(R.id.timeItemFavoriteButton).performClick();
        // The click is checked against the shared favourites store, not just the button state.
        assertTrue(FavoriteManager.getInstance(activity, 60, true).isFavorite((TimeItem) list.getAdapter().getItem(1)));

        row(list, 1).findViewById(R.id.timeItemShareButton).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Morning Edition"));

        // A reload gives new items; the favourite is still known, and can be taken back.
        activity = LauncherTest.launch(null);
        LauncherTest.select(activity, "Schedule");
        list = list(activity, 5);
        View favorite = row(list, 1).findViewById(R.id.timeItemFavoriteButton);
        // After a relaunch the items are new objects, yet the same show is still marked, so
        // favourites are matched across reloads; the next row stays unmarked.
        assertTrue(favorite.isSelected());
        assertFalse(row(list, 2).findViewById(R.id.timeItemFavoriteButton).isSelected());
        favorite.performClick();
        assertFalse(FavoriteManager.getInstance(activity, 60, true).isFavorite((TimeItem) list.getAdapter().getItem(1)));
    }

    @Test
    public void onAirOnItsOwnScreenFavoursAndSharesNothingWhileItsFeedFails() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        // Clearing the request cache and stopping the server make the On Air load fail instead of
        // being served from stored responses.
        activity.getRequestQueue().getCache().clear();
        StubServer.stop();
        try {
            for (Feature feature : activity.getFeaturesWithParent(1)) {
                if (feature.getName().equals("On Air")) {
                    feature.onSelected(activity, activity);
                }
            }
            Idle.forMillis(1000);
            // Starts from clean started-activity state so that the assertion below sees only what
            // the share tap started.
            shadowOf(activity).clearNextStartedActivities();
            View screen = LauncherTest.content(activity).getView();
            screen.findViewById(R.id.timeItemFavoriteButton).performClick();
            screen.findViewById(R.id.timeItemShareButton).performClick();
            // With no loaded item, neither favourite nor share has anything to act on: nothing is
            // marked and nothing is started.
            assertFalse(screen.findViewById(R.id.timeItemFavoriteButton).isSelected());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void aWeeklyFeedPlacesShowsOnTheirDaysInTheComingWeek() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        LauncherTest.select(activity, "Weekly Schedule");
        ListView list = list(activity, 6);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long previous = 0;
        // The weekly list alternates day headers and shows, so odd positions 1, 3 and 5 are shows,
        // each right after its header.
        for (int i = 1; i < 6; i += 2) {
            // Each show has its day's header before it.
            assertTrue(list.getAdapter().getItem(i - 1) instanceof Date);
            TimeItem show = (TimeItem) list.getAdapter().getItem(i);
            String day = new SimpleDateFormat("EEEE", Locale.US).format(show.getStartTime());
            // Each show's id ends, after its first '-', with the lower-case English name of the
            // day it should fall on.
            assertEquals(show.getId(), show.getId().substring(show.getId().indexOf('-') + 1), day.toLowerCase(Locale.US));
            long start = show.getStartTime().getTime();
            // Every start lies from today's midnight up to seven days later and is later than the
            // one before, so the list is in time order within the coming week.
            assertTrue(start >= today.getTimeInMillis() && start < today.getTimeInMillis() + 7 * DAY && start > previous);
            previous = start;
            // The header row shows the first three letters of the day name.
            assertEquals(day.substring(0, 3), ((TextView) row(list, i - 1)).getText().toString());
        }
    }

    @Test
    public void aZeroCountLimitKeepsEveryShowOnItsSide() throws Exception {
        localTimeIs(10 * 3600000L - 15000);
        JsonObject onAir = AppConfigTest.featureJson("On Air");
        // Morning Edition is on: a before limit of 1 keeps it and all later shows, an after limit of 1 it and all earlier.
        String[] expected = {"[Morning Edition, Midday Classics, Drive Time, Evening Jazz]", "[Overnight Mix, Morning Edition]"};
        // Two passes: before=1 with after=0, then before=0 with after=1; each pass reads its
        // expected list at index 1 - before.
        for (int before = 1; before >= 0; before--) {
            onAir.getAsJsonObject("settings").addProperty("limit_before", before);
            onAir.getAsJsonObject("settings").addProperty("limit_after", 1 - before);
            TimeFeed feed = (TimeFeed) AppConfigTest.feature(onAir);
            final List<?>[] items = new List<?>[1];
            ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue()
                    .add(feed.getFeedRequest(response -> items[0] = response, null));
            Idle.until(() -> items[0] != null, 10000);
            List<String> titles = new ArrayList<>();
            for (Object item : items[0]) {
                titles.add(((TimeItem) item).getTitle());
            }
            // With a limit of 1 on one side and 0 on the other, the zero side is not cut: every
            // show on that side of the current one is kept.
            assertEquals(expected[1 - before], titles.toString());
        }
    }
}
