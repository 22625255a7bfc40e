/*
 * Declares logging in with a social network id, setting a current screen id, and a query for
 * whether social networks are ready.
 */
package com.melrator.stream.callback2;

public interface OffsetListener {
    void loginWithSocialNetwork(int socialNetworkId);
    void setCurrentScreen(int screenId);
    boolean areSocialNetworksReady();
}
