/*
 * Keeps the Urban Airship api's "app_key" setting, read once when the api is built.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class UrbanAirship extends Api {

    private final String _appKey;

    public UrbanAirship(JsonObject settings) {
        super(ApiType.URBAN_AIRSHIP, settings);
        // Null when "app_key" is absent. Push itself is set up by the application.
        _appKey = getSettingString("app_key");
    }

}
