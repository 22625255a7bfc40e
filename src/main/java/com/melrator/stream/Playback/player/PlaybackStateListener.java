package com.melrator.stream.Playback.player;

/**
 * Receives playback state changes: all loaded, buffering, transitions, playing.
 */
public interface PlaybackStateListener {

    void onAllLoaded();
    void onBuffering();
    void onTransitionStart();
    void onPlaying();

}
