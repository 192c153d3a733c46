/*
 * Holds the app configuration sent by the server: a status code, display Settings, a list of
 * Feature objects and a list of Api objects. AppConfigRequest fetches it with an authenticated GET
 * and uses custom Gson deserializers to build the typed features and apis. It then drops OpenX
 * banner ads and sorts the features, and loadFromCache can rebuild the same object from the Volley
 * cache. Once a caller runs filterFeatures, the feature lookups read the filtered list instead of
 * the full one. The object passes between components as a Parcelable, with the apis carried as a
 * JSON string.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.auto.AutoSettings;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.volley.GsonAuthRequest;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * JSON parser for app config request. Parses settings, enabled features, and api keys.
 */
public class AppConfig implements Parcelable {

    /**
     * AppConfig has no setters; these fields are filled when a response is parsed into
     * AppConfig.class or when CREATOR reads a Parcel.
     */
    private int _status;
    private Settings _settings;
    private ArrayList<Feature> _features;

    private ArrayList<Api> _apis;

    /**
     * Null until filterFeatures runs with non-null _features, and while null the feature lookups
     * fall back to _features. It is not parceled, hashed or compared, so an unparceled copy starts
     * unfiltered.
     */
    private List<Feature> _filteredFeatures;

    public AppConfig() {

    }

    public int getStatus() {
        return _status;
    }

    public Settings getSettings() {
        return _settings;
    }

    /**
     * Reduce the list of features to those available to the current user.
     * @param registrationClient registration client, or null if there is none
     */
    public void filterFeatures(RegistrationClient registrationClient) {

        // Reuses one list across calls, so each call replaces the earlier result instead of adding
        // to it. With no features there is nothing to filter.
        if (_features == null) {
            return;
        }
        if (_filteredFeatures == null) {
            _filteredFeatures = new ArrayList<>(_features.size());
        } else {
            _filteredFeatures.clear();
        }
        for (Feature feature : _features) {
            // Without a registration client only features with an empty user level pass. With a
            // client, isFeatureAvailable alone decides, so even a feature with no user level is
            // kept only if the client accepts it.
            if ((registrationClient == null && TextUtils.isEmpty(feature.getUserLevel())) ||
                    (registrationClient != null && registrationClient.isFeatureAvailable(feature))) {
                _filteredFeatures.add(feature);
            }
        }
    }

    /**
     * Returns the first HOME_SCREEN feature in list order, which after a parse is the sorted
     * order. Returns null when no such feature exists or no features were loaded.
     */
    public Feature getHomeFeature() {

        List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;

        if (features != null) {
            for (Feature feature : features) {
                if (feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                    return feature;
                }
            }
        }
        return null;
    }

    /**
     * Always returns a new list that the caller may change, and returns an empty list rather than
     * null when there are no features.
     */
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {

        List<Feature> source = _filteredFeatures != null ? _filteredFeatures : _features;

        if (source == null) {
            return new ArrayList<Feature>(0);
        }

        ArrayList<Feature> list = new ArrayList<Feature>(source.size());

        for (Feature f : source) {
            if (f.getType() == type) {
                list.add(f);
            }
        }

        return list;
    }

    /**
     * Follows the same pattern as getFeaturesOfType, keeping features whose getParent() equals
     * parentId.
     */
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {

        List<Feature> source = _filteredFeatures != null ? _filteredFeatures : _features;

        if (source == null) {
            return new ArrayList<Feature>(0);
        }

        ArrayList<Feature> list = new ArrayList<Feature>(source.size());

        for (Feature f : source) {
            if (f.getParent() == parentId) {
                list.add(f);
            }
        }

        return list;
    }

    /**
     * Returns the first feature whose isDeepLink accepts the link, so when several features match,
     * list order decides.
     */
    public Feature getFeatureForLink(String link) {

        List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;

        if (features != null) {
            for (Feature f : features) {
                if (f.isDeepLink(link)) {
                    return f;
                }
            }
        }
        return null;
    }

    public ArrayList<Feature> getMenuItems() {

        List<Feature> source = _filteredFeatures != null ? _filteredFeatures : _features;

        if (source == null) {
            return new ArrayList<>(0);
        }

        ArrayList<Feature> list = new ArrayList<>(source.size());

        for (Feature f : source) {
            // Home screen features count as menu items too, so the feature returned by
            // getHomeFeature also appears in this list.
            if (f.getDisplayType() == Feature.DisplayType.MENU_ITEM ||
                f.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                list.add(f);
            }
        }

        return list;
    }

    /**
     * Searches the unfiltered list, so the registration feature is still found after
     * filterFeatures has hidden it from the current user.
     */
    public Registration getRegistrationFeature() {
        if (_features != null) {
            for (Feature f : _features) {
                if (f instanceof Registration) {
                    return (Registration) f;
                }
            }
        }
        return null;
    }

