/*
 * Keeps a progress value in range, turns it into the fraction a private RingDrawable draws, and
 * writes the matching text into the label. Every setter clamps, then calls update, which pushes
 * progress / max to the drawable and refreshes the label, so ring and text agree. The drawable is
 * installed once in the constructor; later colour and fraction changes invalidate it so the host
 * view redraws.
 */
package com.quavaren.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Drives a circular progress ring and its label inside a parent view. The ring view (a
 * determinate ProgressBar, or any view) gets a drawn ring as its progress drawable or background:
 * a full circle in the background colour with an arc in the progress colour for progress / max.
 * The label shows the progress as a percentage of max ("45%") when showPercent is true, else the
 * progress value itself. Tapping the parent tells the {@link OnClickListener}; {@link #show()}
 * and {@link #hide()} show and hide the parent.
 */
public class ProgressRingController {

    public interface OnClickListener {
        void onClick(ProgressRingController controller);
    }

    private final View _parent;
    private final TextView _label;
    private final RingDrawable _ring;
    private final boolean _showPercent;
    /**
     * Never below 1, so the division in update never divides by zero.
     */
    private int _max = 100;
    private int _progress;

    public ProgressRingController(View parent, int ringId, int labelId, boolean showPercent) {
        _parent = parent;
        _showPercent = showPercent;
        _label = (TextView) parent.findViewById(labelId);
        // A stroke of 3 dp in pixels, e.g. 9 px at density 3.
        _ring = new RingDrawable(parent.getResources().getDisplayMetrics().density * 3);

        View ringView = parent.findViewById(ringId);
        if (ringView instanceof ProgressBar) {
            // The ring replaces the bar's own drawing.
            ((ProgressBar) ringView).setProgressDrawable(_ring);
        } else if (ringView != null) {
            //noinspection deprecation
            ringView.setBackgroundDrawable(_ring);
        }
        // Draws the first state: 0 of 100, labelled 0% or 0.
        update();
    }

    public void setMax(int max) {
        // A max of 0 or less becomes 1.
        _max = Math.max(max, 1);
        update();
    }

    public void setProgress(int progress) {
        // Clamps into 0..max using the current max, e.g. with max 200, 250 stores 200 and -5
        // stores 0; set the max first.
        _progress = Math.max(0, Math.min(progress, _max));
        update();
    }

    public void setTextColor(int color) {
        if (_label != null) {
            _label.setTextColor(color);
        }
    }

    public void setProgressColors(int progressColor, int backgroundColor) {
        _ring.setColors(progressColor, backgroundColor);
    }

    public void setOnClickListener(final OnClickListener listener) {
        // Clearing also makes the parent not clickable; setting a listener makes it clickable
        // again, as View.setOnClickListener does.
        if (listener == null) {
            _parent.setOnClickListener(null);
            _parent.setClickable(false);
            return;
        }
        _parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ProgressRingController.this);
            }
        });
    }

    public void show() {
        _parent.setVisibility(View.VISIBLE);
    }

    public void hide() {
        _parent.setVisibility(View.GONE);
    }

    private void update() {
        // Float division: 45 of 100 gives 0.45, which the drawable draws as a 162 degree arc.
        _ring.setFraction((float) _progress / _max);
        if (_label != null) {
            _label.setText(_showPercent ?
                    String.format(Locale.getDefault(), "%d%%", Math.round(100f * _progress / _max)) :
                    String.valueOf(_progress));
        }
    }

    private static class RingDrawable extends Drawable {
        private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint _backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF _oval = new RectF();
        /**
         * Share of the full circle that the arc covers.
         */
        private float _fraction;

        RingDrawable(float strokeWidth) {
            _progressPaint.setStyle(Paint.Style.STROKE);
            _progressPaint.setStrokeWidth(strokeWidth);
            // Default colours until setProgressColors is called.
            _progressPaint.setColor(0xff000000);
            _backgroundPaint.setStyle(Paint.Style.STROKE);
            _backgroundPaint.setStrokeWidth(strokeWidth);
            _backgroundPaint.setColor(0xff888888);
        }

        void setColors(int progressColor, int backgroundColor) {
            _progressPaint.setColor(progressColor);
            _backgroundPaint.setColor(backgroundColor);
            invalidateSelf();
        }

        void setFraction(float fraction) {
            _fraction = fraction;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Half the stroke is inset on each side so the stroke, centred on the oval's edge,
            // stays inside the bounds; e.g. 100x80 bounds with a 6 px stroke give a 74 px circle
            // centred in them.
            float inset = _progressPaint.getStrokeWidth() / 2;
            float size = Math.min(bounds.width(), bounds.height()) - 2 * inset;
            // Bounds too small for the stroke draw nothing.
            if (size <= 0) return;
            float left = bounds.exactCenterX() - size / 2;
            float top = bounds.exactCenterY() - size / 2;
            _oval.set(left, top, left + size, top + size);
            canvas.drawOval(_oval, _backgroundPaint);
            // A start of -90 puts the arc's start at the top; a positive sweep runs clockwise.
            canvas.drawArc(_oval, -90, 360 * _fraction, false, _progressPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            _progressPaint.setAlpha(alpha);
            _backgroundPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            _progressPaint.setColorFilter(colorFilter);
            _backgroundPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent because the area inside and outside the ring is left undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
