/*
 * Receives clip changes with a seek direction and progress values up to 360.
 */
package com.melrator.stream.Playback.player;

public interface PlaybackCallback {
    void onClipChanged(String id, int direction);

    void onProgress(int value);
}