    public ArrayList<Api> getApis() {
        return _apis;
    }

    /**
     * Returns the first api whose getType matches; the typed getters below match by class instead.
     */
    public Api getApiOfType(Api.ApiType type) {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api.getType() == type) {
                    return api;
                }
            }
        }
        return null;
    }

    public Facebook getFacebookApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof Facebook) {
                    return (Facebook) api;
                }
            }
        }
        return null;
    }

    public Twitter getTwitterApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof Twitter) {
                    return (Twitter) api;
                }
            }
        }
        return null;
    }

    public RegistrationApi getRegistrationApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof RegistrationApi) {
                    return (RegistrationApi) api;
                }
            }
        }
        return null;
    }

    public AutoSettings getAutoSettings() {
        return (_settings != null) ? _settings.auto : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the reads in CREATOR. The apis are written as one JSON
     * string through Api.toJsonString, and Api.fromJsonString rebuilds them on the reading side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_status);
        dest.writeParcelable(_settings, flags);
        dest.writeTypedList(_features);
        dest.writeString(Api.toJsonString(_apis));
    }

    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {

        @Override
        public AppConfig createFromParcel(Parcel source) {
            AppConfig config = new AppConfig();
            config._status = source.readInt();
            // readParcelable needs a class loader that can see app classes, and the framework's
            // default loader cannot resolve Settings.
            config._settings = source.readParcelable(AppConfig.class.getClassLoader());
            config._features = source.createTypedArrayList(Feature.CREATOR);

            String apiString = source.readString();
            config._apis = Api.fromJsonString(apiString);

            return config;
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    /**
     * _filteredFeatures is left out of both hashCode and equals, so two configs that differ only
     * in filtering compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_apis == null) ? 0 : _apis.hashCode());
        result = prime * result
                + ((_features == null) ? 0 : _features.hashCode());
        result = prime * result
                + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + _status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppConfig other = (AppConfig) obj;
        // List equality compares elements in order, so the same features in a different order make
        // two configs unequal.
        if (_apis == null) {
            if (other._apis != null)
                return false;
        } else if (other._apis == null || _apis.size() != other._apis.size() || !_apis.equals(other._apis))
            return false;
        if (_features == null) {
            if (other._features != null)
                return false;
        } else if (other._features == null || _features.size() != other._features.size()
                || !_features.equals(other._features))
            return false;
        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
            return false;
        if (_status != other._status)
            return false;
        return true;
    }

    /**
     * App-wide display and behavior settings.
     */
    public static class Settings implements Parcelable {

        public String header;
        public String logo;
        public String menuColor;
        public String menuText;
        public boolean menuLight;
        public String mainColor;
        public String mainText;
        public boolean mainLight;
        public boolean weather;
        public String storeUrl;
        public boolean celsius;
        public boolean sleepTimer;
        public AutoSettings auto;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields go out in a fixed order that createFromParcel reads back one for one, so a new
         * field must be added at the same position in both methods.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(header);
            dest.writeString(logo);
            dest.writeString(menuColor);
            dest.writeString(menuText);
            // Each boolean is written as a single byte, 1 or 0, and is read back as true only when
            // that byte is 1.
            dest.writeByte((byte) (menuLight ? 1 : 0));
            dest.writeString(mainColor);
            dest.writeString(mainText);
            dest.writeByte((byte) (mainLight ? 1 : 0));
            dest.writeByte((byte) (weather ? 1 : 0));
            dest.writeString(storeUrl);
            dest.writeByte((byte) (celsius ? 1 : 0));
            dest.writeByte((byte) (sleepTimer ? 1 : 0));
            dest.writeParcelable(auto, flags);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((auto == null) ? 0 : auto.hashCode());
            result = prime * result + ((header == null) ? 0 : header.hashCode());
            result = prime * result + ((logo == null) ? 0 : logo.hashCode());
            result = prime * result + ((mainColor == null) ? 0 : mainColor.hashCode());
            result = prime * result + (mainLight ? 1231 : 1237);
            result = prime * result + ((mainText == null) ? 0 : mainText.hashCode());
            result = prime * result + ((menuColor == null) ? 0 : menuColor.hashCode());
            result = prime * result + (menuLight ? 1231 : 1237);
            result = prime * result + ((menuText == null) ? 0 : menuText.hashCode());
            result = prime * result + ((storeUrl == null) ? 0 : storeUrl.hashCode());
            result = prime * result + (weather ? 1231 : 1237);
            result = prime * result + (celsius ? 1231 : 1237);
            result = prime * result + (sleepTimer ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Settings other = (Settings) obj;
            if (auto == null) {
                if (other.auto != null)
                    return false;
            } else if (!auto.equals(other.auto))
                return false;
            if (header == null) {
                if (other.header != null)
                    return false;
            } else if (!header.equals(other.header))
                return false;
            if (logo == null) {
                if (other.logo != null)
                    return false;
            } else if (!logo.equals(other.logo))
                return false;
            if (mainColor == null) {
                if (other.mainColor != null)
                    return false;
            } else if (!mainColor.equals(other.mainColor))
                return false;
            if (mainLight != other.mainLight)
                return false;
            if (mainText == null) {
                if (other.mainText != null)
                    return false;
            } else if (!mainText.equals(other.mainText))
                return false;
            if (menuColor == null) {
                if (other.menuColor != null)
                    return false;
            } else if (!menuColor.equals(other.menuColor))
                return false;
            if (menuLight != other.menuLight)
                return false;
            if (menuText == null) {
                if (other.menuText != null)
                    return false;
            } else if (!menuText.equals(other.menuText))
                return false;
            if (storeUrl == null) {
                if (other.storeUrl != null)
                    return false;
            } else if (!storeUrl.equals(other.storeUrl))
                return false;
            if (weather != other.weather)
                return false;
            if (celsius != other.celsius)
                return false;
            if (sleepTimer != other.sleepTimer)
                return false;
            return true;
        }

        public static final Creator<Settings> CREATOR = new Creator<Settings>() {

            @Override
            public Settings createFromParcel(Parcel source) {
                Settings settings = new Settings();
                settings.header = source.readString();
                settings.logo = source.readString();
                settings.menuColor = source.readString();
                settings.menuText = source.readString();
                settings.menuLight = source.readByte() == 1;
                settings.mainColor = source.readString();
                settings.mainText = source.readString();
                settings.mainLight = source.readByte() == 1;
                settings.weather = source.readByte() == 1;
                settings.storeUrl = source.readString();
                settings.celsius = source.readByte() == 1;
                settings.sleepTimer = source.readByte() == 1;
                // auto is nested as a parcelable and may be null; it is read with AppConfig's
                // class loader for the same reason as in the outer CREATOR.
                settings.auto = source.readParcelable(AppConfig.class.getClassLoader());
                return settings;
            }

            @Override
            public Settings[] newArray(int size) {
                return new Settings[size];
            }
        };
    }

    /**
     * The two custom deserializers let the parsed lists hold subclasses such as BannerAd,
     * Registration, Facebook or Twitter, which the instanceof lookups above depend on.
     */
    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {

        public AppConfigRequest(String url, AuthRequest.AuthInfo authInfo, Response.Listener<AppConfig> listener,
                Response.ErrorListener errorListener) {
            super(AppConfig.class,
                    Arrays.asList(new GsonCustomDeserializer[] { new Feature.FeatureDeserializer(),
                            new Api.ApiGsonConverter() }),
                    authInfo,
                    Method.GET, url, null, listener, errorListener);
        }

        public AppConfig loadFromCache(Cache cache) {

            // Looks up the entry stored under this request's URL; a cache miss returns null
            // without making any network call.
            Cache.Entry entry = cache.get(getUrl());
            if (entry != null) {
                NetworkResponse response = new NetworkResponse(entry.data, entry.responseHeaders);
                // Calls the superclass parser directly, so cached data gets only the sort below
                // and not the OpenX removal that the override applies to network responses.
                Response<AppConfig> parsed = super.parseNetworkResponse(response);

                // A failed parse leaves result null, and the method then returns null just as it
                // does on a cache miss.
                AppConfig config = parsed.result;
                if (config != null) {
                    if (config._features != null) {
                        // Sorts the config's own list in place, using Feature's natural ordering.
                        Collections.sort(config._features);
                    }
                    return config;
                }
            }
            return null;
        }

        /**
         * Runs on each network response: OpenX banners are removed first and the features are then
         * sorted, so every later lookup sees a trimmed, ordered list.
         */
        @Override
        protected Response<AppConfig> parseNetworkResponse(NetworkResponse response) {
            Response<AppConfig> parsed = super.parseNetworkResponse(response);

            if (parsed.result != null && parsed.result._features != null) {
                parsed.result.cleanOpenX();
                Collections.sort(parsed.result._features);
            }

            return parsed;
        }
    }

    private void cleanOpenX() {
        if (_features == null) {
            return;
        }

        // Removes through the iterator, because removing from the list while a for-each loop walks
        // it would throw ConcurrentModificationException.
        final Iterator<Feature> iter = _features.iterator();

        while (iter.hasNext()) {
            final Feature feature = iter.next();

            if (feature instanceof BannerAd &&
                    ((BannerAd)feature).getAdProvider() == BannerAd.AdProvider.OPEN_X) {
                // Remove OpenX banner ads.
                iter.remove();
            }
        }
    }
}
