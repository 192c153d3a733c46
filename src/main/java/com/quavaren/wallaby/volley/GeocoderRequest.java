/*
 * Looks up a free-text place query with the Google Geocoding web service and reduces the JSON
 * reply to a GeocodeResult holding a display name and coordinates. The constructor builds the GET
 * URL, and createFromJsonObject reads only the first result of the reply. A null result means the
 * service reported a non-OK status or no matches.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderRequest extends JsonObjectRequest<GeocoderRequest.GeocodeResult> {

    public GeocoderRequest(String query, Response.Listener<GeocodeResult> listener, Response.ErrorListener errorListener) {
        // Uri.encode escapes the query, so spaces and characters such as '&' cannot break the
        // address parameter.
        super(Request.Method.GET, "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=" + Uri.encode(query), null, listener, errorListener);
    }

    @Override
    protected GeocodeResult createFromJsonObject(JSONObject jsonObject) throws JSONException {
        String status = jsonObject.getString("status");
        if ("OK".equals(status)) {
            JSONArray results= jsonObject.getJSONArray("results");
            if (results.length() > 0) {
                JSONObject result = results.getJSONObject(0);
                String city = null;
                String state = null;
                JSONArray addressComponents = result.optJSONArray("address_components");
                if (addressComponents != null) {
                    int componentCount = addressComponents.length();
                    // Both loops stop once a city and a state have both been found, so later
                    // components are not examined.
                    for (int i = 0; i < componentCount && (city == null || state == null); i++) {
                        JSONObject addressComponent = addressComponents.getJSONObject(i);
                        JSONArray types = addressComponent.getJSONArray("types");
                        int typeCount = types.length();
                        for (int j = 0; j < typeCount && (city == null || state == null); j++) {
                            String type = types.getString(j);
                            if ("locality".equals(type)) {
                                city = addressComponent.getString("long_name");
                            } else if ("administrative_area_level_1".equals(type)) {
                                // optString gives an empty string when short_name is absent, and
                                // that triggers the long_name fallback below.
                                state = addressComponent.optString("short_name");
                                if (TextUtils.isEmpty(state)) {
                                    state = addressComponent.getString("long_name");
                                }
                            }
                        }
                    }
                }
                String name = null;
                // The name is "city, state" when both are present, otherwise whichever one exists,
                // otherwise null. For example, locality "Springfield" with short_name "IL" gives
                // "Springfield, IL".
                if (!TextUtils.isEmpty(city)) {
                    if (!TextUtils.isEmpty(state)) {
                        name = city + ", " + state;
                    } else {
                        name = city;
                    }
                } else if (!TextUtils.isEmpty(state)) {
                    name = state;
                }

                // Geometry and location are required: a result without them throws JSONException
                // instead of returning a result with no location.
                JSONObject geometry = result.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                double lat = location.getDouble("lat");
                double lon = location.getDouble("lng");

                return new GeocodeResult(name, new LatLng(lat, lon));
            }
        }
        return null;
    }

    /**
     * A read-only pair; getName may return null when the result had neither a locality nor a
     * first-level administrative area.
     */
    public static class GeocodeResult {

        private final String _name;
        private final LatLng _location;

        public GeocodeResult(String name, LatLng location) {
            _name = name;
            _location = location;
        }

        public String getName() {
            return _name;
        }

        public LatLng getLocation() {
            return _location;
        }
    }
}
