/*
 * Models one configurable app feature and builds the matching subclass from either server JSON or
 * a Parcel. FeatureDeserializer checks the required JSON fields and defaults the optional ones,
 * while CREATOR reads back the fields that writeToParcel wrote, in the same order. Both paths pass
 * the values to instantiateFeature, which picks a subclass by FeatureType and otherwise falls back
 * to UnknownFeature. The constructor keeps the free-form settings object and derives the colors
 * and the show-title flag from it; the getSetting helpers read typed values and color state lists
 * from that object. Features sort by display order, and equality covers every stored field except
 * the two derived ones.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.StateSet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply onSelected and may override fragmentForContainer; everything else, including
 * parceling, equality and settings access, is shared here.
 */
public abstract class Feature implements Parcelable,
		Comparable<Feature> {

	private static final String TAG = "Feature";

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding, removing or
     * reordering a field must be done in both places or every later read is shifted.
     */
    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
			@Override
			public Feature createFromParcel(Parcel source) {
                int id = source.readInt();
                String name = source.readString();
                // Enum codes are read back through getForValue; writeToParcel stores -1 for a null
                // enum, and -1 is not among the codes listed for any of the three enums.
                FeatureType type = FeatureType.getForValue(source.readInt());
                DisplayType displayType = DisplayType.getForValue(source.readInt());
                String image = source.readString();
                List<String> deepLinks = source.createStringArrayList();
                String userLevel = source.readString();
                int order = source.readInt();
                DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(source.readInt());
                int parent = source.readInt();
                // Settings travel as one JSON string because a Gson JsonObject is not itself
                // Parcelable.
                JsonObject settings;
                try {
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(source.readString());
                    // A string that parses but is not an object, for example an array, is replaced
                    // by an empty object so the feature always has settings to query.
                    settings = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
                } catch (JsonSyntaxException e) {
                    // Malformed JSON also falls back to an empty object rather than failing the
                    // whole unparcel.
                    settings = new JsonObject();
                }
                // The subclass is chosen from the type read above, so a feature comes back from
                // the Parcel as the same subclass it was written from, as long as its type
                // survived the round trip.
                return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
			}

			@Override
			public Feature[] newArray(int size) {
				return new Feature[size];
			}

		};

    /**
     * Shared factory for the JSON and Parcel paths; apart from type, the subclass constructors
     * receive the same ten values in the same order, and only UnknownFeature is also given the
     * type.
     */
    private static Feature instantiateFeature(int id, String name, FeatureType type, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        // A null type skips the switch entirely; a switch on a null enum would otherwise throw
        // NullPointerException.
        if (type != null) {
            switch (type) {
                case SCROLLING_CONTAINER:
                    return new ScrollingContainer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case BUTTON_CONTAINER:
                    return new ButtonContainer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case AUDIO_PLAYER:
                    return new AudioPlayer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case BANNER_AD:
                    return new BannerAd(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case RSS_FEED:
                    // RSS features go through a static factory instead of a constructor, unlike
                    // every other case here.
                    return RssFeed.newRssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case XML_FEED:
                    return new XmlFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case WEB_LINK:
                    return new WebLink(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SPORTS_TICKER:
                    return new SportsTicker(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case TIME_FEED:
                    return new TimeFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case FACEBOOK_POSTS:
                    return new FacebookPosts(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case TWITTER_POSTS:
                    return new TwitterPosts(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case INSTAGRAM:
                    return new Instagram(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SOUNDCLOUD:
                    return new SoundCloud(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case ALARM:
                    return new Alarm(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case CALL_PHONE_NUMBER:
                    return new CallPhoneNumber(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SEND_EMAIL:
                    return new SendEmail(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SMS_PHONE_NUMBER:
                    return new SmsPhoneNumber(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case RECORD_AUDIO:
                    return new RecordAudio(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case QUIT:
                    return new Quit(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case RECENTLY_PLAYED:
                    return new RecentlyPlayed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case APP_SETTINGS:
                    return new AppSettings(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case RECORD_MEDIA:
                    return new RecordMedia(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case STATIC_IMAGE:
                    return new StaticImage(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case REGISTRATION:
                    return new Registration(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SLEEP_TIMER:
                    return new SleepTimer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case LOCATION_DIRECTORY:
                    return new LocationDirectory(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
            }
        }
        // Reached both for a null type and for any FeatureType constant without a case above, so
        // adding a constant without a case silently yields UnknownFeature.
        return new UnknownFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    /**
     * Unique feature id; its decimal string also serves as the default deep link.
     */
    protected int _id;
	protected String _name;
	protected FeatureType _type;
	protected DisplayType _displayType;
	protected String _image;
	/**
	 * Deep-link strings matched by isDeepLink; may be null when unparcelled from a null list.
	 */
	protected List<String> _deepLinks;
	protected String _userLevel;
	/**
	 * Sort key used by compareTo.
	 */
	protected int _order;
	protected DetailDisplayType _detailDisplayType;
	/**
	 * Id of the parent feature; the JSON path uses 0 when parent_id is missing or null.
	 */
	protected int _parent;
	/**
	 * Never null after construction; free-form per-type options read through the getSetting
	 * helpers.
	 */
	protected JsonObject _settings;
	/**
	 * Derived from _settings, so it is left out of equals and hashCode.
	 */
	protected FeatureColors _colors;
	protected boolean _showTitle;

	protected Feature(int id, String name, FeatureType type,
			DisplayType displayType, String image, List<String> deepLinks,
			String userLevel, int order, DetailDisplayType detailDisplayType,
			int parent, JsonObject settings) {
		_id = id;
		_name = name;
		_type = type;
		_displayType = displayType;
		_image = image;
		_deepLinks = deepLinks;
		_userLevel = userLevel;
		_order = order;
		_detailDisplayType = detailDisplayType;
		_parent = parent;
		// Must run before the two lines below, which both read _settings and would throw on a null
		// object.
		_settings = settings != null ? settings : new JsonObject();
		_colors = new FeatureColors(_settings);
		// Defaults to false when show_title is absent.
		_showTitle = getSettingBoolean("show_title");
	}

	/**
	 * Only a missing key gives null; any present value is converted with Gson's getAsString.
	 */
	protected String getSettingString(String key) {
		return getSettingString(key, _settings);
	}

	/**
	 * Static form lets code without a Feature instance read a settings object with the same rules.
	 */
	public static String getSettingString(String key, JsonObject settings) {
		JsonElement element = settings.get(key);
		return element != null ? element.getAsString() : null;
	}

	protected boolean getSettingBoolean(String key) {
		return getSettingBoolean(key, false);
	}

	/**
	 * Example: with settings {"autoplay":true}, getSettingBoolean("autoplay", false) is true and
	 * getSettingBoolean("loop", true) is true because the key is missing.
	 */
	protected boolean getSettingBoolean(String key, boolean defaultValue) {
		return getSettingBoolean(key, _settings, defaultValue);
	}

	public static boolean getSettingBoolean(String key, JsonObject settings) {
		return getSettingBoolean(key, settings, false);
	}

	public static boolean getSettingBoolean(String key, JsonObject settings, boolean defaultValue) {
		JsonElement element = settings.get(key);
		return element != null ? element.getAsBoolean() : defaultValue;
	}

    /**
     * Unlike the other static helpers, this one tolerates a null settings object and returns null
     * for it.
     */
    public static JsonObject getSettingsObject(String key, JsonObject settings) {
        JsonElement element = settings != null ? settings.get(key) : null;
        return element != null ? element.getAsJsonObject() : null;
    }

	protected int getSettingInt(String key) {
		return getSettingInt(key, _settings);
	}

	/**
	 * A missing key reads as 0, so callers cannot tell an absent value from an explicit zero.
	 */
	public static int getSettingInt(String key, JsonObject settings) {
		JsonElement element = settings.get(key);
		return element != null ? element.getAsInt() : 0;
	}

	/**
	 * Setting values are stored as hex without the leading '#'.
	 */
	protected int getSettingColor(String key, int defaultColor) {
		String str = getSettingString(key);
		if (str != null) {
			try {
				// Example: "FF0000" becomes "#FF0000" and parses to opaque red 0xFFFF0000;
				// "80FF0000" parses as the same red with alpha 0x80.
				return Color.parseColor('#' + str);
			} catch (IllegalArgumentException e) {
				// An unparseable value is logged and the caller's default is returned instead of
				// throwing.
				Log.w(TAG, "Invalid color: " + str);
			}
		}
		return defaultColor;
	}

	protected JsonObject getSettingObject(String key) {
		JsonElement element = _settings.get(key);
		return element != null ? element.getAsJsonObject() : null;
	}

	protected JsonArray getSettingArray(String key) {
		JsonElement element = _settings.get(key);
		return element != null ? element.getAsJsonArray() : null;
	}

	/**
	 * Reads up to four colors stored under the key plus a state suffix, for instance key "tab"
	 * reads "tabnormal", "tabdisabled", "tabpressed" and "tabselected". Returns null unless the
	 * normal color is present and valid.
	 */
	protected ColorStateList getSettingColorStateList(String key) {
		int normalColor;
		int disabledColor;
		int pressedColor;
		int selectedColor;

		String normalColorStr = getSettingString(key + "normal");
		if (normalColorStr != null) {
			try {
				normalColor = Color.parseColor('#' + normalColorStr);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Invalid normal color: " + normalColorStr);
				return null;
			}
		} else {
			return null;
		}

		// Starts at 1 for the normal color; each optional color that parses adds one, so the
		// arrays below have exactly one slot per usable color.
		int count = 1;
		String disabledColorStr = getSettingString(key + "disabled");
		if (disabledColorStr != null) {
			try {
				disabledColor = Color.parseColor('#' + disabledColorStr);
				count++;
			} catch (IllegalArgumentException e) {
				// Integer.MIN_VALUE marks an optional color as absent or invalid so it is skipped
				// when the arrays are filled.
				disabledColor = Integer.MIN_VALUE;
				Log.w(TAG, "Invalid color: " + disabledColorStr);
			}
		} else {
			disabledColor = Integer.MIN_VALUE;
		}

		String pressedColorStr = getSettingString(key + "pressed");
		if (pressedColorStr != null) {
			try {
				pressedColor = Color.parseColor('#' + pressedColorStr);
				count++;
			} catch (IllegalArgumentException e) {
				pressedColor = Integer.MIN_VALUE;
				Log.w(TAG, "Invalid color: " + pressedColorStr);
			}
		} else {
			pressedColor = Integer.MIN_VALUE;
		}

		String selectedColorStr = getSettingString(key + "selected");
		if (selectedColorStr != null) {
			try {
				selectedColor = Color.parseColor('#' + selectedColorStr);
				count++;
			} catch (IllegalArgumentException e) {
				selectedColor = Integer.MIN_VALUE;
				Log.w(TAG, "Invalid color: " + selectedColorStr);
			}
		} else {
			selectedColor = Integer.MIN_VALUE;
		}

		// Example: with only normal and pressed valid, count is 2, giving states [{pressed}, {}]
		// and colors [pressedColor, normalColor].
		int[][] states = new int[count][];
		int[] colors = new int[count];

		// ColorStateList uses the first state spec that matches, so the specific states are filled
		// first and the catch-all last.
		int i = 0;
		if (disabledColor != Integer.MIN_VALUE) {
			// The negated attribute matches views that are not enabled.
			states[i] = new int[] { -android.R.attr.state_enabled };
			colors[i] = disabledColor;
			i++;
		}

		if (pressedColor != Integer.MIN_VALUE) {
			states[i] = new int[] { android.R.attr.state_pressed };
			colors[i] = pressedColor;
			i++;
		}

		if (selectedColor != Integer.MIN_VALUE) {
			states[i] = new int[] { android.R.attr.state_selected };
			colors[i] = selectedColor;
			i++;
		}

		// The empty state set matches every view state, so it must occupy the final slot or it
		// would hide the specific states before it.
		if (normalColor != Integer.MIN_VALUE) {
			states[i] = new int[] {};
			colors[i] = normalColor;
		}

		return new ColorStateList(states, colors);
	}
    /**
     * Same key suffixes and fallbacks as getSettingColorStateList, but builds a drawable of solid
     * colors for backgrounds.
     */
    protected StateListDrawable getSettingStateListDrawable(String key) {
        StateListDrawable drawable = new StateListDrawable();
        int normalColor;

        String normalColorStr = getSettingString(key + "normal");
        if (normalColorStr != null) {
            try {
                normalColor = Color.parseColor('#' + normalColorStr);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid normal color: " + normalColorStr);
                return null;
            }
        } else {
            // A missing or invalid normal color returns null even though an empty drawable was
            // already created above.
            return null;
        }

        String disabledColorStr = getSettingString(key + "disabled");
        if (disabledColorStr != null) {
            try {
                int disabledColor = Color.parseColor('#' + disabledColorStr);
                // StateListDrawable also picks the first matching state, so states are added from
                // most specific to the wildcard.
                drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(disabledColor));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + disabledColorStr);
            }
        }

        String pressedColorStr = getSettingString(key + "pressed");
        if (pressedColorStr != null) {
            try {
                int pressedColor = Color.parseColor('#' + pressedColorStr);
                drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + pressedColorStr);
            }
        }

        String selectedColorStr = getSettingString(key + "selected");
        if (selectedColorStr != null) {
            try {
                int selectedColor = Color.parseColor('#' + selectedColorStr);
                drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + selectedColorStr);
            }
        }

        // The wildcard entry, added last, supplies the normal color for every state not matched
        // earlier.
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
        return drawable;
    }

	public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public FeatureType getType() {
		return _type;
	}

	public DisplayType getDisplayType() {
		return _displayType;
	}

	public String getImage() {
		return _image;
	}

	/**
	 * With a deep-link list present, only exact membership counts; the id is not checked
	 * separately.
	 */
	public boolean isDeepLink(String deepLink) {
        if (_deepLinks != null) {
            return _deepLinks.contains(deepLink);
        }

        // Without a list, the id string is the only match: for id 42, "42" matches and "042" does
        // not.
        return (String.valueOf(_id).equals(deepLink));
	}

    public String getUserLevel() {
		return _userLevel;
	}

	public DetailDisplayType getDetailDisplayType() {
		return _detailDisplayType;
	}

	public int getParent() {
		return _parent;
	}

	public FeatureColors getColors() {
		return _colors;
	}

	public boolean showTitle() {
		return _showTitle;
	}

    /**
     * Returns a fragment to display for this Feature
     *
     * @return The resulting Fragment or null if this Feature has no content to display
     */
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        // The base feature has no content, so callers must handle null.
        return null;
    }

    /**
     * Called when the user picks this feature; each subclass defines the action.
     */
    public abstract void onSelected(Context context, FeatureSupportInterface fsi);

	@Override
	public int compareTo(Feature another) {
		// Compares without subtraction so extreme order values cannot overflow; equal orders give
		// 0, so a stable sort such as Collections.sort keeps such features in their existing
		// relative order.
		return _order < another._order ? -1 : _order > another._order ? 1 : 0;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in CREATOR; both must change together.
        dest.writeInt(_id);
        dest.writeString(_name);
        // A null type or display type is written as -1 so the reader still finds an int at this
        // position.
        dest.writeInt(_type != null ? _type.getValue() : -1);
		dest.writeInt(_displayType != null ? _displayType.getValue() : -1);
		dest.writeString(_image);
        // Paired with createStringArrayList on the read side, which gives null back for a null
        // list.
        dest.writeStringList(_deepLinks);
		dest.writeString(_userLevel);
		dest.writeInt(_order);
		dest.writeInt(_detailDisplayType != null ? _detailDisplayType.getValue() : -1);
		dest.writeInt(_parent);
        // Serialized with Gson and parsed back with JsonParser in CREATOR.
        dest.writeString(new Gson().toJson(_settings));
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal features always produce equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime
                * result
                + ((_detailDisplayType == null) ? 0 : _detailDisplayType
                .hashCode());
		result = prime * result
				+ ((_displayType == null) ? 0 : _displayType.hashCode());
		result = prime * result + _id;
		result = prime * result + ((_image == null) ? 0 : _image.hashCode());
        result = prime * result
                + ((_deepLinks == null) ? 0 : _deepLinks.hashCode());
        result = prime * result
				+ ((_userLevel == null) ? 0 : _userLevel.hashCode());
		result = prime * result + ((_name == null) ? 0 : _name.hashCode());
		result = prime * result + _order;
		result = prime * result + _parent;
		result = prime * result
				+ ((_settings == null) ? 0 : _settings.hashCode());
		result = prime * result + ((_type != null) ? _type.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so two different subclasses are never equal even when
		// all fields match.
		if (getClass() != obj.getClass())
			return false;
        Feature other = (Feature) obj;
		// Enum fields can be compared by identity because each enum constant is a singleton.
		if (_detailDisplayType != other._detailDisplayType)
			return false;
        if (_displayType != other._displayType)
			return false;
        if (_id != other._id)
			return false;
        if (_image == null) {
            if (other._image != null)
                return false;
        } else if (!_image.equals(other._image))
			return false;
        if (_deepLinks == null) {
            if (other._deepLinks != null)
                return false;
        } else if (!_deepLinks.equals(other._deepLinks))
			return false;
        if (_userLevel == null) {
            if (other._userLevel != null)
                return false;
        } else if (!_userLevel.equals(other._userLevel))
			return false;
        if (_name == null) {
            if (other._name != null)
                return false;
        } else if (!_name.equals(other._name))
			return false;
        if (_order != other._order)
			return false;
        if (_parent != other._parent)
			return false;
        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
			return false;
        // _colors and _showTitle are not compared because both are derived from _settings, which
        // is.
        return _type == other._type;
	}

	/**
	 * Builds features from the server's JSON objects; six fields are required and the rest fall
	 * back to defaults.
	 */
	public static class FeatureDeserializer implements
            GsonCustomDeserializer<Feature> {

        /**
         * Only an absent key raises JsonParseException with the field name; a key present with a
         * JSON null value is returned as is.
         */
        private static JsonElement requireElement(JsonObject element, String key) throws JsonParseException {
            JsonElement e = element.get(key);

            if (e == null) {
                throw new JsonParseException("Missing " + key + " field in Feature");
            }

            return e;
        }

		@Override
		public Feature deserialize(JsonElement json, Type type,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();

			// Required: feature_id, name, feature_type, display_type, display_order and
			// detail_display_type.
			int id = requireElement(jsonObject, "feature_id").getAsInt();
			String name = requireElement(jsonObject, "name").getAsString();
            FeatureType featureType = FeatureType.getForValue(requireElement(jsonObject, "feature_type").getAsInt());
            // An unrecognized type is logged but not rejected; the feature is still built, as
            // UnknownFeature.
            if (featureType == null) {
                Log.w(TAG, "Uknown Feature Type " + requireElement(jsonObject, "feature_type").getAsInt() + ": " + name);
            }
			DisplayType displayType = DisplayType.getForValue(requireElement(
					jsonObject, "display_type").getAsInt());
			int order = requireElement(jsonObject, "display_order").getAsInt();
			DetailDisplayType detailDisplayType = DetailDisplayType
					.getForValue(requireElement(jsonObject, "detail_display_type")
							.getAsInt());

			// Optional string fields treat both a missing key and a JSON null as null.
			JsonElement element = jsonObject.get("image");
			String image = element != null && !element.isJsonNull() ? element
					.getAsString() : null;

			List<String> deepLinks;
            // Only a JSON array is deserialized as the deep-link list; any other value is treated
            // as absent.
            element = jsonObject.get("deep_links");
            if (element != null && !element.isJsonNull() && element.isJsonArray()) {
                deepLinks = context.deserialize(element, new TypeToken<ArrayList<String>>(){}.getType());
            } else {
                // Example: id 17 with no deep_links gets the list ["17"], so isDeepLink("17") is
                // true through the list.
                deepLinks = Collections.singletonList(String.valueOf(id));
		}

			element = jsonObject.get("user_level");
			String userLevel = element != null && !element.isJsonNull() ? element
					.getAsString() : null;

			// A missing or null parent_id becomes 0.
			element = jsonObject.get("parent_id");
			int parent = element != null && !element.isJsonNull() ? element
					.getAsInt() : 0;

			// A missing settings value, or one that is not a JSON object, becomes an empty object.
			element = jsonObject.get("settings");
			JsonObject settings = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();

            return instantiateFeature(id, name, featureType, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
		}

		@Override
		public Type getType() {
			return Feature.class;
		}

	}

    /**
     * Numeric type codes shared by the JSON feature_type field and the Parcel; getForValue maps a
     * code back to its constant.
     */
    public enum FeatureType implements EnumConverter<FeatureType, Integer> {
        SCROLLING_CONTAINER(1),
        BUTTON_CONTAINER(2),
        AUDIO_PLAYER(3),
        BANNER_AD(4),
        RSS_FEED(5),
        XML_FEED(6),
        WEB_LINK(7),
        SPORTS_TICKER(8),
        TIME_FEED(9),
        FACEBOOK_POSTS(10),
        TWITTER_POSTS(11),
        INSTAGRAM(12),
        SOUNDCLOUD(13),
        ALARM(14),
        CALL_PHONE_NUMBER(15),
        SEND_EMAIL(16),
        SMS_PHONE_NUMBER(17),
        RECORD_AUDIO(18),
        QUIT(19),
        RECENTLY_PLAYED(20),
        APP_SETTINGS(21),
        RECORD_MEDIA(22),
        /**
         * Codes are not contiguous: 23 and 27 have no constant here.
         */
        STATIC_IMAGE(24),
        REGISTRATION(25),
        SLEEP_TIMER(26),
        LOCATION_DIRECTORY(28);

        /**
         * getForValue looks a code up in a ReverseEnumMap built for this enum, so callers must
         * expect a null result for unlisted codes.
         */
        private static ReverseEnumMap<FeatureType, Integer> REVERSEMAP = new ReverseEnumMap<>(FeatureType.class);
        public static FeatureType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;
        FeatureType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns the same code as getValue, boxed, for the EnumConverter interface.
         */
        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Codes for where a feature is placed, read from display_type and stored in the Parcel the
     * same way as FeatureType.
     */
    public enum DisplayType implements EnumConverter<DisplayType, Integer> {
        HOME_SCREEN(1),
        MENU_ITEM(2),
        TOP_BANNER(3),
        BOTTOM_BANNER(4),
        TOP_CONTENT(5),
        BOTTOM_CONTENT(6),
        INLINE_BY_DATE(7),
        INLINE_BY_POSITION(8);

        private static ReverseEnumMap<DisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DisplayType.class);
        public static DisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;
        DisplayType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Codes for how a feature's detail is shown; unlike the other two enums this one has a
     * constant for 0, but still none for the -1 written for a null value.
     */
    public enum DetailDisplayType implements EnumConverter<DetailDisplayType, Integer> {
        NONE(0),
        NORMAL(1),
        FULLSCREEN(2),
        EXTERNAL(3);

        private static ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DetailDisplayType.class);
        public static DetailDisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;
        DetailDisplayType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }
}
