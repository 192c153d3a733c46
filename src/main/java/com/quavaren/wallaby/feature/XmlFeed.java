/*
 * Downloads an XML feed and turns each item node into a FeedPanel for a paged display. The
 * constructor copies layout options from the settings, along with up to three tag descriptions:
 * content, link and redirect. createXmlItemHandler turns the configured tags into value
 * identifiers. XmlFeedRequest, an inner class that reads these fields, fetches the feed URL, lets
 * the handler collect values for each item and builds the panel list. When styling is on, HTML
 * content is wrapped in a page coloured from the feature's colour set.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.XmlFeedFragment;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ParcelCreator")
public class XmlFeed extends Feature {
    /**
     * Each location stores an integer, returned by convert(); getForValue looks a setting number
     * up in a reverse map built from the enum class.
     */
    public enum DotLocation implements EnumConverter<DotLocation, Integer> {
        HIDDEN(0), ABOVE(1), TOP(2), BOTTOM(3), BELOW(4);

        private static ReverseEnumMap<DotLocation, Integer> REVERSEMAP = new ReverseEnumMap<>(DotLocation.class);

        public static DotLocation getForValue(int val) {
            return REVERSEMAP.get(val);
        }

        private final int _value;

        DotLocation(int val) {
            _value = val;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    private String _feed;
    private DetailDisplayType _contentDisplayType;
    private int _limit;
    private boolean _isScaleFill;
    private int _size;
    private DotLocation _dotLocation;
    private long _switchDuration;
    private String _itemTagName;
    private XmlTagSettings _contentTag;
    private XmlTagSettings _linkTag;
    private XmlTagSettings _redirectTag;
    private String _redirectYesValue;
    private boolean _shouldApplyStyle;

    public XmlFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.XML_FEED, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _feed = getSettingString("feed");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _limit = getSettingInt("limit");
        // Only the exact string "fill" turns scale-fill on; a missing setting or any other value
        // leaves it off.
        _isScaleFill = "fill".equals(getSettingString("scale"));
        _size = getSettingInt("size");
        _dotLocation = DotLocation.getForValue(getSettingInt("dots_location"));
        // The long literal 1000L makes the product a long rather than an int; a setting of 5
        // becomes 5000.
        _switchDuration = getSettingInt("switch_duration") * 1000L;
        _shouldApplyStyle = getSettingBoolean("apply_style");

        _itemTagName = getSettingString("item_name");
        JsonObject contentTagSettings = getSettingObject("content");
        // Each tag block is optional; a missing settings object leaves the field null, and later
        // code checks for null before using it.
        _contentTag = contentTagSettings != null ? new XmlTagSettings(contentTagSettings) : null;

        JsonObject linkTagSettings = getSettingObject("link");
        _linkTag = linkTagSettings != null ? new XmlTagSettings(linkTagSettings) : null;

        JsonObject redirectTagSettings = getSettingObject("redirect");
        _redirectTag = redirectTagSettings != null ? new XmlTagSettings(redirectTagSettings) : null;

        _redirectYesValue = getSettingString("redirect_yes_value");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // An EXTERNAL detail type has no handling here, so only an error is logged and nothing is
        // shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, XmlFeedFragment.newInstance(this, featureSupportInterface.getContentAreaHeight()));
        } else {
            Log.e(XmlFeed.class.getSimpleName(), "Xml Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean isInScroller) {
        // Unlike onSelected, this always builds a new feed fragment, whatever isInScroller
        // or the detail type is.
        return XmlFeedFragment.newInstance(this, featureSupportInterface.getContentAreaHeight());
    }

    public int getLimit() {
        return _limit;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public int getSize() {
        return _size;
    }

    public DotLocation getDotLocation() {
        return _dotLocation;
    }

    public long getSwitchDuration() {
        return _switchDuration;
    }

    /**
     * Each call builds a new request, which runs only once the caller adds it to a Volley request
     * queue.
     */
    public Request<?> getFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
        return new XmlFeedRequest(listener, errorListener);
    }

    /**
     * When styling is off the text is returned unchanged. When it is on, the text goes into a
     * paragraph in a small HTML page: links use the normal button colour, visited links the
     * disabled button colour, and body text the foreground colour, on a transparent background.
     */
    private String styleHtml(String text) {
        if (_shouldApplyStyle) {
            return String.format(Locale.US, "<html>" +
                    "<head>" +
                    "<style type=\"text/css\">" +
                    "A:link {" +
                    "color:%1$s" +
                    "}" +
                    "A:visited {" +
                    "color:%2$s" +
                    "}" +
                    "</style>" +
                    "</head>" +
                    "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0\" />" +
                    "<body style=\"" +
                    "background-color:transparent;" +
                    "font-family:Avenir;" +
                    "color:%3$s;" +
                    "font-size:12px;" +
                    "margin:0px;" +
                    "\">" +
                    "<p>%4$s</p>" +
                    "</body>" +
                    "</html>", colorToHex(_colors.getButtonNormal()), colorToHex(_colors.getButtonDisabled()), colorToHex(_colors.getForeground()), text);
        } else {
            return text;
        }
    }

    private XmlItemHandler createXmlItemHandler() {
        // Identifiers are added in the fixed order content, link, redirect, and tags that are not
        // configured are skipped, so the list holds zero to three entries.
        List<ValueIdentifier> valueIdentifiers = new ArrayList<>(3);
        if (_contentTag != null) {
            valueIdentifiers.add(_contentTag.identifier);
        }
        if (_linkTag != null) {
            valueIdentifiers.add(_linkTag.identifier);
        }
        if (_redirectTag != null) {
            valueIdentifiers.add(_redirectTag.identifier);
        }
        return new GenericXmlItemHandler(_itemTagName, valueIdentifiers);
    }

    private class XmlFeedRequest extends XmlRequest<List<FeedPanel>> {

        public XmlFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
            // createXmlItemHandler runs here, so the handler reflects the tag settings at the
            // moment the request is built.
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<FeedPanel> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            List<FeedPanel> panels = new ArrayList<>(xmlItemHandler.size());
            // Non-null only when a redirect tag is configured, so the short-circuit below never
            // reads a redirect value from a null _redirectTag.
            String redirectValue = _redirectTag != null ? _redirectYesValue : null;
            // HTML content builds panels from styled content alone, with no link; the other branch
            // builds panels from content and link.
            if (_contentTag != null && _contentTag.isHtml) {
                for (int i = 0; i < xmlItemHandler.size(); i++) {
                    String content = styleHtml(xmlItemHandler.getValueForIndex(i, _contentTag.identifier));
                    boolean redirect = redirectValue != null && redirectValue.equals(xmlItemHandler.getValueForIndex(i, _redirectTag.identifier));
                    panels.add(new FeedPanel(XmlFeed.this, content, redirect, i));
                }
            } else {
                for (int i = 0; i < xmlItemHandler.size(); i++) {
                    // Only spaces are percent-encoded, e.g. "my pic.jpg" becomes "my%20pic.jpg"; a
                    // missing tag gives null instead.
                    String content = _contentTag != null ? xmlItemHandler.getValueForIndex(i, _contentTag.identifier).replace(" ", "%20") : null;
                    String link = _linkTag != null ? xmlItemHandler.getValueForIndex(i, _linkTag.identifier).replace(" ", "%20") : null;
                    // An item redirects only when its value exactly equals the configured yes
                    // value; a null yes value means no item redirects.
                    boolean redirect = redirectValue != null && redirectValue.equals(xmlItemHandler.getValueForIndex(i, _redirectTag.identifier));
                    panels.add(new FeedPanel(XmlFeed.this, content, link, redirect, i));
                }
            }
            return panels;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> parentHeaders = super.getHeaders();

            // Sized for the parent headers plus the Accept entry; a null parent map is treated as
            // empty.
            Map<String, String> headers = new ArrayMap<>(parentHeaders != null ? parentHeaders.size() + 1 : 1);
            if (parentHeaders != null) {
                headers.putAll(parentHeaders);
            }

            // Put after the copy, so it replaces any Accept header the parent supplied.
            headers.put("Accept", "*/*");

            return headers;
        }
    }

    private static String colorToHex(int color) {
        // The mask 0xFFFFFF drops the alpha byte and %06X pads to six upper-case hex digits, e.g.
        // 0xFF00A0FF gives "#00A0FF".
        return String.format(Locale.US, "#%06X", (0xFFFFFF & color));
    }

}
