/*
 * Builds a location directory feature from its JSON settings and fetches its XML feed of places
 * through Volley. The constructor reads each setting once into fields. createXmlItemHandler turns
 * the configured tag settings into the identifier list a GenericXmlItemHandler parses, and the
 * inner LocationDirectoryRequest turns the parsed values into LocationItem objects. A feed whose
 * URL holds latitude and longitude placeholders gets no plain request, only the located one, whose
 * results get distances and are sorted. A feed fetched without a location has its results put into
 * a static cache shared by all instances, keyed by feature id and checked against a three-minute
 * age limit when the caller asks.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.LocationDirectoryFragment;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This feature is the location directory.
 *
 * Settings:
 *    feed
 *    placeholder_location_lat
 *    placeholder_location_lng
 *    requery_distance
 *    default_location
 *    unit_miles
 *    max_distance
 *    title_text
 *    title_image
 *    title_color
 *    title_background_color
 *    pin_color
 *    item_name
 *    id
 *    name
 *    image
 *    subtitle
 *    description
 *    address
 *    lat_point
 *    long_point
 *    phone
 *    link
 */
@SuppressLint("ParcelCreator")
public class LocationDirectory extends Feature {

    private static final String TAG = LocationDirectory.class.getSimpleName();
    /**
     * Static, so one cache serves every LocationDirectory instance. Entries are keyed by feature
     * id, and this object is also the lock guarding both it and __cacheAge.
     */
    private static final LocationItemLruCache __cache;
    /**
     * Holds the System.currentTimeMillis time at which each id's list was stored. getCachedList
     * and putCachedList keep it in step with __cache.
     */
    private static final SimpleArrayMap<Integer, Long> __cacheAge;

    static {
        __cache = new LocationItemLruCache();
        __cacheAge = new SimpleArrayMap<Integer, Long>();
    }

    /**
     * Feed URL. When requiresLocation is true it holds the two placeholder strings that the
     * located request replaces.
     */
    private String _feed;
    private String _latitudePlaceholder;
    private String _longitudePlaceholder;
    private int _requeryDistance;
    private String _defaultLocation;
    /**
     * Parsed lazily from _defaultLocation by getDefaultLocation, and stays null until a parse
     * succeeds.
     */
    private LatLng _defaultLocationLatLng;
    private boolean _isMiles;
    private int _maxDistance;
    private String _titleText;
    private String _titleImageLink;
    private int _titleColor;
    private int _titleBackgroundColor;
    private int _pinColor;
    private String _itemTagName;
    /**
     * Configured id tag. createXmlItemHandler may replace it with a copy that shares another tag's
     * identifier, so it can change after construction.
     */
    private XmlTagSettings _idTag;
    private XmlTagSettings _nameTag;
    private XmlTagSettings _imageTag;
    private XmlTagSettings _subtitleTag;
    private XmlTagSettings _descriptionTag;
    private XmlTagSettings _addressTag;
    private XmlTagSettings _latitudeTag;
    private XmlTagSettings _longitudeTag;
    private XmlTagSettings _phoneTag;
    private XmlTagSettings _linkTag;

    public LocationDirectory(int id, String name, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType,
            int parent, JsonObject settings) {

        super(id, name, FeatureType.LOCATION_DIRECTORY, displayType, image, deepLinks, userLevel,
                order, detailDisplayType, parent, settings);

        this._feed = getSettingString("feed");
        this._latitudePlaceholder = getSettingString("placeholder_location_lat");
        this._longitudePlaceholder = getSettingString("placeholder_location_lng");
        this._requeryDistance = getSettingInt("requery_distance");

        this._defaultLocation = getSettingString("default_location");
        // true is passed as the default for unit_miles.
        this._isMiles = getSettingBoolean("unit_miles", true);
        this._maxDistance = getSettingInt("max_distance");

        this._titleText = getSettingString("title_text");
        this._titleImageLink = getSettingString("title_image");
        this._titleColor = getSettingColor("title_color", Color.BLACK);
        this._titleBackgroundColor = getSettingColor("title_background_color", Color.WHITE);
        this._pinColor = getSettingColor("pin_color", Color.RED);

        this._itemTagName = getSettingString("item_name");

        JsonObject idSettings = getSettingObject("id");
        // Each optional tag setting is wrapped only when its JSON object exists. A null tag leaves
        // that value out of the handler's identifier list, and the matching LocationItem argument
        // is null.
        _idTag = idSettings != null ? new XmlTagSettings(idSettings) : null;

        JsonObject nameSettings = getSettingObject("name");
        _nameTag = nameSettings != null ? new XmlTagSettings(nameSettings) : null;

        JsonObject imageSettings = getSettingObject("image");
        _imageTag = imageSettings != null ? new XmlTagSettings(imageSettings) : null;

        JsonObject subSettings = getSettingObject("subtitle");
        _subtitleTag = subSettings != null ? new XmlTagSettings(subSettings) : null;

        JsonObject descSettings = getSettingObject("description");
        _descriptionTag = descSettings != null ? new XmlTagSettings(descSettings) : null;

        JsonObject addressSettings = getSettingObject("address");
        _addressTag = addressSettings != null ? new XmlTagSettings(addressSettings) : null;

        JsonObject latSettings = getSettingObject("lat_point");
        _latitudeTag = latSettings != null ? new XmlTagSettings(latSettings) : null;

        JsonObject lngSettings = getSettingObject("long_point");
        _longitudeTag = lngSettings != null ? new XmlTagSettings(lngSettings) : null;

        JsonObject phoneSettings = getSettingObject("phone");
        _phoneTag = phoneSettings != null ? new XmlTagSettings(phoneSettings) : null;

        JsonObject linkSettings = getSettingObject("link");
        _linkTag = linkSettings != null ? new XmlTagSettings(linkSettings) : null;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {

        // An external detail display type is not supported: the call only logs an error and shows
        // nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {

            fsi.showFeatureFragment(this, LocationDirectoryFragment.newInstance(this));

        } else {

            Log.e(LocationDirectory.class.getSimpleName(), "Location Directory Feature cannot be used with external detail display type.");
        }
    }

