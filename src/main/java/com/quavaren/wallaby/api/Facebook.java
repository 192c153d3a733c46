/*
 * Holds a Facebook api's app id and client token, read once from the "app_id" and "client_token"
 * settings and returned unchanged by the getters.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Facebook extends Api {

    private final String _appId;
    private final String _clientToken;

    public Facebook(JsonObject settings) {
        super(ApiType.FACEBOOK, settings);
        _appId = getSettingString("app_id");
        _clientToken = getSettingString("client_token");
    }

    public String getAppId() {
        return _appId;
    }

    public String getClientToken() {
        return _clientToken;
    }

}
