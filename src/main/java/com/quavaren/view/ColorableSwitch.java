/*
 * Builds tint lists for the switch's thumb and track from a FeatureColors. setColors wraps and
 * replaces whatever thumb and track drawables the switch holds when it is called, so it has to
 * come after any drawables are set.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * A switch coloured from a feature's colours: the thumb takes the button selected colour when
 * on (else the button normal colour), light grey when off and the button disabled colour when
 * disabled; the track takes the same colours (grey when off), half transparent; the text takes
 * the foreground colour.
 */
public class ColorableSwitch extends SwitchCompat {

    /**
     * A ColorStateList takes the first row that matches, so disabled is tested before checked and
     * the empty row catches the rest as off; e.g. a disabled, checked switch gets the disabled
     * colour.
     */
    private static final int[][] STATES = new int[][] {
            new int[] { -android.R.attr.state_enabled },
            new int[] { android.R.attr.state_checked },
            new int[0]
    };

    public ColorableSwitch(Context context) {
        super(context);
    }

    public ColorableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorableSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColors(FeatureColors colors) {
        int foreground = colors.getForeground();
        int disabled = orDefault(colors.getButtonDisabled(), Color.GRAY);
        // Falls back from selected to normal to foreground, with zero counting as unset at each
        // step.
        int on = orDefault(colors.getButtonSelected(), orDefault(colors.getButtonNormal(), foreground));
        int off = Color.LTGRAY;

        setTextColor(foreground);

        Drawable thumb = getThumbDrawable();
        if (thumb != null) {
            // mutate keeps the tint from reaching other switches that share the same drawable
            // state.
            thumb = DrawableCompat.wrap(thumb.mutate());
            DrawableCompat.setTintList(thumb, new ColorStateList(STATES, new int[] { disabled, on, off }));
            setThumbDrawable(thumb);
        }

        Drawable track = getTrackDrawable();
        if (track != null) {
            track = DrawableCompat.wrap(track.mutate());
            DrawableCompat.setTintList(track, new ColorStateList(STATES,
                    new int[] { halfAlpha(disabled), halfAlpha(on), halfAlpha(Color.GRAY) }));
            setTrackDrawable(track);
        }
    }

    private static int orDefault(int color, int defaultColor) {
        return color == 0 ? defaultColor : color;
    }

    private static int halfAlpha(int color) {
        // Keeps the colour and halves the alpha by integer division, e.g. 0xff336699 becomes
        // 0x7f336699, since 255 / 2 is 127.
        return (color & 0x00ffffff) | ((Color.alpha(color) / 2) << 24);
    }
}