    /**
     * @return True if the feed contains location place holders that need to be replaced before it's
     *         url can be successfully requested.
     */
    public boolean requiresLocation() {

        // Both placeholders must be non-empty. If either is null or empty, getRequest without a
        // location builds a plain request.
        return !TextUtils.isEmpty(_latitudePlaceholder) && !TextUtils.isEmpty(_longitudePlaceholder);
    }

    /**
     * Get the default location. This function will parse the setting value if it hasn't
     * been parsed and cached yet.
     *
     * @return The default location or null if it is not defined or invalid.
     */
    public LatLng getDefaultLocation() {

        if (_defaultLocationLatLng == null && !TextUtils.isEmpty(_defaultLocation)) {

            // Expects "lat,lng". For example "40.7, -74.0" splits into two parts that trim and
            // parse to LatLng(40.7, -74.0). Any other number of commas leaves the field null, so
            // the parse is tried again on every later call.
            String[] parts = _defaultLocation.split(",");
            if (parts.length == 2) {

                try {
                    _defaultLocationLatLng = new LatLng(Double.parseDouble(parts[0].trim()),
                            Double.parseDouble(parts[1].trim()));

                } catch (NumberFormatException e) {

                    // A bad number is logged and null is returned. The field stays null, so a
                    // later call parses again.
                    Log.w(TAG, "Error parsing default location: " + e.getMessage(), e);
                }
            }
        }

        return _defaultLocationLatLng;
    }

    /**
     * @return True if the distance units are miles.
     */
    public boolean isMiles() {

        return _isMiles;
    }

    /**
     * @return The maximum distance.
     */
    public int getMaxDistance() {

        return _maxDistance;
    }

    public String getTitleText() {

        return _titleText;
    }

    public String getTitleImageLink() {

        return _titleImageLink;
    }

    public int getTitleColor() {

        return _titleColor;
    }

    public int getTitleBackgroundColor() {

        return _titleBackgroundColor;
    }

    public int getPinColor() {

        return _pinColor;
    }

    public XmlTagSettings getNameTag() {

        return _nameTag;
    }

    /**
     * @return Whether the image tag should be used in the list or, when forList is false, in the
     *         content, as decided by {@link XmlTagSettings#useTag}.
     */
    public boolean useImage(boolean forList) {

        return XmlTagSettings.useTag(_imageTag, forList);
    }

    public XmlTagSettings getSubtitleTag() {

        return _subtitleTag;
    }

    public XmlTagSettings getDescriptionTag() {

        return _descriptionTag;
    }

    public XmlTagSettings getAddressTag() {

        return _addressTag;
    }

    public XmlTagSettings getPhoneTag() {

        return _phoneTag;
    }

    public XmlTagSettings getLinkTag() {

        return _linkTag;
    }

    public List<LocationItem> getCachedList(boolean requireNonExpired) {

        // Uses this feature's id as the cache key, so it only finds lists stored by this feature's
        // requests made without a location.
        return getCachedList(_id, requireNonExpired);
    }

