/*
 * Checks that an RSS feature's request turns its feed into items, and that a geocoder request
 * gives a place name and its coordinates. Each test adds a request to the application's Volley
 * queue. The shared listener and error listener both write into the one slot of _result, whether
 * it receives the response or a VolleyError. Idle.until then runs the paused main looper until
 * that slot is filled, and the test casts what it finds there. An error also fills the slot and
 * ends the wait, so the cast that follows fails with it.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.AppConfigTest;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.volley.GeocoderRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    /**
     * Lambdas and anonymous listeners can't assign a local variable, so a final one-element array
     * is what they share. JUnit builds a new test instance for each method, so each test starts
     * with an empty slot.
     */
    private final Object[] _result = new Object[1];

    /**
     * This is generic only so that each test can name the response type its request expects. Every
     * listener it returns writes to the same slot.
     */
    private <T> Response.Listener<T> listener() {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                _result[0] = response;
            }
        };
    }

    private final Response.ErrorListener _error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            _result[0] = error;
        }
    };

    @Test
    @SuppressWarnings("unchecked")
    public void rssFeedIsParsedIntoItemsByItsTagSettings() throws Exception {
        AppConfig config = AppConfigTest.load();
        RssFeed news = (RssFeed) config.getFeatureForLink("13");
        ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue()
                .add(news.getFeedRequest(0, this.<List<FeedItem>>listener(), _error));
        // Volley delivers its response on the main looper, which Robolectric keeps paused. The
        // looper has to be idled before the slot can fill.
        Idle.until(() -> _result[0] != null, 10000);
        List<FeedItem> items = (List<FeedItem>) _result[0];
        // Four items must come back, and the first must have a title, some content and an image
        // link. This shows the feature's tag settings picked each field out of its feed.
        assertEquals(4, items.size());
        assertEquals("City council passes budget", items.get(0).getTitle());
        assertTrue(items.get(0).getContent().length() > 0);
        assertNotNull(items.get(0).getImageLink());
    }

    @Test
    public void geocoderAnswerGivesTheCityAndItsPosition() throws Exception {
        stubs.StubServer.start();
        ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue()
                .add(new GeocoderRequest("Downtown Kansas City", this.<GeocoderRequest.GeocodeResult>listener(), _error));
        Idle.until(() -> _result[0] != null, 10000);
        GeocoderRequest.GeocodeResult result = (GeocoderRequest.GeocodeResult) _result[0];
        assertEquals("Kansas City, MO", result.getName());
        // Latitude is compared within a tolerance of 1e-6, so small floating-point differences in
        // the parsed answer still pass.
        assertEquals(39.0997, result.getLocation().latitude, 1e-6);
    }
}
