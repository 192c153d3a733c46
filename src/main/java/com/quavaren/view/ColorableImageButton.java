/*
 * Tints the button image by view state: each state change runs updateColor, which picks one
 * FeatureColors value in a fixed order and applies it as an SRC_ATOP colour filter.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An ImageButton whose image is tinted from a feature's colours by state: the foreground colour
 * normally, and the button pressed, selected and disabled colours in those states. Until
 * {@link #setColors} is called the image keeps whatever colour filter it is given.
 */
public class ColorableImageButton extends ImageButton {

    private FeatureColors _colors;

    public ColorableImageButton(Context context) {
        super(context);
    }

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColors(FeatureColors colors) {
        _colors = colors;
        updateColor();
    }

    @Override
    protected void drawableStateChanged() {
        // Runs on every press, selection or enable change, so the tint follows the state without
        // any listener.
        super.drawableStateChanged();
        updateColor();
    }

    private void updateColor() {
        if (_colors == null) {
            return;
        }
        int foreground = _colors.getForeground();
        int color;
        // Order matters: a disabled button takes the disabled colour even while pressed, and
        // pressed wins over selected.
        if (!isEnabled()) {
            color = _colors.getButtonDisabled();
        } else if (isPressed()) {
            color = _colors.getButtonPressed();
        } else if (isSelected()) {
            color = _colors.getButtonSelected();
        } else {
            color = foreground;
        }
        // An unset (transparent) state colour would hide the image.
        setColorFilter(color == 0 ? foreground : color, PorterDuff.Mode.SRC_ATOP);
    }
}
