/*
 * Passes the given type and settings straight to Api and reads no keys of its own.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * An api this app does not use. It keeps its type and settings so it is saved and loaded again
 * unchanged.
 */
public class UnknownApi extends Api {

    public UnknownApi(ApiType type, JsonObject settings) {
        super(type, settings);
    }

}
