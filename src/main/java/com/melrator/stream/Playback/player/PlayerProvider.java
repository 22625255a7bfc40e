package com.melrator.stream.Playback.player;

/**
 * Builds the ClipPlayer for a MediaClip when it first loads.
 */
public interface PlayerProvider {
    ClipPlayer createPlayer(MediaClip clip);
}
