/*
 * Keeps a Nielsen api's app id and its configured metadata object, and renders each as JSON text
 * when asked.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Nielsen extends Api {

    private final String _appId;
    private final JsonObject _metadata;

    public Nielsen(JsonObject settings) {
        super(ApiType.NIELSEN, settings);
        _appId = getSettingString("app_id");
        // Content metadata sent along with each stream, as configured.
        final JsonObject metadata = getSettingsObject("metadata");
        // An empty object stands in for a missing setting, so getMetadata never has null to deal
        // with.
        _metadata = metadata != null ? metadata : new JsonObject();
    }

    /**
     * The app description the measurement takes, as a JSON string. Test builds report to the
     * certification environment.
     */
    public String getAppInfo(String appName, String appVersion, boolean isProduction) {
        // A new object on every call, so the app name, version and environment can differ between
        // calls while the app id stays fixed.
        final JsonObject info = new JsonObject();
        info.addProperty("appid", _appId);
        info.addProperty("appname", appName);
        info.addProperty("appversion", appVersion);
        info.addProperty("sfcode", isProduction ? "us" : "cert");
        return info.toString();
    }

    /**
     * The "metadata" setting as a JSON string; "{}" when absent.
     */
    public String getMetadata() {
        return _metadata.toString();
    }

}
