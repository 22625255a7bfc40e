/*
 * Declares token and account-linking operations: storing an OAuthTokenResponse for an email,
 * reading the stored token back, registering a user or linking a social account using a token, and
 * reporting login state.
 */
package com.melrator.stream.Api;

import android.content.Context;

import com.melrator.stream.Model.OAuthTokenResponse;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.callback2.ValueConsumer;

public interface TokenApi {

    void saveToken(Context context,
                   String email,
                   OAuthTokenResponse token,
                   ValueConsumer completioner) throws ApiException;

    /**
     * Unlike the callback methods, returns the stored token directly, and may still throw
     * ApiException.
     */
    OAuthTokenResponse loadStoredToken(Context context) throws ApiException;

    void registerUser(User user,
                      String oauth2Token,
                      Context context,
                      ValueConsumer completioner) throws ApiException;

    void linkSocialAccount(SocialUserAuthResponse socialUserAuthResponse,
                           String accessToken,
                           Context context,
                           ValueConsumer completioner) throws ApiException;

    Boolean isLoggedIn();

}
