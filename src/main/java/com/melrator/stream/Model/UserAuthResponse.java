package com.melrator.stream.Model;

/**
 * Answer to a sign-in or sign-up: the session's token and its user.
 */
public class UserAuthResponse extends ApiBase {

    private OAuthTokenResponse oauth;
    private User user;

    public OAuthTokenResponse getOauth() {
        return oauth;
    }

    public User getUser() {
        return user;
    }
}
