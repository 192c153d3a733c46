package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.TwitterPosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Idle.until(() -> LauncherTest.content(activity).getView() != null
                && ((ListView) LauncherTest.content(activity).getView().findViewById(id)).getCount() > 0, 10000);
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
        assertTrue(texts.get(0).startsWith("Winter festival"));
        assertTrue(texts.get(1).startsWith("Photos from the festival"));
        assertTrue(texts.get(3).startsWith("Morning Edition"));

        TwitterPosts two = new TwitterPosts(99, "Tweets", Feature.DisplayType.MENU_ITEM, null, null, null, 1,
                Feature.DetailDisplayType.NORMAL, 0, new JsonParser().parse(
                "{\"handles\": \"station,stationnews\", \"limit\": 2, \"include_replies\": true}").getAsJsonObject());
        activity.showFeatureFragment(two, TwitterPostListFragment.newIntance(two, false));
        Idle.forMillis(300);
        posts = list(activity, R.id.twitterList);
        assertEquals(2, posts.getCount());
        assertTrue(((TwitterPostListFragment.Tweet) posts.getItem(1)).text.startsWith("Photos from the festival"));
    }

    @Test
    public void facebookListsTheStubPosts() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        LauncherTest.select(activity, "Facebook");
        Adapter posts = list(activity, R.id.facebookPostsList);
        assertEquals(3, posts.getCount());
        assertTrue(((FacebookPost) posts.getItem(0)).getMessage().startsWith("Winter festival"));
        assertTrue(((FacebookPost) posts.getItem(2)).getMessage().startsWith("Thanks to all our members"));
    }
}
