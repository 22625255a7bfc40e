/*
 * Declares social login notifications keyed by an int network id: login state changes, a
 * successful login with user and token, a loaded friend id list with back-enabled and
 * limit-exceeded flags, and cancellation.
 */
package com.melrator.stream.callback;

import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.Model.SocialUser;

import java.util.ArrayList;

public interface SocialLoginCallback {
    void onLoginStateChanged(int id, boolean isLogin);
    void onLoginSuccess(int id, SocialUser user, AccessToken accessToken);
    void onFriendsLoaded(int socialNetworkId, ArrayList<String> friendIds, boolean backEnabled, boolean limitExceeded);
    void onLoginCancelled();
}
