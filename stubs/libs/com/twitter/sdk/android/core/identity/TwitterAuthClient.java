// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.StandInTwitterApi;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/** Signs in the account set in stubs.twitter.account and makes its session the active one. */
public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final TwitterSession session = StandInTwitterApi.signIn();
        if (session != null) {
            Twitter.getSessionManager().setActiveSession(session);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    callback.success(new Result<TwitterSession>(session, null));
                } else {
                    callback.failure(new TwitterException("Authorization failed, request was canceled."));
                }
            }
        });
    }
}