    /**
     * Get a request to retrieve location items from this feed. If the feed requires location
     * information to create its url, null will be returned.
     *
     * @return The request or null if one isn't necessary.
     */
    public Request<?> getRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {

        // Returns null rather than a request whose URL still holds the placeholders.
        return requiresLocation() ? null : new LocationDirectoryRequest(listener, errorListener);
    }

    /**
     * Get a request to retrieve location items from this feed for a specified location. The
     * location place holders in the feed url are replaced with the location's coordinates.
     *
     * @param location The current location.
     *
     * @return The request.
     */
    public Request<?> getRequest(LatLng location, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {

        // Results from this request get distances from location, are sorted and are never put in
        // the cache.
        return new LocationDirectoryRequest(location, listener, errorListener);
    }

    /**
     * Create an xml handler to use with the feature request.
     *
     * @return The XML handler.
     */
    private XmlItemHandler createXmlItemHandler() {

        // Set once the id tag has been matched to an earlier tag's identifier. Only the first
        // match is used, taken in the order name, image, subtitle, description, address, latitude,
        // longitude, phone, link.
        boolean preferredTagUsed = false;
        // Capacity 10 fits the nine data tags plus the id tag.
        List<ValueIdentifier> valueIdentifierList = new ArrayList<ValueIdentifier>(10);
        ValueIdentifier valueIdentifier;

        if (_nameTag != null) {

            valueIdentifier = _nameTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            // When the id tag's identifier equals the name tag's, the id tag is rebuilt around the
            // identifier already in the list, so that identifier is not added twice. For example,
            // id and name set to the same identifier give one list entry that both are read from.
            if (_idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                // This rewrites the field itself, so the shared identifier carries into
                // createFromXmlHandler and into later handler builds.
                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        if (_imageTag != null) {

            valueIdentifier = _imageTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            if (!preferredTagUsed && _idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        if (_subtitleTag != null) {

            valueIdentifier = _subtitleTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            if (!preferredTagUsed && _idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        if (_descriptionTag != null) {

            valueIdentifier = _descriptionTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            if (!preferredTagUsed && _idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        if (_addressTag != null) {

            valueIdentifier = _addressTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            if (!preferredTagUsed && _idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        if (_latitudeTag != null) {

            valueIdentifier = _latitudeTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            if (!preferredTagUsed && _idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        if (_longitudeTag != null) {

            valueIdentifier = _longitudeTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            if (!preferredTagUsed && _idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        if (_phoneTag != null) {

            valueIdentifier = _phoneTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            if (!preferredTagUsed && _idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        if (_linkTag != null) {

            valueIdentifier = _linkTag.identifier;
            valueIdentifierList.add(valueIdentifier);

            if (!preferredTagUsed && _idTag != null && valueIdentifier.equals(_idTag.identifier)) {

                _idTag = _idTag.cloneWithNewIdentifier(valueIdentifier);
                preferredTagUsed = true;
            }
        }

        // No data tag shared the id tag's identifier, so it is appended last and parsed on its
        // own.
        if (!preferredTagUsed && _idTag != null) {

            valueIdentifierList.add(_idTag.identifier);
        }

        // _itemTagName and the identifier list are all the handler receives. createFromXmlHandler
        // later reads values back by item index and these same identifiers.
        return new GenericXmlItemHandler(_itemTagName, valueIdentifierList);
    }

    /**
     * Get a list of cached location items corresponding to the specified feature id. If
     * requested, check that the data has not expired.
     *
     * @param requireNonExpired True if the age of the cached data should be checked.
     *
     * @return The cached location items or null if they aren't there or have expired.
     */
    private static List<LocationItem> getCachedList(Integer id, boolean requireNonExpired) {

        // Synchronizing on __cache makes the age check, the removals and the lookup atomic against
        // putCachedList, since the two maps must agree.
        synchronized (__cache) {

            if (requireNonExpired) {

                // Lists expire after 3 * 60 * 1000 = 180000 ms. One stored at 1,000,000 ms is
                // still returned at 1,180,000 and is dropped from 1,180,001 on.
                Long age = __cacheAge.get(id);

                if (age == null) {

                    // No recorded age means nothing is stored for this id, or its entry was
                    // removed.
                    return null;

                } else if (System.currentTimeMillis() - age > 3 * 60 * 1000L) {

                    // Cached list has expired. Remove its entry from both caches.
                    __cacheAge.remove(id);
                    __cache.remove(id);

                    return null;
                }
            }

            // Without requireNonExpired, a list of any age is returned.
            List<LocationItem> cachedList = __cache.get(id);
            // The LRU cache may have evicted the list while its age stayed. Removing the age keeps
            // the two maps in step.
            if (cachedList == null) {

                __cacheAge.remove(id);
            }

            return cachedList;
        }
    }

    /**
     * Store the location items for the specified feature id. This will perform two cache
     * place operations: one in the location item cache and once in the cache age cache.
     *
     * @param id The feature id.
     * @param locations A list of cacheable location items.
     */
    private static void putCachedList(int id, List<LocationItem> locations) {

        synchronized (__cache) {

            // Putting the same id again replaces both the list and its time stamp, which restarts
            // the three-minute window.
            __cache.put(id, locations);
            __cacheAge.put(id, System.currentTimeMillis());
        }
    }

    /**
     * Inner, non-static class. It reads the enclosing feature's feed, placeholders and tag fields,
     * and calls createXmlItemHandler when it is constructed.
     */
    private class LocationDirectoryRequest extends XmlRequest<List<LocationItem>> {

        /**
         * Null marks a request made without a location. When it is non-null, results get distances
         * and are sorted instead of cached.
         */
        private final LatLng _location;

        public LocationDirectoryRequest(Response.Listener<List<LocationItem>> listener,
                Response.ErrorListener errorListener) {

            super(Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = null;
        }

        public LocationDirectoryRequest(LatLng location, Response.Listener<List<LocationItem>> listener,
                Response.ErrorListener errorListener) {

            // String.replace substitutes every occurrence. For example, with placeholders LAT and
            // LNG, "feed?lat=LAT&lng=LNG" and location (40.7, -74.0) become
            // "feed?lat=40.7&lng=-74.0".
            super(Method.GET, _feed.replace(_latitudePlaceholder, String.valueOf(location.latitude))
                    .replace(_longitudePlaceholder, String.valueOf(location.longitude)),
                    createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = location;
        }

        @Override
        protected List<LocationItem> createFromXmlHandler(XmlItemHandler itemHandler) {

            // One LocationItem is attempted per parsed item, in the handler's index order.
            int itemCount = itemHandler.size();
            List<LocationItem> list = new ArrayList<LocationItem>(itemCount);

            for (int i = 0; i < itemCount; i++) {

                try {

                    String link = _linkTag != null
                            ? itemHandler.getValueForIndex(i, _linkTag.identifier) : null;

                    if (link != null && Uri.parse(link).getScheme() == null) {

                        link = "http://" + link;
                    }

                    // Latitude and longitude are the only values parsed as numbers. An item whose
                    // text doesn't parse throws NumberFormatException and is skipped by the catch
                    // below, so the list can be shorter than itemCount.
                    LatLng position = new LatLng(
                            Double.parseDouble(itemHandler.getValueForIndex(i, _latitudeTag.identifier)),
                            Double.parseDouble(itemHandler.getValueForIndex(i, _longitudeTag.identifier)));

                    LocationItem item = new LocationItem(
                            _idTag != null ? itemHandler.getValueForIndex(i, _idTag.identifier) : null,
                            _nameTag != null ? itemHandler.getValueForIndex(i, _nameTag.identifier) : null,
                            link,
                            _subtitleTag != null ? itemHandler.getValueForIndex(i, _subtitleTag.identifier) : null,
                            _descriptionTag != null ? itemHandler.getValueForIndex(i, _descriptionTag.identifier) : null,
                            _addressTag != null ? itemHandler.getValueForIndex(i, _addressTag.identifier) : null,
                            _phoneTag != null ? itemHandler.getValueForIndex(i, _phoneTag.identifier) : null,
                            position,
                            _imageTag != null ? itemHandler.getValueForIndex(i, _imageTag.identifier) : null);

                    if (_location != null) {

                        // Distance is measured from the same location the request URL was built
                        // with.
                        item.setDistance(_location);
                    }

                    list.add(item);

                } catch (NumberFormatException e) {

                    Log.w(TAG, "NumberFormatException parsing location: " + e.getMessage(), e);
                }
            }

            if (_location != null) {

                // Sorted by LocationItem's own ordering, and only for results from a located
                // request.
                Collections.sort(list);

            } else {

                //
                // A request was made with location dependent data excluded, so cache the result.
                //
                LocationDirectory.putCachedList(_id, list);
            }

            return list;
        }
    }

    /**
     * Bounds the shared cache by the total number of location items held, not by the number of
     * lists.
     */
    private static class LocationItemLruCache extends LruCache<Integer, List<LocationItem>> {

        public LocationItemLruCache() {

            // Maximum size is 1000, counted in location items because of sizeOf.
            super(1000);
        }

        @Override
        protected int sizeOf(Integer key, List<LocationItem> value) {

            // For example, cached lists of 600 and 500 items total 1100, so the least recently
            // used list is evicted. A single list of more than 1000 items is evicted right after
            // put, and getCachedList then reports it missing.
            return value != null ? value.size() : 0;
        }
    }
}
