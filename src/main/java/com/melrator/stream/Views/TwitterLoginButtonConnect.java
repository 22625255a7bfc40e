package com.melrator.stream.Views;

import android.content.Context;
import android.util.AttributeSet;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * The Twitter login button that links a Twitter account to a signed-in user.
 */
public class TwitterLoginButtonConnect extends TwitterLoginButton {

    public TwitterLoginButtonConnect(Context context) {
        super(context);
    }

    public TwitterLoginButtonConnect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterLoginButtonConnect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
