/*
 * Passes each of the three view constructors straight to TwitterLoginButton, so the button
 * inflates from layout XML with or without a default style attribute.
 */
package com.melrator.stream.Views;

import android.content.Context;
import android.util.AttributeSet;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * The Twitter login button of the sign-in and sign-up screens.
 */
public class TwitterLoginButtonCustom extends TwitterLoginButton {

    public TwitterLoginButtonCustom(Context context) {
        super(context);
    }

    public TwitterLoginButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterLoginButtonCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
