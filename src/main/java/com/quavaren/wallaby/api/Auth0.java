/*
 * Keeps an Auth0 api's "client_id" and "domain" settings, read once when the api is built.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Auth0 extends Api {

    private final String _clientId;
    private final String _domain;

    public Auth0(JsonObject settings) {
        super(ApiType.AUTH0, settings);
        // Null when absent.
        _clientId = getSettingString("client_id");
        _domain = getSettingString("domain");
    }

}
