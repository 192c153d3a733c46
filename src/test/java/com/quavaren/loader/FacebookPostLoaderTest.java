package com.quavaren.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.quavaren.wallaby.data.FacebookPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookPostLoaderTest {

    @Test
    public void postsOfEveryHandleAreLoadedNewestFirstAndCutToTheLimit() throws Exception {
        StubServer.start();
        FacebookPostLoader loader = new FacebookPostLoader(RuntimeEnvironment.getApplication(),
                Arrays.asList("stationpage", "nobody"), new AccessToken("100200300|stub-client-token", "100200300", null), 2);
        ArrayList<FacebookPost> posts = loader.loadInBackground();
        assertEquals(2, posts.size());
        assertEquals("Winter festival this Saturday!", posts.get(0).getMessage());
        assertTrue(posts.get(0).getDate().after(posts.get(1).getDate()));
        // The unknown handle fails on its own and leaves no info behind.
        assertEquals("Station Radio", loader.getHandleInfoMap().get("stationpage").name);
        assertFalse(loader.getHandleInfoMap().containsKey("nobody"));
    }
}
