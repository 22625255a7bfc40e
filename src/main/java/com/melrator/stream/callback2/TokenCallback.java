/*
 * Declares delivery of a received AccessToken and a notification that it was cleared.
 */
package com.melrator.stream.callback2;

import com.melrator.stream.Model.AccessToken;

public interface TokenCallback {
    void onTokenReceived(AccessToken accessToken);
    void onTokenCleared();
}
