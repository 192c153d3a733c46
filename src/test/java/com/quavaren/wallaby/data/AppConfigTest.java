/*
 * Tests AppConfig parsing and provides helpers that other tests use. load fetches the stub config
 * through the app's own Volley queue and request class, featureJson reads one feature's JSON
 * straight from the stub data file, and feature deserializes it as the config would. The tests
 * check that every feature and api type is parsed, that menu items are sorted, and that the banner
 * with id 42 is dropped from the fetched copy but kept in the cached one. They also check that
 * user-level features are filtered and that configs and features survive parcels and numbers with
 * no enum constant.
 */
package com.quavaren.wallaby.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.Idle;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * The cache lookups below are keyed on this exact URL; a different query finds nothing.
     */
    static final String URL = "http://127.0.0.1:8765/config.json";

    /** Loads the stub station's config through the app's own request and queue. */
    public static AppConfig load() throws Exception {
        StubServer.start();
        // A one-element array lets the anonymous listener hand its result back to this method.
        final AppConfig[] result = new AppConfig[1];
        RequestQueue queue = ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue();
        // No error listener is given, so only a successful response ends the wait.
        queue.add(new AppConfig.AppConfigRequest(URL, null, new Response.Listener<AppConfig>() {
            @Override
            public void onResponse(AppConfig response) {
                result[0] = response;
            }
        }, null));
        Idle.until(() -> result[0] != null, 10000);
        return result[0];
    }

    /** The stub config's feature of this name, as JSON that a test may change before {@link #feature}. */
    public static JsonObject featureJson(String name) throws Exception {
        // The data file is read relative to the working directory and parsed again on every call,
        // so a caller's changes touch only its own copy.
        for (JsonElement f : new JsonParser().parse(new FileReader("stubs/server/data/config.json")).getAsJsonObject().getAsJsonArray("features")) {
            if (name.equals(f.getAsJsonObject().get("name").getAsString())) {
                return f.getAsJsonObject();
            }
        }
        throw new AssertionError("no feature " + name);
    }

    /** A feature built from its JSON, as the config's deserializer builds it. */
    public static Feature feature(JsonElement json) {
        // A fresh Gson with only the FeatureDeserializer registered, so one feature can be built
        // without a whole config.
        return new GsonBuilder().registerTypeAdapter(Feature.class, new Feature.FeatureDeserializer()).create().fromJson(json, Feature.class);
    }

    private static List<Feature> all(AppConfig config) {
        List<Feature> features = new ArrayList<>();
        // Collects features by asking for each FeatureType in enum order; tests compare the sizes
        // and contents of this list.
        for (Feature.FeatureType type : Feature.FeatureType.values()) {
            features.addAll(config.getFeaturesOfType(type));
        }
        return features;
    }

    @Test
    public void configParsesIntoEveryFeatureAndApiClassSortedWithoutOpenX() throws Exception {
        AppConfig config = load();
        // The stub config reports status 1.
        assertEquals(1, config.getStatus());
        for (Feature.FeatureType type : Feature.FeatureType.values()) {
            List<Feature> features = config.getFeaturesOfType(type);
            assertFalse("no feature of type " + type, features.isEmpty());
            for (Feature f : features) {
                // Each type is built as its own class, named after the type (e.g. RSS_FEED -> RssFeed).
                String expected = type.name().replace("_", "").toLowerCase();
                String actual = f.getClass().getSimpleName().toLowerCase();
                // RSS_FEED also accepts any class whose lower-cased name ends in rssfeed.
                assertTrue(type + " built as " + actual, f.getType() == type && (actual.equals(expected)
                        || type == Feature.FeatureType.RSS_FEED && actual.endsWith("rssfeed")));
            }
        }
        for (Api.ApiType type : Api.ApiType.values()) {
            // SOUND_CLOUD is the one api type the stub config may lack.
            if (type != Api.ApiType.SOUND_CLOUD) {
                assertNotNull("no api " + type, config.getApiOfType(type));
            }
        }
        assertEquals("Home", config.getHomeFeature().getName());
        // The OpenX banner (feature 42) is removed; the DFP one stays.
        for (Feature f : config.getFeaturesOfType(Feature.FeatureType.BANNER_AD)) {
            assertTrue(f.getId() != 42);
        }
        List<Feature> menu = config.getMenuItems();
        // Each adjacent pair must compare as less than or equal, so the menu is in non-decreasing
        // order.
        for (int i = 1; i < menu.size(); i++) {
            assertTrue(menu.get(i - 1).compareTo(menu.get(i)) <= 0);
        }

        // The cached copy is parsed again, sorted, but keeps the OpenX banner.
        RequestQueue queue = ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue();
        // loadFromCache reads the copy that load's request left in the queue's cache.
        AppConfig cached = new AppConfig.AppConfigRequest(URL, null, null, null).loadFromCache(queue.getCache());
        assertNotNull(cached);
        boolean openX = false;
        for (Feature f : cached.getFeaturesOfType(Feature.FeatureType.BANNER_AD)) {
            openX |= f.getId() == 42;
        }
        assertTrue(openX);
        // Another URL has no cache entry, so null is returned rather than the cached config.
        assertNull(new AppConfig.AppConfigRequest(URL + "?other", null, null, null).loadFromCache(queue.getCache()));
    }

    @Test
    public void featuresWithAUserLevelAreHiddenWithoutARegistrationClient() throws Exception {
        AppConfig config = load();
        int total = all(config).size();
        // With a null registration client, filtering removes exactly one feature, the one linked
        // as members, while a plain link like more stays.
        config.filterFeatures(null);
        assertEquals(total - 1, all(config).size());
        assertNull(config.getFeatureForLink("members"));
        assertNotNull(config.getFeatureForLink("more"));
    }

    @Test
    public void configSurvivesAParcel() throws Exception {
        AppConfig config = load();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(config, 0);
        parcel.setDataPosition(0);
        // Read back with AppConfig's class loader; equality is checked on the config and on its
        // features by type.
        AppConfig copy = parcel.readParcelable(AppConfig.class.getClassLoader());
        assertEquals(config, copy);
        assertEquals(all(config), all(copy));
        parcel.recycle();
    }

    @Test
    public void numbersWithNoTypeSurviveASaveAndAConfigWithoutFeaturesFilters() throws Exception {
        // Api type 7, feature type 23 and display types 99 have no constant.
        List<Api> apis = Api.fromJsonString("[{\"type\":7,\"settings\":{\"k\":1}}]");
        // Api type 7 and its settings come back equal after a round trip through toJsonString.
        assertEquals(apis, Api.fromJsonString(Api.toJsonString(apis)));
        Feature feature = feature(new JsonParser().parse("{\"feature_id\":5,\"name\":\"N\",\"feature_type\":23,"
                + "\"display_type\":99,\"display_order\":1,\"detail_display_type\":99}"));
        Parcel parcel = Parcel.obtain();
        feature.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // After rewinding the parcel, CREATOR must rebuild a feature equal to the one written,
        // unknown types included.
        assertEquals(feature, Feature.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        AppConfig config = new AppConfig();
        // A config made with the no-argument constructor has no features; filtering must not fail
        // and leaves an empty menu.
        config.filterFeatures(null);
        assertTrue(config.getMenuItems().isEmpty());
    }
}
