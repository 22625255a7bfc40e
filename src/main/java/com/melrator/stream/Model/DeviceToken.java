package com.melrator.stream.Model;

import com.google.gson.Gson;

/**
 * A push registration id of this device, sent in DeviceTokenList or as JSON in a header.
 */
public class DeviceToken extends ApiBase {

    private String token;

    public DeviceToken(String token) {
        this.token = token;
    }

    /**
     * {"token":"..."}; a null token gives {}.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
