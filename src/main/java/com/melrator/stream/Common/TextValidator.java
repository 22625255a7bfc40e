/*
 * Only checkUsername is left for a subclass to supply, since all three TextWatcher callbacks are
 * final and two do nothing.
 */
package com.melrator.stream.Common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches one field and hands its text to checkUsername after every change.
 */
public abstract class TextValidator implements TextWatcher {

    /**
     * The field named at construction, which afterTextChanged reads.
     */
    private final EditText editText;

    public TextValidator(EditText editText) {
        this.editText = editText;
    }

    public abstract void checkUsername(EditText editText, String text);

    @Override
    public final void afterTextChanged(Editable s) {
        // Reads the stored field's full text rather than s, so every edit checks the whole current
        // value.
        checkUsername(editText, editText.getText().toString());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
