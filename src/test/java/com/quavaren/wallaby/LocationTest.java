/*
 * Tests the location list of the "Find Us" feature. setUp launches the app and records the URL of
 * every request the Volley queue finishes. It then selects "Find Us" among the features whose
 * parent is 2 and denies the permissions it asks for, so distances are measured from the default
 * location. list() waits until the first row carries an expected name, which also covers the list
 * being re-sorted after a search. The assertions then check the order, the distance in miles, the
 * request URL carrying the position, opening a row's link, and geocoding a typed place.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * The listener adds to this list from whichever thread finishes a request while the test
     * thread reads it. A copy-on-write list lets contains and toString run during those additions.
     */
    private final List<String> _urls = new CopyOnWriteArrayList<>();
    private MainActivity _activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        _activity = LauncherTest.launch(null);
        _activity.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<Object> request) {
                _urls.add(request.getUrl());
            }
        });
        // "Find Us" is a button of "More"; the user declines to share the device's location.
        for (Feature feature : _activity.getFeaturesWithParent(2)) {
            if ("Find Us".equals(feature.getName())) {
                // The activity is passed for both arguments.
                feature.onSelected(_activity, _activity);
            }
        }
        Idle.forMillis(300);
        ShadowActivity.PermissionsRequest asked = shadowOf(_activity).getLastRequestedPermission();
        // Both answers are denied, so the feature falls back to its default location instead of
        // the device's.
        _activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    }

    private ListView list(String first) throws Exception {
        final ListView list = (ListView) LauncherTest.content(_activity).getView().findViewById(R.id.locationList);
        final String name = first;
        // The wait ends only when the expected name is first, not merely when rows exist. After a
        // search, the old order would otherwise pass too early.
        Idle.until(() -> list.getCount() > 0 && name.equals(((LocationItem) list.getItemAtPosition(0)).getName()), 10000);
        return list;
    }

    @Test
    public void listsTheNearestFirstFromTheDefaultLocationInMilesWithinTheMaximum() throws Exception {
        ListView list = list("Main Studio");
        assertEquals(2, list.getCount());
        assertEquals("Capitol Bureau", ((LocationItem) list.getItemAtPosition(1)).getName());
        View row = list.getAdapter().getView(1, null, list);
        // The distance is shown in miles with one decimal place.
        assertEquals("27.2 mi", ((TextView) row.findViewById(R.id.locationItemDistance)).getText().toString());
        // The feed asks for the location: it is put into the url.
        assertTrue(_urls.toString(), _urls.contains("http://127.0.0.1:8765/feeds/locations.xml?lat=38.9517&lng=-92.3341"));
        // A row with a link opens it.
        list.performItemClick(row, 1, 1);
        Idle.forMillis(300);
        assertTrue(LauncherTest.content(_activity) instanceof WebLinkFragment);
    }

    @Test
    public void aTypedPlaceIsGeocodedAndTheListSortedFromThere() throws Exception {
        list("Main Studio");
        Fragment fragment = LauncherTest.content(_activity);
        ((EditText) fragment.getView().findViewById(R.id.locationSearch)).setText("Jefferson City, MO");
        fragment.getView().findViewById(R.id.locationSearchButton).performClick();
        // Waiting for "Capitol Bureau" to come first shows that the new order has arrived.
        ListView list = list("Capitol Bureau");
        assertEquals("Main Studio", ((LocationItem) list.getItemAtPosition(1)).getName());
        // The header shows the searched place after the word "Near".
        assertEquals("Near Jefferson City, MO", ((TextView) fragment.getView().findViewById(R.id.locationCurrent)).getText().toString());
    }
}
