/*
 * Clears an error already shown on the TextInputLayout around an EditText once the input becomes
 * acceptable: any non-empty text or, with email checking on, text matching the platform email
 * pattern. It never sets an error itself, so other code must enable one first. watch() attaches a
 * new instance in one call.
 */
package com.quavaren.wallaby.util;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

public class ErrorTextWatcher implements TextWatcher {

    private final TextInputLayout _textInputLayout;
    private final boolean _checkEmailAddress;

    public static void watch(EditText editText, boolean checkEmailAddress) {
        editText.addTextChangedListener(new ErrorTextWatcher(editText, checkEmailAddress));
    }

    public ErrorTextWatcher(EditText editText, boolean checkEmailAddress) {
        // A null layout is allowed: afterTextChanged checks for it and then does nothing.
        _textInputLayout = TextInputLayoutHelper.getTextInputLayout(editText);
        _checkEmailAddress = checkEmailAddress;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        if (_textInputLayout != null
                && _textInputLayout.isErrorEnabled()
                && s.length() > 0
                && (!_checkEmailAddress || Patterns.EMAIL_ADDRESS.matcher(s).matches())) {
            _textInputLayout.setError(null);
            _textInputLayout.setErrorEnabled(false);
        }
    }
}
