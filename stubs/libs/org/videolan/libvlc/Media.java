// Stand-in for LibVLC 2.0-era (org.videolan.libvlc) written for this project (called members only).
// No decoding: a plain player that raises the events the app listens for; tests raise the others
// with MediaPlayer.raiseEvent, MediaPlayer.raiseNewLayout and LibVLC.raiseHardwareAccelerationError.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;
    private boolean hwDecoderEnabled = true;

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalStateException("LibVLC not initialized");
        }
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    /** Test hook of the stand-in: whether hardware decoding is left on for this media. */
    public boolean isHWDecoderEnabled() {
        return hwDecoderEnabled;
    }

    /** Frees the native media; a player keeps what it already opened. */
    public void release() {
    }

    public Uri getUri() {
        return uri;
    }
}
