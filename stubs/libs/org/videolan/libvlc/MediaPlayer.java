// Stand-in for LibVLC 2.0-era (org.videolan.libvlc) written for this project (called members only).
// No decoding: a plain player that raises the events the app listens for; tests raise the others
// with MediaPlayer.raiseEvent, MediaPlayer.raiseNewLayout and LibVLC.raiseHardwareAccelerationError.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a Media: play() raises Opening then Playing (EncounteredError for no media or a missing
 * file), stop() raises Stopped. Events reach the listener on the main thread.
 */
public class MediaPlayer {
    private static final List<MediaPlayer> livePlayers = new ArrayList<>();

    private final LibVLC libVLC;
    private final AWindow window = new AWindow();
    private Media media;
    private EventListener eventListener;
    private boolean playing;
    private float rate = 1.0f;
    private int volume = 100;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalStateException("LibVLC not initialized");
        }
        this.libVLC = libVLC;
        synchronized (livePlayers) {
            livePlayers.add(this);
        }
    }

    /** Test hook of the stand-in: the players whose LibVLC is not released, oldest first. */
    public static List<MediaPlayer> getLivePlayers() {
        synchronized (livePlayers) {
            return new ArrayList<>(livePlayers);
        }
    }

    static void releaseAll(LibVLC libVLC) {
        synchronized (livePlayers) {
            for (MediaPlayer player : new ArrayList<>(livePlayers)) {
                if (player.libVLC == libVLC) {
                    livePlayers.remove(player);
                }
            }
        }
    }

    /** Test hook of the stand-in: the media last set. */
    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
        raiseEvent(Event.MediaChanged);
    }

    public void play() {
        if (media == null || isMissingFile(media)) {
            raiseEvent(Event.EncounteredError);
            return;
        }
        raiseEvent(Event.Opening);
        raiseEvent(Event.Playing);
    }

    public void stop() {
        if (playing) {
            raiseEvent(Event.Stopped);
        }
        playing = false;
    }

    /** Frees the native player: it leaves the live players, and events not yet heard are dropped. */
    public void release() {
        eventListener = null;
        synchronized (livePlayers) {
            livePlayers.remove(this);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public int getVolume() {
        return volume;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public IVLCVout getVLCVout() {
        return window;
    }

    /**
     * Raises an event as the native player would (also a test hook): Playing makes the player
     * playing, Paused, Stopped, EndReached and EncounteredError end it. The listener hears it on the
     * main thread.
     */
    public void raiseEvent(int type) {
        if (type == Event.Playing) {
            playing = true;
        } else if (type == Event.Paused || type == Event.Stopped || type == Event.EndReached
                || type == Event.EncounteredError) {
            playing = false;
        }
        final Event event = new Event(type);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onEvent(event);
                }
            }
        });
    }

    /** Test hook of the stand-in: reports a video size to the output's callbacks, as LibVLC does. */
    public void raiseNewLayout(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        window.newLayout(width, height, visibleWidth, visibleHeight, sarNum, sarDen);
    }

    private static boolean isMissingFile(Media media) {
        return media.getUri() != null && "file".equals(media.getUri().getScheme())
                && !new File(media.getUri().getPath()).exists();
    }

    public static class Event extends VLCEvent {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        protected Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends VLCEvent.Listener<MediaPlayer.Event> {
    }
}
