/*
 * Walks up the view tree from an EditText to the nearest enclosing TextInputLayout, however many
 * frames lie between them.
 */
package com.quavaren.wallaby.util;

import android.support.design.widget.TextInputLayout;
import android.view.ViewParent;
import android.widget.EditText;

/**
 * Finds the TextInputLayout that wraps an EditText. The layout puts its EditText inside an inner
 * frame, so the EditText's parent is not the layout itself.
 */
public class TextInputLayoutHelper {

    /**
     * Null when the EditText is not inside a TextInputLayout.
     */
    public static TextInputLayout getTextInputLayout(EditText editText) {
        // Starts at the parent, so an EditText that has no parent yields null at once.
        ViewParent parent = editText.getParent();
        while (parent != null) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
            parent = parent.getParent();
        }
        // The walk reached the root of the tree without a match.
        return null;
    }
}
