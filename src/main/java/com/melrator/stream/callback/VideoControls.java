package com.melrator.stream.callback;

/**
 * Google sign-in controls. Implementers also receive a social login callback through a setter.
 */
public interface VideoControls {
    void setSocialCallback(SocialLoginCallback loginCallback);

    void signInWithGoogle();

    void signOutOfGoogle();

    void loadGoogleFriends();

    boolean isGoogleConnected();
}
