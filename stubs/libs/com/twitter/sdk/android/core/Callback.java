// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core;

/** Receives the outcome of a Twitter call, on the main thread. */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
