// Stand-in for LibVLC 2.0-era (org.videolan.libvlc) written for this project (called members only).
// No decoding: a plain player that raises the events the app listens for; tests raise the others
// with MediaPlayer.raiseEvent, MediaPlayer.raiseNewLayout and LibVLC.raiseHardwareAccelerationError.
package org.videolan.libvlc;

import java.util.ArrayList;

/** The library instance that players and media are made with. */
public class LibVLC {
    private final ArrayList<String> options;
    private HardwareAccelerationError hardwareAccelerationError;
    private boolean released;

    public LibVLC(ArrayList<String> options) {
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<String>();
    }

    public void setOnHardwareAccelerationError(HardwareAccelerationError error) {
        hardwareAccelerationError = error;
    }

    /** Releases the library; its players stop being live. */
    public void release() {
        released = true;
        MediaPlayer.releaseAll(this);
    }

    boolean isReleased() {
        return released;
    }

    /** Test hook of the stand-in: reports a hardware decoding failure as LibVLC would. */
    public void raiseHardwareAccelerationError() {
        if (hardwareAccelerationError != null) {
            hardwareAccelerationError.eventHardwareAccelerationError();
        }
    }

    public interface HardwareAccelerationError {
        void eventHardwareAccelerationError();
    }
}
