/*
 * Tests the XML feed pager. The ticker inside Home shows three html panels in feed order, and the
 * Promos feature shows two panels with a matching row of dots. Panels change on a timer and wrap
 * round, and a tapped panel opens its link either in an outside browser or in the app's web
 * fragment. pager waits for the adapter to hold an exact panel count. panel has the adapter
 * instantiate a position directly, so any panel can be read or clicked whether or not it is on
 * screen.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class XmlFeedTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    private static ViewPager pager(View root, int panels) throws Exception {
        final ViewPager pager = (ViewPager) root.findViewById(R.id.xmlFeedPager);
        // Waits up to ten seconds for the adapter to report exactly this count; a larger count
        // keeps waiting.
        Idle.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == panels, 10000);
        return pager;
    }

    private static View panel(ViewPager pager, int position) {
        // instantiateItem returns the panel's view here, so it can be cast and used directly.
        return (View) pager.getAdapter().instantiateItem(pager, position);
    }

    private static ViewPager promos(MainActivity activity) throws Exception {
        LauncherTest.select(activity, "Promos");
        // The feed has three panels; the feature's limit is two.
        return pager(LauncherTest.content(activity).getView(), 2);
    }

    @Test
    public void thePanelsOfTheFeedAreShownInOrderUpToTheLimit() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        // The ticker inside Home: html panels, in the feed's order.
        ViewPager ticker = pager(activity.getWindow().getDecorView(), 3);
        String[] texts = {"Morning Edition with Jo Reed", "Winter festival", "Become a member"};
        for (int i = 0; i < 3; i++) {
            // Each ticker panel is a WebView filled through loadDataWithBaseURL, and its html must
            // contain the text of its place in the feed.
            assertTrue(shadowOf((WebView) panel(ticker, i)).getLastLoadDataWithBaseURL().data.contains(texts[i]));
        }
        ViewPager promos = promos(activity);
        ViewGroup dots = (ViewGroup) LauncherTest.content(activity).getView().findViewById(R.id.xmlFeedDotsBottom);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // Two dots, following the limited panel count rather than the feed's three panels.
        assertEquals(2, dots.getChildCount());
    }

    @Test
    public void thePanelSwitchesAfterTheSetDuration() throws Exception {
        ViewPager pager = promos(LauncherTest.launch(null));
        assertEquals(0, pager.getCurrentItem());
        // The main looper's clock is advanced: panel 0 still shows at 3900 ms, panel 1 at 4100 ms,
        // and 4 s later the pager is back on 0, since there are only two panels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aPanelsLinkOpensOutsideWhenItSaysRedirectElseInTheApp() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        ViewPager pager = promos(activity);
        Uri members = Uri.parse("http://127.0.0.1:8765/pages/members.html");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser activity is registered for the members link so that the ACTION_VIEW intent
        // resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, members), browser);

        // Panel 1's link is the one that opens outside, so its click records a view intent for the
        // members page.
        panel(pager, 1).performClick();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(members, external.getData());

        // Panel 0 opens inside the app: the content becomes a WebLinkFragment with the promo page
        // in its URL argument.
        panel(pager, 0).performClick();
        Idle.forMillis(300);
        assertTrue(LauncherTest.content(activity) instanceof WebLinkFragment);
        assertEquals("http://127.0.0.1:8765/pages/promo.html",
                LauncherTest.content(activity).getArguments().getString("com.quavaren.wallaby.URL"));
    }
}
