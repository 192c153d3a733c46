// Stand-in for the Facebook SDK (not served by any registry): only the members this app calls.
package com.facebook;

import org.json.JSONObject;

/** One Graph answer: the JSON object on success, else the error. */
public final class GraphResponse {
    private final GraphRequest mRequest;
    private final JSONObject mJsonObject;
    private final FacebookRequestError mError;

    GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        mRequest = request;
        mJsonObject = jsonObject;
        mError = error;
    }

    public GraphRequest getRequest() {
        return mRequest;
    }

    /** The parsed body; null when there is an error. */
    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "{Response: " + (mError != null ? mError : mJsonObject) + "}";
    }
}
