/*
 * Checks the post loader against the local test server, and checks that comment dates come out
 * right when two threads parse at once. The first test loads two handles, one of them unknown,
 * with a limit of two posts. It expects merged results, newest first, and handle info only for the
 * handle that answered.
 */
package com.quavaren.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.quavaren.wallaby.data.FacebookPost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookPostLoaderTest {

    @Test
    public void postsOfEveryHandleAreLoadedNewestFirstAndCutToTheLimit() throws Exception {
        StubServer.start();
        // The final argument 2 caps the merged list, so exactly two posts are expected back.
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

    @Test
    public void datesParsedOnTwoThreadsAtOnceStayRight() throws Exception {
        Callable<Boolean> parse = () -> {
            for (int i = 0; i < 5000; i++) {
                // i % 19 runs from 0 to 18, so the day runs from 10 to 28 and always has two
                // digits; for example, i = 25 gives day 16.
                String time = "2024-02-" + (10 + i % 19) + "T12:00:00";
                FacebookPost.Comment comment = new FacebookPost.Comment(new JSONObject("{id:1,from:{id:2,name:N},message:M,created_time:'"
                        + time + "+0000'}"));
                // The expected time comes from java.time, apart from the parser under test; the
                // +0000 offset in the input matches the Z used here.
                assertEquals(Instant.parse(time + "Z").toEpochMilli(), comment.date.getTime());
            }
            return true;
        };
        // Running the same 5000 parses on two threads at once makes any state shared between
        // parses show up as a wrong time.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        for (Future<Boolean> done : pool.invokeAll(Arrays.asList(parse, parse))) {
            // get rethrows an assertion failure from either thread, wrapped in ExecutionException,
            // so the test fails.
            assertTrue(done.get());
        }
        pool.shutdown();
    }
}
