/*
 * Callbacks a MediaClip uses to report its player's lifecycle: ready, prepared, seek done,
 * buffering, skipped, started and completed.
 */
package com.melrator.stream.Playback.player;

interface ClipListener{
    void onClipReady(MediaClip clip);
    void onClipPrepared(MediaClip clip);
    void onClipSeekComplete(MediaClip clip);
    void onClipBuffering(MediaClip clip);
    void onClipSkipped(MediaClip clip);
    void onClipStarted(MediaClip clip);
    void onClipCompleted(MediaClip clip);

}
