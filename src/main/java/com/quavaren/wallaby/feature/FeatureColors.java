/*
 * Computes every colour a feature uses once, in dependency order, so later defaults are derived
 * from earlier results. It also carries the colours across parcels. State lists and drawables
 * built from these colours share one state order: disabled, pressed, selected, then normal. Static
 * helpers give views derived shades such as borders and dividers.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.StateSet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The colours a feature draws with, read once from its settings. The keys are the ones the
 * feature classes use: section_text (foreground), section_color (background), section_header,
 * button_normal/disabled/pressed/selected and button_text_normal/disabled/pressed/selected.
 * Colours are stored without the leading '#'. A missing or invalid colour falls back to a default
 * derived from the others, so every getter returns a usable colour.
 */
public class FeatureColors implements Parcelable {

    private static final String TAG = "FeatureColors";

    /**
     * Where a list row shows its image; a divider leaves that side free.
     */
    public enum ImagePosition { NONE, LEFT, RIGHT }

    private final int _foreground;
    private final int _background;
    private final int _header;
    private final int _buttonNormal;
    private final int _buttonDisabled;
    private final int _buttonPressed;
    private final int _buttonSelected;
    private final ColorStateList _buttonText;

    public FeatureColors(JsonObject settings) {
        // Order matters: each default below uses colours set above it, so a field must be parsed
        // after every colour it falls back to.
        _foreground = parseColor(settings, "section_text", Color.BLACK);
        _background = parseColor(settings, "section_color", Color.WHITE);
        _header = parseColor(settings, "section_header", _foreground);
        _buttonNormal = parseColor(settings, "button_normal", _foreground);
        // Example with the defaults, black on white: disabled is 60% of the way toward white, so
        // each of red, green and blue is 0 * 0.4 + 255 * 0.6 = 153, a mid grey. Pressed at 0.35
        // gives 89.
        _buttonDisabled = parseColor(settings, "button_disabled", blend(_buttonNormal, _background, 0.6f));
        _buttonPressed = parseColor(settings, "button_pressed", blend(_buttonNormal, _background, 0.35f));
        _buttonSelected = parseColor(settings, "button_selected", _header);

        // Button text sits on the button colours, so by default it takes the background colour.
        int textNormal = parseColor(settings, "button_text_normal", _background);
        _buttonText = createColorStateList(textNormal,
                parseColor(settings, "button_text_disabled", blend(textNormal, _buttonDisabled, 0.5f)),
                parseColor(settings, "button_text_pressed", textNormal),
                parseColor(settings, "button_text_selected", textNormal));
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them; changing one without the
     * other mixes up the colours.
     */
    private FeatureColors(Parcel in) {
        _foreground = in.readInt();
        _background = in.readInt();
        _header = in.readInt();
        _buttonNormal = in.readInt();
        _buttonDisabled = in.readInt();
        _buttonPressed = in.readInt();
        _buttonSelected = in.readInt();
        _buttonText = in.readParcelable(ColorStateList.class.getClassLoader());
    }

    public int getForeground() {
        return _foreground;
    }

    public int getBackground() {
        return _background;
    }

    public int getHeader() {
        return _header;
    }

    public int getButtonNormal() {
        return _buttonNormal;
    }

    public int getButtonDisabled() {
        return _buttonDisabled;
    }

    public int getButtonPressed() {
        return _buttonPressed;
    }

    public int getButtonSelected() {
        return _buttonSelected;
    }

    public ColorStateList getButtonText() {
        return _buttonText;
    }

    /**
     * A new drawable on every call, since a drawable keeps its state and cannot be shared between
     * views.
     */
    public StateListDrawable getButtonBackgroundDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        // The first matching state wins, so a disabled button shows the disabled colour even while
        // pressed.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(_buttonDisabled));
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(_buttonPressed));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_buttonSelected));
        // The wildcard goes last, or it would hide every other state.
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(_buttonNormal));
        return drawable;
    }

    public static int getColorOrDefault(Integer color, int defaultColor) {
        // A null colour gives defaultColor; otherwise the boxed value is unboxed.
        return color != null ? color : defaultColor;
    }

    /**
     * Same state order as Feature.getSettingColorStateList: disabled, pressed, selected, then the
     * normal colour that matches everything else.
     */
    public static ColorStateList createColorStateList(int normal, int disabled, int pressed, int selected) {
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_selected },
                new int[] { }
        };
        // The states and colours arrays are paired by index, so both must keep the same order.
        int[] colors = new int[] { disabled, pressed, selected, normal };
        return new ColorStateList(states, colors);
    }

    /**
     * The colour at a quarter of its opacity, for thin borders and dividers drawn over the
     * background.
     */
    public static int createBorderColor(int color) {
        // Example: opaque red 0xFFFF0000 gives alpha 255 / 4 = 63, which is 0x3FFF0000; the
        // integer division rounds down.
        return Color.argb(Color.alpha(color) / 4, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A divider in the border shade of the colour. With an image on one side, the divider starts
     * (LEFT) or stops (RIGHT) short of the image column.
     */
    public static Drawable createDividerDrawable(Resources resources, int color, ImagePosition imagePosition) {
        Drawable line = new ColorDrawable(createBorderColor(color));
        // Converts 72 dp to pixels, rounded to the nearest whole pixel: at density 2, 72 * 2 + 0.5
        // = 144.5, which truncates to 144.
        int inset = (int) (72 * resources.getDisplayMetrics().density + 0.5f);
        switch (imagePosition) {
            case LEFT:
                return new InsetDrawable(line, inset, 0, 0, 0);
            case RIGHT:
                return new InsetDrawable(line, 0, 0, inset, 0);
            // NONE falls through to a full-width line with no inset.
            default:
                return line;
        }
    }

    private static int parseColor(JsonObject settings, String key, int defaultColor) {
        // A null settings object, a missing key or a JSON null all give the default.
        JsonElement element = settings != null ? settings.get(key) : null;
        if (element != null && !element.isJsonNull()) {
            String str = element.getAsString();
            try {
                // The '#' is added here, so the stored value is 6 (RRGGBB) or 8 (AARRGGBB) hex
                // digits. Color.parseColor throws IllegalArgumentException on anything else, which
                // is logged and gives the default.
                return Color.parseColor('#' + str);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color for " + key + ": " + str);
            }
        }
        return defaultColor;
    }

    /**
     * Mixes two colours; amount 0 gives the first, 1 the second.
     */
    private static int blend(int from, int to, float amount) {
        // Each channel is mixed linearly and the result is cast to int, which truncates; for
        // example, 0 and 255 at amount 0.5 give 127.
        float keep = 1f - amount;
        return Color.argb(
                (int) (Color.alpha(from) * keep + Color.alpha(to) * amount),
                (int) (Color.red(from) * keep + Color.red(to) * amount),
                (int) (Color.green(from) * keep + Color.green(to) * amount),
                (int) (Color.blue(from) * keep + Color.blue(to) * amount));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_foreground);
        dest.writeInt(_background);
        dest.writeInt(_header);
        dest.writeInt(_buttonNormal);
        dest.writeInt(_buttonDisabled);
        dest.writeInt(_buttonPressed);
        dest.writeInt(_buttonSelected);
        dest.writeParcelable(_buttonText, flags);
    }

    /**
     * Required by Parcelable; it rebuilds the object through the private parcel constructor.
     */
    public static final Creator<FeatureColors> CREATOR = new Creator<FeatureColors>() {
        @Override
        public FeatureColors createFromParcel(Parcel source) {
            return new FeatureColors(source);
        }

        @Override
        public FeatureColors[] newArray(int size) {
            return new FeatureColors[size];
        }
    };
}
