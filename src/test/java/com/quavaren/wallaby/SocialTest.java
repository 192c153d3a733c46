/*
 * Checks the social features against the stub server's data. The Twitter list merges its handles'
 * posts newest first, leaves out replies and honours a limit, and the Facebook list shows the stub
 * posts. The SoundCloud feature lists tracks and plays one through the media service. When a
 * favourite is refused for a revoked token, it runs the connect flow in a separate web view screen
 * and stores the new token. The list helper waits for a fragment's list to fill before the tests
 * read its adapter.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.TwitterPosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    private static Adapter list(final MainActivity activity, final int id) throws Exception {
        // The content view and list are looked up again on each poll, because the view can be null
        // before the fragment creates it.
        Idle.until(() -> LauncherTest.content(activity).getView() != null
                && ((ListView) LauncherTest.content(activity).getView().findViewById(id)).getCount() > 0, 10000);
        // Returns the adapter rather than the ListView, so callers read items by position.
        return ((ListView) LauncherTest.content(activity).getView().findViewById(id)).getAdapter();
    }

    @Test
    public void twitterListsTheHandlesPostsNewestFirstCutToTheLimit() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        LauncherTest.select(activity, "Twitter");
        Adapter posts = list(activity, R.id.twitterList);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < posts.getCount(); i++) {
            texts.add(((TwitterPostListFragment.Tweet) posts.getItem(i)).text);
        }
        // Both handles, merged newest first; the reply is left out.
        assertEquals(4, texts.size());
        // Positions 0, 1 and 3 fix the merged order across the two handles; position 2 is not
        // checked.
        assertTrue(texts.get(0).startsWith("Winter festival"));
        assertTrue(texts.get(1).startsWith("Photos from the festival"));
        assertTrue(texts.get(3).startsWith("Morning Edition"));
        // A post opens its page inside the app (content display type 1).
        ((ListView) LauncherTest.content(activity).getView().findViewById(R.id.twitterList)).performItemClick(null, 0, 0);
        Idle.forMillis(300);
        assertTrue(LauncherTest.content(activity) instanceof WebLinkFragment);

        // Built directly with a limit of 2 and replies allowed, so the limit cuts the merged list
        // to two rows whatever else is included.
        TwitterPosts two = new TwitterPosts(99, "Tweets", Feature.DisplayType.MENU_ITEM, null, null, null, 1,
                Feature.DetailDisplayType.NORMAL, 0, new JsonParser().parse(
                "{\"handles\": \"station,stationnews\", \"limit\": 2, \"include_replies\": true}").getAsJsonObject());
        // Shown through showFeatureFragment, not the menu, because this feature exists only in the
        // test.
        activity.showFeatureFragment(two, TwitterPostListFragment.newInstance(two, false));
        Idle.forMillis(300);
        // The adapter is fetched again, since the old one belongs to the replaced fragment.
        posts = list(activity, R.id.twitterList);
        assertEquals(2, posts.getCount());
        assertTrue(((TwitterPostListFragment.Tweet) posts.getItem(1)).text.startsWith("Photos from the festival"));
    }

    @Test
    public void facebookListsTheStubPosts() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        LauncherTest.select(activity, "Facebook");
        Adapter posts = list(activity, R.id.facebookPostsList);
        // Three stub posts; the first and last messages pin the order.
        assertEquals(3, posts.getCount());
        assertTrue(((FacebookPost) posts.getItem(0)).getMessage().startsWith("Winter festival"));
        assertTrue(((FacebookPost) posts.getItem(2)).getMessage().startsWith("Thanks to all our members"));
    }

    @Test
    public void soundCloudListsTheTracksPlaysOneAndFavoritesItAfterConnecting() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        // A token that the server no longer knows: the favourite is refused and connect runs.
        activity.getSharedPreferences("soundcloudtoken", 0).edit()
                .putString("soundcloudtoken", "{\"access_token\": \"revoked\"}").commit();
        // The SoundCloud feature is found among the children of parent 1 and selected directly;
        // its content shows a list under android.R.id.list.
        for (Feature feature : activity.getFeaturesWithParent(1)) {
            if (feature.getName().equals("SoundCloud")) {
                feature.onSelected(activity, activity);
            }
        }
        Adapter tracks = list(activity, android.R.id.list);
        assertEquals(3, tracks.getCount());
        SoundCloudTrack track = (SoundCloudTrack) tracks.getItem(0);
        assertEquals("Paper Boats (live)", track.getTitle());

        ListView list = (ListView) LauncherTest.content(activity).getView().findViewById(android.R.id.list);
        // The click is given the adapter's own view for row 0 rather than null.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final MediaService media = Idle.service(MediaService.class);
        // Playing alone is not enough: the service's stream URL must equal the track's URL built
        // with the stub client id, so the tapped track is what plays.
        Idle.until(() -> media.isPlaying() && track.getStreamUrl("stub-client-id").equals(media.getStreamUrl()), 10000);

        LauncherTest.content(activity).getView().findViewById(R.id.soundCloudPlayerShareButton).performClick();
        // The share button opens an AlertDialog whose first choice must be the share-on-SoundCloud
        // label; choosing it tries the favourite with the revoked token.
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(activity.getString(R.string.feature_soundcloud_share_on_soundcloud), choices.getItemAtPosition(0));
        choices.performItemClick(null, 0, 0);
        Intent connect = null;
        // The connect screen starts only after the refused request returns, so the next started
        // activity is polled every 100 ms for up to ten seconds.
        for (long end = System.currentTimeMillis() + 10000; connect == null && System.currentTimeMillis() < end; ) {
            Idle.forMillis(100);
            connect = shadowOf(activity).getNextStartedActivity();
        }
        // By then the refused token has been removed from the preferences.
        assertEquals(null, activity.getSharedPreferences("soundcloudtoken", 0).getString("soundcloudtoken", null));

        // The connect page, in a web view of its own screen, signs in and redirects with a code.
        Activity container = Robolectric.buildActivity(FragmentContainerActivity.class, connect).setup().get();
        WebView web = (WebView) container.findViewById(R.id.webLinkWebView);
        // The web view's last URL is opened directly with redirects off, so the stub's 302 and its
        // Location header can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The Location is then passed to the web view client as the next page load.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        // The client finishes the connect screen on that redirect.
        assertTrue(container.isFinishing());
        // Robolectric does not route results between built activities, so the connect screen's
        // result code and intent are delivered to the main activity by hand.
        shadowOf(activity).receiveResult(connect, shadowOf(container).getResultCode(), shadowOf(container).getResultIntent());
        // Success shows the favourite-added toast, and the stored token then carries a refresh
        // token.
        Idle.until(() -> activity.getString(R.string.feature_soundcloud_favorite_added).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(activity.getSharedPreferences("soundcloudtoken", 0).getString("soundcloudtoken", "").contains("refresh_token"));
    }
}
