/*
 * Two stateless helpers for CharSequence text that may carry spans.
 */
package com.jacobsmedia.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Helpers for styled text.
 */
public class RichTextUtils {

    /**
     * Removes leading and trailing whitespace (such as the newlines Html.fromHtml adds) while
     * keeping the spans of what is left.
     */
    public static CharSequence trim(CharSequence text) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        // Moves both ends inward by index and then takes subSequence, which on Spanned text keeps
        // the spans inside the range; all-whitespace text gives an empty sequence.
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /**
     * Returns the string with one colour span over all of it.
     */
    public static CharSequence stringWithColor(String string, int color) {
        SpannableString result = new SpannableString(string);
        // SPAN_EXCLUSIVE_EXCLUSIVE: text inserted later at either end does not take the colour.
        result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }
}
