// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/** A button that signs in on click and reports the session to its callback. */
public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;
    private OnClickListener onClickListener;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Twitter");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        this.callback = callback;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /** The stand-in signs in without another screen, so there is no result to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void logIn() {
        if (callback == null) {
            throw new IllegalStateException("Callback must not be null, did you call setCallback?");
        }
        try {
            new TwitterAuthClient().authorize(activity(), callback);
        } catch (IllegalStateException e) {
            callback.failure(new TwitterException(e.getMessage()));
        }
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
