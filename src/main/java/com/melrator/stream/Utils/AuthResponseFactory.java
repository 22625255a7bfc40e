/*
 * Builds the SocialUserAuthResponse payloads that pair a social user profile with its provider
 * token, and unwraps API responses into an expected model type. castOrThrow turns a response that
 * is not of the requested class into an ApiException, and its message tells an API error, a parse
 * mismatch and a missing response apart. The build methods copy email, avatar, id and name from a
 * SocialPerson, pick the token source by network id, and add provider-specific extras.
 * buildAuthResponseFromToken instead takes a ready SocialUser and AccessToken.
 */
package com.melrator.stream.Utils;

import android.util.Log;

import com.github.gorbin.asne.core.persons.SocialPerson;
import com.github.gorbin.asne.facebook.FacebookPerson;
import com.melrator.stream.Api.ApiError;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.SocialTokenResponse;
import com.melrator.stream.Model.SocialUser;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.TwitterPerson;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

// Network ids: 1 Twitter, 3 Google, 4 Facebook
public class AuthResponseFactory {

    /**
     * Generic cast with a runtime check: resultClass decides the accepted type, and a null
     * resultClass falls back to Object, which accepts any non-null response. A null response
     * always fails the check, since Class.isInstance returns false for null, and so ends in the
     * 'Can't communicate' exception.
     */
    public static <T> T castOrThrow(ApiBase response, Class<T> resultClass)
            throws ApiException {
        // The cast is unchecked and erased, so it cannot fail here; the real type check is the
        // isInstance call below.
        T result = (T) response;

        // Check if response can be cast to the class type requested
        if (!isInstance(response, resultClass != null ? resultClass : Object.class)) {

            // Also throw if data is ApiError
            if (response instanceof ApiError) {
                // Error returned from Api
                throw new ApiException("An API error occurred.", (ApiError) response);
            } else if (response != null) {
                // JSON parsing errors
                throw new ApiException("Error while trying to parse type.", null);
            } else if (response == null) {
                // No response from the server
                throw new ApiException("Can't communicate with server.", null);
            }
        }

        // Reached only when response is an instance of the requested class, or of Object when
        // resultClass is null.
        return result;
    }

    public static boolean isInstance(ApiBase data, Class classType) {
        return classType.isInstance(data);
    }

    /**
     * Precondition: sp must be a FacebookPerson when the network id is 4 and a TwitterPerson when
     * it is 1, otherwise the casts below throw ClassCastException. Id 3 takes its token from the
     * at argument, and ids other than 1 and 3 take it from the network's own access token. Only
     * ids 1 and 4 get a provider name and extra profile fields.
     */
    public static SocialUserAuthResponse buildAuthResponseForNetwork(com.github.gorbin.asne.core.SocialNetwork sn, SocialPerson sp,
            com.github.gorbin.asne.core.AccessToken at) {

        SocialUserAuthResponse pl = new SocialUserAuthResponse();
        SocialUser user = new SocialUser();
        SocialTokenResponse token = new SocialTokenResponse();

        user.setEmail(sp.email);
        user.setProfile_picture(sp.avatarURL);
        user.setSocial_id(sp.id);
        user.setDisplayName(sp.name);


        if (sn.getID() == 1)
        {
            // For Twitter the token is read from the current session, falling back to the one in
            // AppPreferences. One of the two must be non-null before token and secret are read.
            TwitterSession session = (TwitterSession) com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession();
            TwitterAuthToken authToken = session.getAuthToken();
            if (authToken == null)
                authToken = AppPreferences.getTwitterAuthToken();

            token.setToken(authToken.token);
            token.setTokenSecret(authToken.secret);
        } else if (sn.getID() == 3) {
            // The at argument is read only in this branch; every other id ignores it.
            token.setToken(at.token);
            token.setTokenSecret(at.secret);
        } else {
            token.setToken(sn.getAccessToken().token);
            token.setTokenSecret(sn.getAccessToken().secret);

        }

        // Setting user model extra credentials
        if (sn.getID() == 4) {
            FacebookPerson newUser = (FacebookPerson) sp;
            user.setLocation(newUser.city);
            token.setProviderName("FACEBOOK");
        } else if (sn.getID() == 1) {
            TwitterPerson newUser = (TwitterPerson) sp;
            Log.v("Twitter Location", newUser.location);
            user.setLocation(newUser.location);
            user.setUsername(newUser.screenName);
            token.setProviderName("TWITTER");
        }

        pl.setSocialTokenResponse(token);
        pl.setSocialUser(user);
        return pl;
    }

    /**
     * Gives the same result as buildAuthResponseForNetwork with network id 1, for callers that
     * have no SocialNetwork or AccessToken. sp must be a TwitterPerson, and an active Twitter
     * session must exist before its token is read.
     */
    public static SocialUserAuthResponse buildTwitterAuthResponse(SocialPerson sp) {

        SocialUserAuthResponse pl = new SocialUserAuthResponse();
        SocialUser user = new SocialUser();
        SocialTokenResponse token = new SocialTokenResponse();

        user.setEmail(sp.email);
        user.setProfile_picture(sp.avatarURL);
        user.setSocial_id(sp.id);
        user.setDisplayName(sp.name);

        TwitterSession session = (TwitterSession) com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession();
        TwitterAuthToken authToken = session.getAuthToken();
        // The stored token is used when the session has none; if both are null, reading token
        // below throws.
        if (authToken == null)
            authToken = AppPreferences.getTwitterAuthToken();

        token.setToken(authToken.token);
        token.setTokenSecret(authToken.secret);

        // Setting user model extra credentials
        TwitterPerson newUser = (TwitterPerson) sp;
        Log.v("Twitter Location", newUser.location);
        user.setLocation(newUser.location);
        user.setUsername(newUser.screenName);
        token.setProviderName("TWITTER");

        pl.setSocialTokenResponse(token);
        pl.setSocialUser(user);
        return pl;
    }

    /**
     * Uses socialUser as given rather than copying it, and fills the token part from
     * token.getToken and getSecret. Only id 1 maps to TWITTER; id 3 and any other id get GOOGLE.
     */
    public static SocialUserAuthResponse buildAuthResponseFromToken(int socialNetworkId, SocialUser socialUser, AccessToken token) {

        SocialUserAuthResponse pl = new SocialUserAuthResponse();
        SocialTokenResponse tokenResponse = new SocialTokenResponse();

        tokenResponse.setToken(token.getToken());
        tokenResponse.setTokenSecret(token.getSecret());

        // Setting user model extra credentials
        if (socialNetworkId == 3) {
            tokenResponse.setProviderName("GOOGLE");
        } else if (socialNetworkId== 1) {
            tokenResponse.setProviderName("TWITTER");
        } else {
            tokenResponse.setProviderName("GOOGLE");
        }

        pl.setSocialTokenResponse(tokenResponse);
        pl.setSocialUser(socialUser);
        return pl;
    }
}
