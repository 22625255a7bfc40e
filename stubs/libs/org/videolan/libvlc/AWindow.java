// Stand-in for LibVLC 2.0-era (org.videolan.libvlc) written for this project (called members only).
// No decoding: a plain player that raises the events the app listens for; tests raise the others
// with MediaPlayer.raiseEvent, MediaPlayer.raiseNewLayout and LibVLC.raiseHardwareAccelerationError.
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/** A player's video output: reports its surfaces to the callbacks as views attach and detach. */
class AWindow implements IVLCVout {
    private final List<Callback> callbacks = new ArrayList<>();
    private SurfaceView videoView;
    private boolean attached;

    @Override
    public void setVideoView(SurfaceView videoSurfaceView) {
        videoView = videoSurfaceView;
    }

    @Override
    public void attachViews() {
        if (videoView == null || attached) {
            throw new IllegalStateException("already attached or no video view set");
        }
        attached = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSurfacesCreated(this);
        }
    }

    @Override
    public void detachViews() {
        if (!attached) {
            return;
        }
        attached = false;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSurfacesDestroyed(this);
        }
    }

    @Override
    public boolean areViewsAttached() {
        return attached;
    }

    @Override
    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    void newLayout(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onNewLayout(this, width, height, visibleWidth, visibleHeight, sarNum, sarDen);
        }
    }
}
