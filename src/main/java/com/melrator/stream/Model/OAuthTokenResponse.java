package com.melrator.stream.Model;

/**
 * The backend's OAuth token: the access token sent as "Bearer ..." and the refresh token that
 * renews it. expiration is kept as the text the backend sent.
 */
public class OAuthTokenResponse extends ApiBase {

    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private String expiration;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
}
