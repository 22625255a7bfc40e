/*
 * A Serializable bean of three strings filled through setters; each field stays null until its
 * setter runs, and the getters hand back exactly what was stored, with no checks or conversion.
 */
package com.melrator.stream.Model;

import java.io.Serializable;

/**
 * A sign-in provider's token for the backend: providerName is FACEBOOK, TWITTER or GOOGLE.
 */
public class SocialTokenResponse implements Serializable {

    private String providerName;
    private String token;
    /**
     * Stays null unless setTokenSecret is called, and nothing in this class requires it to be set.
     */
    private String tokenSecret;

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }
}
