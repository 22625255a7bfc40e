package com.melrator.stream.callback;

/**
 * Playback controls. Implementers also receive a social login callback through a setter.
 */
public interface VideoControls {
    void setSocialCallback(SocialLoginCallback loginCallback);

    void onPlay();

    void onPause2();

    void onStop2();

    boolean isFullscreen();
}
