/*
 * Wraps one MediaPlayer per clip, paired with a transparent TextureView that load adds to the
 * parent view. After async preparation, a background thread waits for the view's SurfaceTexture. A
 * Handler then binds a Surface and starts muted warm-up playback. The first rendered frame pauses
 * and rewinds the player, marks it ready, records the video size and reports ready. startWhenReady
 * polls the ready flag off-thread, then starts playback or reports a skip. stopAndRemove releases
 * the player and detaches the view. Every event goes back through the owning MediaClip's notify
 * methods.
 */
package com.melrator.stream.Playback.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.melrator.stream.Utils.VideoScaler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

class ClipPlayer extends MediaPlayer {
    private static final String TAG = ClipPlayer.class.getName();

    protected final MediaClip clip;
    protected final TextureView textureView;
    protected final ViewGroup parent;

    /**
     * True from load until the first frame renders; while set, completion events are not reported.
     */
    protected boolean loading = false;
    /**
     * Set by the first rendered frame and cleared by stopAndRemove; the startWhenReady polling
     * thread reads it, so it is atomic.
     */
    protected AtomicBoolean ready = new AtomicBoolean();
    /**
     * Set by stopAndRemove so the delayed Surface setup after prepare does not touch a released
     * player.
     */
    private final AtomicBoolean released = new AtomicBoolean();

    ClipPlayer(final MediaClip clip, final ViewGroup parent, Context context){
        super();

        this.clip = clip;
        this.parent = parent;

        textureView = new TextureView(context);
        textureView.setClickable(false);
        textureView.setOpaque(false);

        clip.setTextureView(textureView);
        // Alpha 0 keeps the muted warm-up playback invisible until showVideo is called.
        hideVideo();

        setLooping(false);

        setOnInfoListener(new OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The ready check makes this branch run once per load; later rendering-start
                // events only return true.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && !ready.get()) {
                    // Warm-up playback exists only to produce a first frame, so the player is
                    // parked at position 0. This seekTo fires whichever seek-complete listener is
                    // installed: the one from MediaClip.load, or startClip's replacement.
                    pause();
                    seekTo(0);
                    ready.set(true);
                    loading = false;
                    Log.d(TAG, "Ready "+mp +" "+mp.getVideoWidth()+"X"+mp.getVideoHeight());

                    clip.setVideoWidth(mp.getVideoWidth());
                    clip.setVideoHeight(mp.getVideoHeight());


                    // maintain video ratio
                    VideoScaler.adjustAspectRatio(textureView, mp.getVideoWidth(), mp.getVideoHeight());

                    // MediaClip.notifyReady fills in an unknown duration from the player before
                    // telling the controller.
                    clip.notifyReady();
                }

                return true;
            }
        });

        setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                Log.d(TAG, "Prepared "+mp +" "+mp.getVideoWidth()+"X"+mp.getVideoHeight());

                // Handler() binds to the looper of the thread running onPrepared, so the Surface
                // setup below runs back on that thread.
                final Handler finished = new Handler();

                new Thread(){
                    public void run(){
                        SurfaceTexture st = ((ClipPlayer)mp).textureView.getSurfaceTexture();
                        // getSurfaceTexture returns null until the view's surface exists. This
                        // polls every 250 ms, up to 500 times, which is about 125 seconds.
                        for (int i=0;st==null && i<500;i++) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            st = ((ClipPlayer)mp).textureView.getSurfaceTexture();
                        }

                        final boolean success = (st != null);

                        finished.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!success) {
                                    Log.e(TAG, "Gave up waiting for SurfaceTexture");
                                } else if (!released.get()) {
                                    ClipPlayer.this.setSurface(new Surface(((ClipPlayer) mp).textureView.getSurfaceTexture()));
                                    // Muted start is only for decoding the first frame, which
                                    // triggers the rendering-start branch above.
                                    mp.setVolume(0, 0);
                                    mp.start();
                                    clip.notifyPrepared();
                                }
                            }
                        });
                    }
                }.start();

            }
        });

        setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ignores a completion that arrives before the first frame has been reported, so
                // warm-up never advances the playlist.
                if(!loading) {
                    Log.d(TAG, "Finished "+mp);
                    clip.notifyCompleted();
                }
            }
        });
    }

    /**
     * No-op while loading or ready, so preloadAround can call it on every pass without re-adding
     * the view or re-preparing.
     */
    void load(){
        if (!loading && !ready.get()) {
            loading = true;

            Log.d(TAG, "Loading "+this);
            parent.addView(textureView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setSource();
        }
    }

    /**
     * A failed setDataSource is only logged: loading stays true and ready stays false.
     * startWhenReady then times out and reports the clip as skipped.
     */
    private void setSource() {
        try {
            setDataSource(clip.getUrl().toString());
            prepareAsync();
        } catch (IOException e) {
            String msg = "Unable to set data source [" + clip.getUrl().toString() + "]";
            Log.e(TAG, msg);
        }
    }

    boolean isReady(){
        return ready.get();
    }

    void hideVideo(){
        textureView.setAlpha(0);
    }

    void showVideo(){
        textureView.setAlpha(1);
    }

    /**
     * Polls ready every 250 ms, up to 300 times (about 75 seconds). Buffering is posted once on
     * the first pass, and only if not already ready. Both Handlers bind to the calling thread, so
     * the callbacks run there.
     */
    void startWhenReady() {
        final Handler delayed = new Handler();
        final Handler finished = new Handler();

        new Thread() {
            public void run() {
                int count = 0;

                while (!ready.get() && count < 300) {

                    if (count == 0) {
                        delayed.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyBuffering();
                            }
                        });
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                    count++;
                }

                finished.post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checks on the posting thread, because stopAndRemove clears ready; a
                        // released player then ends as a skip instead of starting.
                        if (ready.get()) {
                            startPlayback();
                        } else {
                            notifyFailed();
                        }
                    }
                });
            }
        }.start();


    }

    private void notifyBuffering(){
        clip.notifyBuffering();
    }

    private void notifyFailed(){
        clip.notifySkipped();
    }

    /**
     * notifyStarted runs first; the controller then makes this clip current and preloads around
     * it, which can release other clips' players.
     */
    private void startPlayback(){
        Log.d(TAG, "Starting "+this);
        clip.notifyStarted();
        showVideo();

        super.start();
    }

    void stopAndRemove(){
        // Clearing ready before release makes any pending startWhenReady finish through
        // notifyFailed.
        ready.set(false);
        released.set(true);
        release();
        parent.removeView(textureView);
    }

    @Override
    public String toString(){
        return clip.getUrl().toString();
    }
}
