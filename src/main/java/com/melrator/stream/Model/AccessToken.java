package com.melrator.stream.Model;

/**
 * A token and, for OAuth 1 providers such as Twitter, its secret, as received from a sign-in
 * provider. The secret may be null.
 */
public class AccessToken extends ApiBase {

    private final String token;
    private final String secret;

    public AccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
