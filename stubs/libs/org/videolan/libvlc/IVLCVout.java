// Stand-in for LibVLC 2.0-era (org.videolan.libvlc) written for this project (called members only).
// No decoding: a plain player that raises the events the app listens for; tests raise the others
// with MediaPlayer.raiseEvent, MediaPlayer.raiseNewLayout and LibVLC.raiseHardwareAccelerationError.
package org.videolan.libvlc;

import android.view.SurfaceView;

/** Where a player draws its video. */
public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }
}
