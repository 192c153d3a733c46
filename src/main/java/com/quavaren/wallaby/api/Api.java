/*
 * Models each configured third-party service as an Api built from an ApiType code and a JSON
 * settings object, and converts lists of them to and from JSON text. toJsonString and
 * fromJsonString each build a Gson with ApiGsonConverter registered for Api, so each element is
 * written as a type code plus its settings and read back by looking the code up in ApiType and
 * handing it to instantiateApi, which picks the subclass. Subclass constructors copy values out of
 * the settings through the protected getSetting helpers. A code with no matching subclass still
 * loads, as an UnknownApi.
 */
package com.quavaren.wallaby.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class Api {

    public static String toJsonString(List<Api> apis) {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Api.class, new ApiGsonConverter())
                .create();
        // The TypeToken declares the elements as Api, so Gson routes each one through
        // ApiGsonConverter rather than reflecting over the subclass fields.
        final Type t = new TypeToken<List<Api>>(){}.getType();
        return gson.toJson(apis, t);
    }

    public static ArrayList<Api> fromJsonString(String s) {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Api.class, new ApiGsonConverter())
                .create();
        final Type t = new TypeToken<ArrayList<Api>>(){}.getType();
        try {
            // Gson returns null here, not a list, when s is null or empty.
            return gson.fromJson(s, t);
        } catch (JsonSyntaxException e) {
            // Malformed JSON gives an empty list instead of an exception; a JsonParseException
            // thrown by deserialize, such as for a missing type field, is not a
            // JsonSyntaxException and is not caught here.
            return new ArrayList<>(0);
        }
    }

    /**
     * A null type, or one with no case such as SOUND_CLOUD (code 4), falls through to UnknownApi,
     * which keeps that type and the settings so the entry survives a save and reload.
     */
    private static Api instantiateApi(ApiType type, JsonObject settings) {
        if (type != null) {
            switch (type) {
                case FACEBOOK:
                    return new Facebook(settings);
                case TWITTER:
                    return new Twitter(settings);
                case LOCALYTICS:
                    return new Localytics(settings);
                case GOOGLE_ANALYTICS:
                    return new GoogleAnalytics(settings);
                case QUANTCAST:
                    return new Quantcast(settings);
                case SPLUNK_MINT:
                    return new SplunkMint(settings);
                case NIELSEN:
                    return new Nielsen(settings);
                case TRITON_LOYALTY:
                    return new TritonLoyalty(settings);
                case GOOGLE_CAST:
                    return new GoogleCast(settings);
                case GIGYA:
                    return new Gigya(settings);
                case URBAN_AIRSHIP:
                    return new UrbanAirship(settings);
                case AUTH0:
                    return new Auth0(settings);
                default:
                    break;
            }
        }
        return new UnknownApi(type, settings);
    }

    /**
     * The integer codes are what gets stored in JSON, so each must stay unique and unchanged; code
     * 7 is not used by any constant.
     */
    public enum ApiType implements EnumConverter<ApiType, Integer> {
        FACEBOOK(1),
        TWITTER(2),
        LOCALYTICS(3),
        SOUND_CLOUD(4),
        GOOGLE_ANALYTICS(5),
        QUANTCAST(6),
        SPLUNK_MINT(8),
        NIELSEN(9),
        TRITON_LOYALTY(10),
        GOOGLE_CAST(11),
        GIGYA(12),
        URBAN_AIRSHIP(13),
        AUTH0(14)
        ;

        /**
         * Built once when the enum class loads, so getForValue is a plain lookup from stored code
         * to constant.
         */
        private static ReverseEnumMap<ApiType,Integer> REVERSEMAP = new ReverseEnumMap<>(ApiType.class);
        public static ApiType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        ApiType(int v) {
            _value = v;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Gives the same code as getValue, boxed, to satisfy EnumConverter.
         */
        @Override
        public Integer convert() {
            return Integer.valueOf(_value);
        }
    }

    protected ApiType _type;
    protected JsonObject _settings;

    /**
     * Settings are assigned here, before any subclass constructor body runs, so the getSetting
     * helpers called from those bodies already see them.
     */
    protected Api(ApiType type, JsonObject settings) {
        _type = type;
        _settings = settings;
    }

    /**
     * An absent key gives null; a present primitive is converted by Gson, so a stored number 5
     * comes back as "5".
     */
    protected String getSettingString(String key) {
        final JsonElement el = _settings.get(key);
        return el != null ? el.getAsString() : null;
    }

    /**
     * An absent key gives 0, so callers cannot tell a missing value from an explicit 0; a string
     * such as "30" is parsed to 30.
     */
    protected int getSettingsInt(String key) {
        final JsonElement el = _settings.get(key);
        return el != null ? el.getAsInt() : 0;
    }

    /**
     * The default applies only when the key is absent; a string value is parsed, so "true" gives
     * true and "yes" gives false.
     */
    protected boolean getSettingsBoolean(String key, boolean def) {
        final JsonElement el = _settings.get(key);
        return el != null ? el.getAsBoolean() : def;
    }

    /**
     * Unlike the scalar getters, a value of the wrong JSON kind gives null instead of throwing.
     */
    protected JsonObject getSettingsObject(String key) {
        final JsonElement el = _settings.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    protected JsonArray getSettingsArray(String key) {
        final JsonElement el = _settings.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }

    public ApiType getType() {
        return _type;
    }

    /**
     * Mixes the same two fields that equals compares, so equal instances get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + ((_type == null) ? 0 : _type.hashCode());
        return result;
    }

    /**
     * The classes must match exactly, so two different subclasses are never equal even with the
     * same settings; the type is an enum and is compared by identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Api other = (Api) obj;
        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
            return false;
        if (_type != other._type)
            return false;
        return true;
    }

    /**
     * Serializer and deserializer in one class so the JSON shape for Api is defined in a single
     * place.
     */
    public static class ApiGsonConverter
            implements JsonSerializer<Api>, GsonCustomDeserializer<Api> {

        @Override
        public JsonElement serialize(Api src, Type typeOfSrc,
                JsonSerializationContext context) {
            // Writes {"type": int, "settings": object}. This shape must stay in step with
            // deserialize below. A null type (an unknown number) is written as -1, which no
            // ApiType has, so it loads back as null.
            final JsonObject result = new JsonObject();
            result.addProperty("type", Integer.valueOf(src._type != null ? src._type.getValue() : -1));
            result.add("settings", src._settings);
            return result;
        }

        @Override
        public Api deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            // A JSON value that is not an object makes getAsJsonObject throw here.
            final JsonObject object = json.getAsJsonObject();
            final JsonElement typeEl = object.get("type");
            if (typeEl == null) {
                throw new JsonParseException("Missing type field in Api");
            }

            // getAsInt also accepts a numeric string, so "type": "5" resolves to GOOGLE_ANALYTICS.
            ApiType type = ApiType.getForValue(typeEl.getAsInt());
            final JsonElement settingsEl = object.get("settings");
            // A missing or non-object settings value becomes an empty JsonObject, so subclass
            // constructors reading settings never meet a null object.
            final JsonObject settings = (settingsEl != null && settingsEl.isJsonObject()) ?
                    settingsEl.getAsJsonObject() : new JsonObject();
            return instantiateApi(type, settings);
        }

        /**
         * Reports the base type, matching how the converter is registered for Api.class.
         */
        @Override
        public Type getType() {
            return Api.class;
        }

    }

}
