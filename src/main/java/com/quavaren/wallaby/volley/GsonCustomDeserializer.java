/*
 * getType should name T itself, since GsonAuthRequest registers the deserializer under exactly
 * that type and no other.
 */
package com.quavaren.wallaby.volley;

import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

/**
 * A Gson deserializer that names the type it builds, so {@link GsonAuthRequest} can register it
 * as the type adapter of that type.
 */
public interface GsonCustomDeserializer<T> extends JsonDeserializer<T> {
    Type getType();
}
