/*
 * Holds GOOGLE_CAST settings, reading application_id once at construction, null when absent.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class GoogleCast extends Api {

    private final String _applicationId;

    public GoogleCast(JsonObject settings) {
        super(ApiType.GOOGLE_CAST, settings);
        _applicationId = getSettingString("application_id");
    }

}
