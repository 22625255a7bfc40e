// Stand-in for ASNE, Android Social Networks Extended (com.github.gorbin.asne) written for this
// project (called members only). Sign-in is not rebuilt: see FacebookSocialNetwork.
package com.github.gorbin.asne.core;

public class AccessToken {
    public String token;
    public String secret;

    public AccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
