package com.melrator.stream.callback;

import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.Model.SocialUser;

import java.util.ArrayList;

/**
 * Login events are keyed by an int id. Cancellation alone carries no id.
 */
public interface SocialLoginCallback {
    void onLoginStateChanged(int id, boolean isLogin);
    void onLoginSuccess(int id, SocialUser user, AccessToken accessToken);
    void onPermissionsResult(int id, ArrayList<String> permissions, boolean allowed, boolean changed);
    void onLoginCancelled();
}
