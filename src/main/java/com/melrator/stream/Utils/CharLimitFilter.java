package com.melrator.stream.Utils;

import android.text.InputFilter;

/**
 * Keeps an edit field's text at most the given number of characters long.
 */
public class CharLimitFilter extends InputFilter.LengthFilter {

    public CharLimitFilter(int maxChars) {
        super(maxChars);
    }
}
