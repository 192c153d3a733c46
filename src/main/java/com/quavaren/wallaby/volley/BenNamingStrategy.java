/*
 * Gson field naming that turns camelCase into lower_case_with_underscores and then drops one
 * leading underscore, so a field "_imageUrl" maps to "image_url".
 */
package com.quavaren.wallaby.volley;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class BenNamingStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field field) {
        String name = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(field);
        if (name.startsWith("_")) return name.substring(1);
        return name;
    }
}
