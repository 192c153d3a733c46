/*
 * Wraps a stream ad cue point, stored as an Android Bundle, together with its play time and
 * stream, and converts it to and from a compact JSON form under keys c, t, d and p. bundleToJson
 * flattens the Bundle's entries into a JSONObject, and jsonToBundle rebuilds a Bundle by inferring
 * each value's type from the JSON. Two instances are equal when their cue point Bundles hold the
 * same keys and values, compared recursively by equalBundles.
 */
package com.quavaren.media;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArraySet;
import android.util.Log;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TritonAd extends PlaylistItem {

    private static final String TAG = TritonAd.class.getSimpleName();

    private final Bundle _cuePoint;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    public TritonAd(Bundle cuePoint, String streamName, int streamId) {
        this(cuePoint, new Date(), streamName, streamId);
    }

    public TritonAd(Bundle cuePoint, Date playedAt, String streamName, int streamId) {
        _cuePoint = cuePoint;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    TritonAd(JSONObject object) throws JSONException {
        this(jsonToBundle(object.getJSONObject("c")), new Date(object.getLong("t")),
                object.getString("p"), object.optInt("d", 0));
    }

    @Override
    int getPlaylistItemType() {
        return TYPE_TRITON_AD;
    }

    public Bundle getCuePoint() {
        return _cuePoint;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("c", bundleToJson(_cuePoint))
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TritonAd tritonAd = (TritonAd) o;

        return equalBundles(_cuePoint, tritonAd._cuePoint);

    }

    @Override
    public int hashCode() {
        // Bundles hash by identity; equal cue points always have the same keys.
        return _cuePoint.keySet().hashCode();
    }

    private static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject object = new JSONObject();
        // JSONObject.wrap is only available from KitKat on; older releases use the local wrap copy
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (String key : bundle.keySet()) {
                object.put(key, JSONObject.wrap(bundle.get(key)));
            }
        } else {
            for (String key : bundle.keySet()) {
                object.put(key, wrap(bundle.get(key)));
            }
        }
        return object;
    }

    private static Bundle jsonToBundle(JSONObject object) {
        Bundle bundle = new Bundle(object.length());
        String key;
        for (Iterator<String> iter = object.keys(); iter.hasNext(); ) {
            key = iter.next();
            Double doubleValue = object.optDouble(key);
            int intValue = object.optInt(key, Integer.MIN_VALUE);
            String stringValue = object.optString(key);
            Log.d(TAG, "jsonToBundle " + key + ": " + stringValue + " / " + doubleValue + " / " + intValue);
            // Each value's type is guessed from the JSON alone: 30 becomes an int, 2.5 becomes a
            // double because optInt truncates it to 2, and non-numeric text such as "abc" makes
            // optDouble return NaN and is stored as a string. Numeric strings like "42" are
            // coerced by optDouble and come back as ints, and booleans come back as the strings
            // "true" or "false".
            if (!doubleValue.isNaN()) {
                // The int is widened to double for the comparison, so only whole values within int
                // range are stored as ints.
                if (intValue == doubleValue) {
                    bundle.putInt(key, intValue);
                } else {
                    bundle.putDouble(key, doubleValue);
                }
            } else if (stringValue != null) {
                bundle.putString(key, stringValue);
            }
        }

        return bundle;
    }

    private static boolean equalBundles(Bundle one, Bundle two) {
        // Equal sizes plus the per-key presence check over the union of both key sets guarantee
        // identical key sets before any values are compared.
        if(one.size() != two.size())
            return false;

        Set<String> setOne = new ArraySet<>(one.keySet());
        setOne.addAll(two.keySet());

        for(String key : setOne) {
            if(!one.containsKey(key) || !two.containsKey(key)) return false;
            Object valueOne = one.get(key);
            Object valueTwo = two.get(key);
            // Nested Bundles are compared recursively and other values with equals, and two null
            // values match.
            if(valueOne instanceof Bundle && valueTwo instanceof Bundle) {
                if(!equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
                    return false;
                }
            } else if(valueOne == null) {
                if(valueTwo != null) {
                    return false;
                }
            } else if(!valueOne.equals(valueTwo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a Bundle value to something JSONObject accepts: null becomes JSONObject.NULL, JSON
     * types, boxed primitives and strings pass through, collections and maps are converted, and
     * other java.* objects become their toString. Anything else, including a conversion that
     * throws, yields null.
     */
    private static Object wrap(Object o) {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof JSONArray || o instanceof JSONObject) {
            return o;
        }
        if (o.equals(JSONObject.NULL)) {
            return o;
        }
        try {
            if (o instanceof Collection) {
                return new JSONArray((Collection) o);
            } else if (o instanceof Map) {
                return new JSONObject((Map) o);
            } else if (o instanceof Boolean ||
                    o instanceof Byte ||
                    o instanceof Character ||
                    o instanceof Double ||
                    o instanceof Float ||
                    o instanceof Integer ||
                    o instanceof Long ||
                    o instanceof Short ||
                    o instanceof String) {
                return o;
            } else if (o.getClass().getPackage().getName().startsWith("java.")) {
                return o.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
