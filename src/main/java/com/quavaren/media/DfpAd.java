/*
 * Represents one ad slot that played on a stream, built either by pulling the slot definition out
 * of a page feed or by reading back its own compact JSON form. parseFeed matches the first slot
 * definition in the feed text. toJson and the JSONObject constructor share the single-letter keys
 * a, s, c, t, d and p. Equality looks only at ad unit, size and cart.
 */
package com.quavaren.media;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAd extends PlaylistItem {
    private final String _adUnit;
    private final String _size;
    private final String _cart;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    /**
     * Group 1 is the quoted ad unit, group 2 the bracketed size such as "300, 250", and group 3 an
     * optional numeric cart value that must follow on the same line, since . does not match line
     * breaks here.
     */
    private static final Pattern FEED_PATTERN = Pattern.compile(
            "googletag\\.defineSlot\\('([^']+)', \\[(\\d+, \\d+)](?:.*setTargeting\\('cart', \\['(\\d+)'])?");

    static DfpAd parseFeed(String feed, String streamName, int streamId) {
        if (feed != null) {
            Matcher matcher = FEED_PATTERN.matcher(feed);
            // Only the first match counts; a null feed or no match yields null, and a slot without
            // cart targeting gets a null cart.
            if (matcher.find()) {
                return new DfpAd(matcher.group(1), matcher.group(2), matcher.group(3), streamName, streamId);
            }
        }

        return null;
    }

    public DfpAd(String adUnit, String size, String cart, String streamName, int streamId) {
        this(adUnit, size, cart, new Date(), streamName, streamId);
    }

    public DfpAd(String adUnit, String size, String cart, Date playedAt, String streamName, int streamId) {
        _adUnit = adUnit;
        _size = size;
        _cart = cart;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    DfpAd(JSONObject object) throws JSONException {
        // A missing c key restores a null cart and a missing d gives stream id 0; a, s, t and p
        // are required and throw if absent.
        this(object.getString("a"), object.getString("s"), object.has("c") ? object.getString("c") : null,
                new Date(object.getLong("t")), object.getString("p"), object.optInt("d", 0));
    }

    @Override
    int getPlaylistItemType() {
        return TYPE_DFP_AD;
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getSize() {
        return _size;
    }

    public String getCart() {
        return _cart;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Putting a null cart removes the c key, which the JSON constructor then reads back as
        // null.
        return new JSONObject()
                .put("a", _adUnit)
                .put("s", _size)
                .put("c", _cart)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DfpAd dfpAd = (DfpAd) o;

        // Play time and stream are ignored, so the same slot played twice compares equal; hashCode
        // uses the same three fields.
        if (!_adUnit.equals(dfpAd._adUnit)) return false;
        if (!_size.equals(dfpAd._size)) return false;
        return _cart != null ? _cart.equals(dfpAd._cart) : dfpAd._cart == null;
    }

    @Override
    public int hashCode() {
        int result = _adUnit.hashCode();
        result = 31 * result + _size.hashCode();
        result = 31 * result + (_cart != null ? _cart.hashCode() : 0);
        return result;
    }
}
