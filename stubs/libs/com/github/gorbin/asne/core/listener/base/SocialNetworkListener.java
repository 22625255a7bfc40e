// Stand-in for ASNE, Android Social Networks Extended (com.github.gorbin.asne) written for this
// project (called members only). Sign-in is not rebuilt: see FacebookSocialNetwork.
package com.github.gorbin.asne.core.listener.base;

public interface SocialNetworkListener {
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
