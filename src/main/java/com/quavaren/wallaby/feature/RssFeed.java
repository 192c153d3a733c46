/*
 * Builds a feed feature from settings, downloads its XML over Volley, turns each item into a
 * FeedItem and keeps the result in a process-wide cache. newRssFeed chooses the audio, video or
 * plain class from "content_type" before any instance exists. The constructor maps settings to
 * display options and to optional XmlTagSettings that say which XML values to extract.
 * getFeedRequest builds a GET request for the feed URL. Its parser gathers the configured tag
 * identifiers into a GenericXmlItemHandler, builds, sorts and trims the items, then stores them
 * under the feature id with a timestamp. getCachedList reads that cache, optionally refusing
 * entries older than three minutes.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ParcelCreator")
public class RssFeed extends Feature {

    /**
     * Static, so it is shared by every feed feature and keyed by feature id. Its capacity of 1000
     * counts feed items, not lists (see sizeOf).
     */
    private static final FeedItemLruCache __cache = new FeedItemLruCache();
    /**
     * Holds the time each id was last stored, in milliseconds. It is guarded by the same lock as
     * __cache and must be kept in step with it.
     */
    private static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();

    /**
     * Keeps 0 when "media_options" is absent, because the constructor only overwrites it inside
     * that branch.
     */
    protected int _mediaType = 0;

    protected String _feed;

    protected int _contentType;
    protected boolean _isImageSquare;
    protected boolean _isImageScaleFill;
    protected String _defaultImage;
    protected boolean _softenOverlay;
    protected String _nextName;
    protected int _mediaDisplayType;
    protected String _mediaWatchName;
    protected DetailDisplayType _contentDisplayType;

    protected boolean _hasShare;
    protected boolean _hasFavorite;
    protected boolean _hasDownload;
    protected int _limit;
    protected int _imageType;

    protected String _itemTagName;
    protected XmlTagSettings _idTag;
    protected XmlTagSettings _titleTag;
    protected XmlTagSettings _linkTag;
    protected XmlTagSettings _dateTag;
    protected XmlTagSettings _authorTag;
    protected XmlTagSettings _subtitleTag;
    protected XmlTagSettings _contentTag;
    protected XmlTagSettings _imageTag;
    protected XmlTagSettings _mediaTag;

    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;

    protected RssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.RSS_FEED, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        _feed = getSettingString("feed");

        _contentType = getSettingInt("content_type");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        final JsonObject imageOptions = getSettingObject("image_options");
        // When "image_options" is missing, both image flags keep their default of false.
        if (imageOptions != null) {
            // This overload reads the key from the nested options object instead of the top-level
            // settings. Any other ratio or scale value also leaves the flag false.
            _isImageSquare = "square".equals(getSettingString("ratio", imageOptions));
            _isImageScaleFill = "fill".equals(getSettingString("scale", imageOptions));
        }
        _defaultImage = getSettingString("default_image");
        _softenOverlay = getSettingBoolean("soften_overlay");
        _nextName = getSettingString("next_name");
        final JsonObject mediaOptions = getSettingObject("media_options");
        if (mediaOptions != null) {
            _mediaType = getSettingInt("media_type", mediaOptions);
            _mediaDisplayType = getSettingInt("display_type", mediaOptions);
            _mediaWatchName = getSettingString("watch_name", mediaOptions);
        }

        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _hasDownload = getSettingBoolean("download");

        _limit = getSettingInt("limit");
        _imageType = getSettingInt("image_type");

        _itemTagName = getSettingString("item_name");
        final JsonObject idObject = getSettingObject("id");
        // Each tag is optional and stays null when its settings object is absent. Null tags are
        // skipped when building the handler and produce null FeedItem fields.
        _idTag = idObject != null ? new XmlTagSettings(idObject) : null;
        final JsonObject titleObject = getSettingObject("title");
        _titleTag = titleObject != null ? new XmlTagSettings(titleObject) : null;
        final JsonObject linkObject = getSettingObject("link");
        _linkTag = linkObject != null ? new XmlTagSettings(linkObject) : null;
        final JsonObject dateObject = getSettingObject("date");
        _dateTag = dateObject != null ? new XmlTagSettings(dateObject) : null;
        final JsonObject authorObject = getSettingObject("author");
        _authorTag = authorObject != null ? new XmlTagSettings(authorObject) : null;
        final JsonObject subtitleObject = getSettingObject("subtitle");
        _subtitleTag = subtitleObject != null ? new XmlTagSettings(subtitleObject) : null;
        final JsonObject contentObject = getSettingObject("content");
        _contentTag = contentObject != null ? new XmlTagSettings(contentObject) : null;
        final JsonObject imageObject = getSettingObject("image");
        _imageTag = imageObject != null ? new XmlTagSettings(imageObject) : null;
        final JsonObject mediaObject = getSettingObject("media");
        _mediaTag = mediaObject != null ? new XmlTagSettings(mediaObject) : null;

        _headerColor = getSettingColor("section_header", Color.BLACK);
        _foregroundColor = getSettingColor("section_text", Color.BLACK);
        _backgroundColor = getSettingColor("section_color", Color.WHITE);
    }

    public static RssFeed newRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        // Read with the static overload straight from the raw settings, because no instance exists
        // yet to supply them.
        int contentType = getSettingInt("content_type", settings);

        // For example, content_type 3 gives an AudioRssFeed, 2 gives a VideoRssFeed, and any other
        // value, including a missing one read as 0, gives a plain RssFeed.
        if (contentType == 3) {
            return new AudioRssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        }
        else if (contentType == 2) {
            return new VideoRssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        }
        else {
            return new RssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // Passes false because a directly selected feed is not shown inside a scroller.
            fsi.showFeatureFragment(this, createContentFragment(false));
        } else {
            Log.e(RssFeed.class.getSimpleName(), "RSS Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return createContentFragment(isInScroller);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasDownload() {
        return _hasDownload;
    }

    public int getLimit() {
        return _limit;
    }

    public int getImageType() {
        return _imageType;
    }

    public boolean isImageSquare() {
        return _isImageSquare;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    /**
     * Reports the "soften_overlay" setting.
     */
    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    public String getNextName() {
        return _nextName;
    }

    public int getMediaType() {
        return _mediaType;
    }

    public int getMediaDisplayType() {
        return _mediaDisplayType;
    }

    public String getMediaWatchName() {
        return _mediaWatchName;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getDateTag() {
        return _dateTag;
    }

    public XmlTagSettings getAuthorTag() {
        return _authorTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getContentTag() {
        return _contentTag;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }


    public int getHeaderColor() {
        return _headerColor;
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * Both state colors are read from settings on each call. The defaults are gray for pressed and
     * white for selected.
     */
    public int getPressedButtonBackgroundColor() {
        return getSettingColor("button_pressed", Color.GRAY);
    }

    public int getSelectedButtonBackgroundColor() {
        return getSettingColor("button_selected", Color.WHITE);
    }

    /**
     * Selected and pressed states get the background color, and every other state falls back to
     * the foreground color. The empty state set must stay last because it matches everything.
     */
    public ColorStateList getInverseColorStateList() {
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                new int[] { }
        };

        int[] colors = new int[] {
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Uses this feature's id as the cache key.
     */
    public List<FeedItem> getCachedList(boolean fresh) {
        return getCachedList(_id, fresh);
    }

    /**
     * Each call builds a new request. The limit given here is the one applied when trimming parsed
     * items, not the configured _limit setting.
     */
    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        return new RssFeedRequest(limit, listener, errorListener);
    }

    /**
     * onSelected and fragmentForContainer both obtain their fragment through this method.
     */
    protected Fragment createContentFragment(boolean isInScroller) {
        return RssFeedFragment.newInstance(this, isInScroller);
    }

    /**
     * Registers each configured tag's identifier in a fixed order: title, link, date, author,
     * subtitle, content, image, media. The capacity of 9 covers all eight plus id. If the id tag's
     * identifier equals one of these, checked in that order, _idTag is replaced with a clone
     * holding that tag's identifier object, and id is not added a second time. Only the first
     * match counts. For example, if id and link share an identifier, the list ends at media
     * without a separate id entry, and _idTag now carries the link's identifier. This method
     * changes _idTag as a side effect.
     */
    private XmlItemHandler createXmlItemHandler() {
        final List<ValueIdentifier> valueIdentifiers = new ArrayList<ValueIdentifier>(9);
        boolean found = false;
        if (_titleTag != null) {
            valueIdentifiers.add(_titleTag.identifier);
            if (_idTag != null && _titleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_titleTag.identifier);
                found = true;
            }
        }
        if (_linkTag != null) {
            valueIdentifiers.add(_linkTag.identifier);
            if (!found && _idTag != null && _linkTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
                found = true;
            }
        }
        if (_dateTag != null) {
            valueIdentifiers.add(_dateTag.identifier);
            if (!found && _idTag != null && _dateTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_dateTag.identifier);
                found = true;
            }
        }
        if (_authorTag != null) {
            valueIdentifiers.add(_authorTag.identifier);
            if (!found && _idTag != null && _authorTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_authorTag.identifier);
                found = true;
            }
        }
        if (_subtitleTag != null) {
            valueIdentifiers.add(_subtitleTag.identifier);
            if (!found && _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
                found = true;
            }
        }
        if (_contentTag != null) {
            valueIdentifiers.add(_contentTag.identifier);
            if (!found && _idTag != null && _contentTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_contentTag.identifier);
                found = true;
            }
        }
        if (_imageTag != null) {
            valueIdentifiers.add(_imageTag.identifier);
            if (!found && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
                found = true;
            }
        }
        if (_mediaTag != null) {
            valueIdentifiers.add(_mediaTag.identifier);
            if (!found && _idTag != null && _mediaTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_mediaTag.identifier);
                found = true;
            }
        }
        // With no match, the id identifier is added last as its own value.
        if (!found && _idTag != null) {
            valueIdentifiers.add(_idTag.identifier);
        }
        return new GenericXmlItemHandler(_itemTagName, valueIdentifiers);
    }

    /**
     * An inner class, so it reads the outer feature's feed URL and tag fields. Its own _limit
     * field shadows the feature's configured limit.
     */
    private class RssFeedRequest extends XmlRequest<List<FeedItem>> {

        private final int _limit;

        public RssFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
            // createXmlItemHandler runs here, so any change it makes to _idTag is in place before
            // parsing reads _idTag.identifier.
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _limit = limit;
        }

        @Override
        protected List<FeedItem> createFromXmlHandler(XmlItemHandler handler) {
            // One FeedItem is built for each item the handler collected.
            final List<FeedItem> feedItemList = new ArrayList<FeedItem>(handler.size());
            for (int i = 0; i < handler.size(); i++) {
                // Values are looked up by item index and tag identifier. Link, image and media
                // values have spaces replaced with "%20" so they can be used as URLs. The date
                // contributes both its configured input format and the raw text.
                final FeedItem feedItem = new FeedItem(
                        _idTag != null ? handler.getValueForIndex(i, _idTag.identifier) : null,
                        _titleTag != null ? handler.getValueForIndex(i, _titleTag.identifier) : null,
                        _linkTag != null ? (handler.getValueForIndex(i, _linkTag.identifier).replace(" ", "%20")) : null,
                        _dateTag != null ? _dateTag.inputFormat : null,
                        _dateTag != null ? handler.getValueForIndex(i, _dateTag.identifier) : null,
                        _authorTag != null ? handler.getValueForIndex(i, _authorTag.identifier) : null,
                        _subtitleTag != null ? handler.getValueForIndex(i, _subtitleTag.identifier) : null,
                        _contentTag != null ? handler.getValueForIndex(i, _contentTag.identifier) : null,
                        _imageTag != null ? (handler.getValueForIndex(i, _imageTag.identifier).replace(" ", "%20")) : null,
                        _mediaTag != null ? (handler.getValueForIndex(i, _mediaTag.identifier).replace(" ", "%20")) : null);
                feedItemList.add(feedItem);
            }
            // Sorts by FeedItem's own Comparable ordering before trimming, so the limit keeps the
            // first items in that order.
            Collections.sort(feedItemList);

            // A limit of zero or less keeps every item. For example, with a limit of 10 and 25
            // items, clearing the sublist view from index 10 removes the last 15 from the list
            // itself.
            if (_limit > 0 && feedItemList.size() > _limit) {
                feedItemList.subList(_limit, feedItemList.size()).clear();
            }

            // The cache is written during parsing, under the outer feature's id.
            RssFeed.putCachedList(RssFeed.this._id, feedItemList);

            return feedItemList;
        }
    }

    /**
     * Measures size in feed items, so large feeds push older lists out sooner. A null list counts
     * as 0.
     */
    private static class FeedItemLruCache extends LruCache<Integer, List<FeedItem>> {

        public FeedItemLruCache() {
            super(1000);
        }

        @Override
        protected int sizeOf(Integer key, List<FeedItem> items) {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * With fresh set: no timestamp returns null, an entry older than 180000 ms is evicted from
     * both maps and returns null, and otherwise the cached list is returned. Without fresh, age is
     * ignored. In both cases, if the LRU has already dropped the list, its leftover timestamp is
     * removed. For example, a list stored 200000 ms ago is discarded when fresh is true but still
     * returned when fresh is false.
     */
    static List<FeedItem> getCachedList(int id, boolean fresh) {
        final List<FeedItem> feedItemList;
        // The lock on __cache also protects __cacheAge, so the two maps change together.
        synchronized (__cache) {
            if (fresh) {
                final Long age = __cacheAge.get(id);
                if (age == null) {
                    feedItemList = null;
                }
                else if ((System.currentTimeMillis() - age) > 180000L) { // 3 minutes
                    __cacheAge.remove(id);
                    __cache.remove(id);
                    feedItemList = null;
                }
                else {
                    feedItemList = __cache.get(id);
                    if (feedItemList == null) {
                        __cacheAge.remove(id);
                    }
                }
            }
            else {
                feedItemList = __cache.get(id);
                if (feedItemList == null) {
                    __cacheAge.remove(id);
                }
            }
        }

        return feedItemList;
    }

    static void putCachedList(int id, List<FeedItem> feedItemList) {
        synchronized (__cache) {
            // Replaces any earlier list for this id and resets its age to now.
            __cache.put(id, feedItemList);
            __cacheAge.put(id, System.currentTimeMillis());
        }
    }

}
