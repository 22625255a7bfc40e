/*
 * Runs a looping playlist of MediaClips, each with its own ClipPlayer and TextureView stacked in
 * one parent view. createClip appends to a linked list, and prepare preloads around the first
 * clip. Once enough clips report ready, the first becomes current and listeners hear all-loaded.
 * Each clip start preloads two clips ahead and one behind, wrapping at the ends, and releases
 * every other player. Completion and seeking step to the next or previous clip. Positions and
 * durations are summed across the list, and a 50 ms handler loop turns the current position into a
 * 0–360 progress value.
 */
package com.melrator.stream.Playback.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.melrator.stream.Model.Clip;
import com.melrator.stream.Utils.VideoScaler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlaybackController implements ClipListener, PlayerProvider, PlaybackControl{
    private final int preloadAhead = 2;
    private final int preloadBehind = 1;
    private final String TAG = PlaybackController.class.getName();

    protected ViewGroup parent;
    protected Context context;
    protected boolean paused;
    protected MediaClip firstClip;
    protected MediaClip currentClip;
    protected boolean allLoaded=false;
    /**
     * Counts created clips and also supplies each new clip's id.
     */
    protected int clipCount=0;
    /**
     * Incremented on every ready event, including ones from clips reloaded after release.
     */
    protected int loadedCount=0;
    /**
     * -1, 0 or 1, passed to onClipChanged and then reset to 0.
     */
    private int seekDirection=0;
    /**
     * While true, seekTo is ignored; a seek-complete callback clears it.
     */
    protected boolean seeking=false;
    protected PlaybackCallback progressListener;
    /**
     * Copy-on-write lets listeners be added while an event loop is iterating.
     */
    protected List<PlaybackStateListener> listeners = new CopyOnWriteArrayList<>();

    private PlaybackController(ViewGroup parent, Context context){
        paused = true;

        this.parent = parent;
        this.context = context;
        // The progress loop runs from construction; its Handler binds to the constructing thread's
        // looper.
        startProgressUpdates();
    }

    public static PlaybackControl create(ViewGroup parent, Context context){
        return new PlaybackController(parent, context);
    }

    @Override
    public void addListener(PlaybackStateListener listener){
        listeners.add(listener);
    }

    @Override
    public void setProgressListener(PlaybackCallback currentListener){
        progressListener = currentListener;
    }

    @Override
    public ClipPlayer createPlayer(MediaClip clip) {
        return newPlayer(clip);
    }

    /**
     * Example with clips A–E: centering on C loads C, D and E ahead, then B behind, and releases
     * A. Centering on A loads B and C, wraps back to E, and releases D. With only A and B, the
     * forward walk wraps to A, already stamped, and stops.
     */
    private void preloadAround(MediaClip center){
        if(center!=null) {
            // The current time serves as this pass's stamp, marking which clips this pass keeps.
            long loadId = System.currentTimeMillis();

            center.load(loadId);

            MediaClip next;
            int nextCount = 0;
            if (center.getNext() == null) {
                next = getFirstClip();
            } else {
                next = center.getNext();
            }

            // Stops at a clip already stamped by this pass, which happens after wrapping in a
            // short list, or after preloadAhead clips.
            while (loadId != next.getLoadId() && nextCount < preloadAhead) {
                next.load(loadId);

                if (next.getNext() == null) {
                    next = getFirstClip();
                } else {
                    next = next.getNext();
                }

                nextCount++;
            }

            MediaClip previous;
            int previousCount = 0;
            if (center.getPrevious() == null) {
                previous = getLastClip();
            } else {
                previous = center.getPrevious();
            }

            while (loadId != previous.getLoadId() && previousCount < preloadBehind) {
                previous.load(loadId);

                if (previous.getPrevious() == null) {
                    previous = getLastClip();
                } else {
                    previous = previous.getPrevious();
                }

                previousCount++;
            }

            // Sweep: every clip not stamped by this pass loses its player and view.
            for (MediaClip clip = getFirstClip(); clip!=null; clip = clip.getNext()
                    ) {
                if (loadId != clip.getLoadId()) {
                    Log.d(TAG, "Unloading " + clip);
                    clip.releasePlayer();
                }

            }
                }
    }

    @Override
    public void prepare(){
        if(firstClip!=null){
            preloadAround(firstClip);
        } else {
            Log.e(TAG, "Clips must be created before initialization");
        }
    }

    @Override
    public MediaClip createClip(Clip clip) {
        MediaClip newClip = new MediaClip(clipCount, clip, this, this);
        MediaClip lastClip = getLastClip();
        if(lastClip==null){
            firstClip = newClip;
            // Only the first clip loads at once, with its own stamp; later clips wait for prepare.
            // getLastClip walks the whole list, so each append costs a full traversal.
            firstClip.load(System.currentTimeMillis());
        } else {
            lastClip.setNext(newClip);
            newClip.setPrevious(lastClip);
        }
        clipCount++;
        return newClip;
    }

    private ClipPlayer newPlayer(MediaClip clip){
        return new ClipPlayer(clip, parent, context);
    }

    private MediaClip getFirstClip(){
        return firstClip;
    }

    private MediaClip getLastClip(){
        MediaClip clip = getFirstClip();
        MediaClip last = clip;

        while(clip!=null){
            last = clip;
            clip = clip.getNext();
        }

        return last;
    }

    @Override
    public void onClipPrepared(MediaClip clip) {
        // Shows the current clip, not necessarily the clip that just prepared.
        if (currentClip != null) {
            currentClip.showVideo();
        }
    }

    @Override
    public void onClipSeekComplete(MediaClip clip) {

        if (currentClip != null) {
            VideoScaler.adjustAspectRatio(currentClip.getTextureView(), currentClip.getVideoWidth(), currentClip.getVideoHeight());
            currentClip.showVideo();
            if(!paused) {
                Log.d(TAG, "Starting after seek: "+currentClip);
                currentClip.startLoading();
                preloadAround(currentClip);
            } else {
                if(progressListener!=null) {
                    progressListener.onClipChanged(currentClip.getClip().getId(), seekDirection);
                }
            }

            seekDirection = 0;

        }
        // Cleared even without a current clip, so seekTo is not blocked for good.
        seeking = false;
    }

    @Override
    public void onClipReady(MediaClip clip) {
        loadedCount++;
        // Fires when the count first equals clipCount, and also whenever it is exactly 3. With
        // five clips, it fires on the third ready event; with two clips, on the second.
        if((!allLoaded && loadedCount == clipCount) || loadedCount==3){
            allLoaded=true;
            // Each firing resets current to the first clip.
            currentClip = firstClip;
            VideoScaler.adjustAspectRatio(currentClip.getTextureView(), currentClip.getVideoWidth(), currentClip.getVideoHeight());
            firstClip.showVideo();
            for (PlaybackStateListener listener:listeners){
                listener.onAllLoaded();
            }

        }
    }

    @Override
    public void onClipBuffering(MediaClip clip) {
        for (PlaybackStateListener listener:listeners){
            listener.onBuffering();
        }

    }

    @Override
    public void onClipStarted(MediaClip clip) {
        for (PlaybackStateListener listener:listeners){
            listener.onPlaying();
        }
        Log.d(TAG, "Started "+clip);
        // The started clip becomes current before preloading, so the sweep keeps it and its
        // neighbours.
        currentClip = clip;

        VideoScaler.adjustAspectRatio(currentClip.getTextureView(), currentClip.getVideoWidth(), currentClip.getVideoHeight());

        preloadAround(clip);

    }

    @Override
    public void onClipSkipped(MediaClip clip) {
        // A skip advances exactly like a completion, and only if the skipped clip is current.
        onClipCompleted(clip);
    }

    private void playNext(){
        MediaClip next = currentClip.getNext();


        if(next == null){
            // Wraps from the last clip to the first.
            next = firstClip;
        }

        // Restart (a no-op unless ready) starts and rewinds the next clip before the old clip is
        // hidden.
        next.restart();
        currentClip.hideVideo();
        for (PlaybackStateListener listener:listeners){
            listener.onTransitionStart();
        }
        currentClip = next;

        playClip(currentClip);
    }

    private void playPrevious(){
        MediaClip prev = currentClip.getPrevious();

        if(prev == null){
            MediaClip last = getLastClip();
            // The last clip is non-null whenever a current clip exists, so firstClip is only a
            // fallback.
            prev = (last!=null)?last:firstClip;
        }

        currentClip.hideVideo();
        for (PlaybackStateListener listener:listeners){
            listener.onTransitionStart();
        }
        currentClip = prev;

        playClip(currentClip);
    }

    @Override
    public void onClipCompleted(MediaClip clip) {
        if (currentClip != null) {
            // Completions from other clips, such as a neighbour finishing warm-up, are ignored.
            if (currentClip == clip) {
                playNext();
            }
        }
    }

    private void playClip(MediaClip clip){
        startClip(clip, false);
    }

    /**
     * With resume false, the player is rewound to 0. Its new seek listener replaces the one set in
     * MediaClip.load, so onClipSeekComplete no longer fires for this player. That listener unmutes
     * this clip 100 ms later if it is still current and mutes its neighbours. With resume true,
     * playback continues from the current position.
     */
    private void startClip(final MediaClip clip, boolean resume){
        // Restarts the progress loop that pause stops.
        startProgressUpdates();

        if (clip!=null && clip.player!=null) {
            Log.v("Start clip", clip.clip.getHiResUrl());

            if (!resume)
            {
                clip.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(final MediaPlayer mp) {

                        // Unmute the current clip and mute its neighbours after a short delay
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (mp != null && clip != null && currentClip != null) {

                                    if (currentClip != null && clip != null && currentClip == clip) {
                                        currentClip.player.setVolume(1, 1);
                                        if (currentClip.previous != null && currentClip.previous.player != null) {
                                            currentClip.previous.player.setVolume(0, 0);
                                        }
                                        if (currentClip.next != null && currentClip.next.player != null) {
                                            currentClip.next.player.setVolume(0, 0);
                                        }
                                    }
                                }
                            }
                        }, 100);

                        // Seek flags are cleared right away; only the volume change waits 100 ms.
                        seekDirection = 0;
                        seeking = false;
                    }
                });

                clip.player.seekTo(0);
            }

            // Polls for readiness, then starts playback or reports a skip.
            clip.startLoading();

            if (progressListener != null) {
                progressListener.onClipChanged(clip.getClip().getId(), seekDirection);
            }
        }
    }


    Handler progressHandler;
    Runnable progressRunnable;
    /**
     * Guards against stacking a second 50 ms loop; each start builds a new Handler on the calling
     * thread.
     */
    boolean progressRunning = false;
    public void startProgressUpdates(){

       if(!progressRunning) {

           Log.v("progress started", "true");
           progressHandler = new Handler();
            progressRunnable = new Runnable() {
               @Override
                public void run() {
                    updateProgress();
                    progressHandler.postDelayed(this, 50);
                }
            };
            progressHandler.post(progressRunnable);
            progressRunning = true;
        }
    }

    @Override
    public void stopProgress(){
        Log.v("progress stopped", "true");
        progressRunning = false;
        if( progressHandler!=null)
            progressHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Example: 15000 of 30000 gives 180. Values above 355 snap to 360. Values of 3 or less,
     * including negatives from an unknown duration of -1, are not sent, so the last value sent
     * stays.
     */
    private void updateProgress(){

        if (currentClip != null) {
            int percent = (int)(360f * ((float)currentClip.getCurrentPosition() / (float)currentClip.getDuration()));
            if (percent > 355) {
                progressListener.onProgress(360);
            } else if (percent > 3){
                progressListener.onProgress(percent);
            }
        }
    }


    /**
     * Releases every player but keeps the list and clipCount. loadedCount is reset so all-loaded
     * can fire again after prepare reloads.
     */
    @Override
    public void reset() {
        stopProgress();

        MediaClip clip = getFirstClip();
        while(clip!=null){
            clip.releasePlayer();

            clip = clip.getNext();
        }

        paused = true;
        seeking = false;
        allLoaded=false;
        loadedCount=0;
        currentClip = firstClip;
    }

    @Override
    public void start(){
        if(currentClip!=null) {
            for (PlaybackStateListener listener : listeners) {
                listener.onTransitionStart();
            }
            paused = false;
            playClip(currentClip);
        }
    }

    @Override
    public void startOrResume(boolean resume) {
        if(currentClip!=null) {
            for (PlaybackStateListener listener : listeners) {
                listener.onTransitionStart();
            }
            paused = false;
            startClip(currentClip, resume);
        }

    }

    @Override
    public void pause() {
        stopProgress();

        if(currentClip!=null) {
            // paused also stops onClipSeekComplete from restarting playback.
            paused = true;
            currentClip.pausePlayer();
        }
    }

    @Override
    public int getDuration() {
        // Summing backward from the last clip covers the whole list.
        return sumDurations(getLastClip());
    }

    /**
     * Sums from this clip back to the first, and estimates unknown durations with the known
     * average. Example: 4000, -1, 6000 gives 10000 over two known clips, average 5000, total
     * 15000. A null clip gives -1; all-unknown durations give 0.
     */
    private int sumDurations(MediaClip fromClip){
        if(fromClip == null) return -1;

        int dur = 0;
        int validCount = 0;
        int invalidCount = 0;

        MediaClip clip = fromClip;
        while(clip!=null){
            if(clip.getDuration()==-1){
                invalidCount++;
            } else {
                dur += clip.getDuration();
                validCount++;
            }
            clip = clip.getPrevious();
        }

        if(validCount > 0 && invalidCount > 0){
            int avg = dur/validCount;
            dur += invalidCount*avg;
        }
        return dur;
    }

    @Override
    public int getCurrentPosition() {
        // Example: the third clip at 2000, after clips of 4000 and 6000, gives 12000.
        return (currentClip!=null)?(currentClip.hasPrevious()?sumDurations(currentClip.getPrevious()):0)+currentClip.getCurrentPosition():0;
    }

    @Override
    public void seekForward() {
        seekDirection = 1;
        // The 1000 offset only sets a direction; seekTo always moves one whole clip.
        seekTo(getCurrentPosition()+1000);
    }

    @Override
    public void seekBackward() {
        seekDirection = -1;
        seekTo(getCurrentPosition()-1000);
    }

    @Override
    public void seekTo(int pos) {
        // Compares pos with the current position only to choose a direction: next if greater,
        // previous if smaller, restart in place if equal.
        if (!seeking) {
            int currentPosition = getCurrentPosition();
            if (currentClip != null) {
                currentClip.pausePlayer();
                seeking = true;
                if (pos > currentPosition) {playNext();} else if (pos < currentPosition) {playPrevious();}
                // After stepping, this rewinds the new current clip as well.
                currentClip.restart();
            }
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height){
        if (currentClip != null && currentClip.getTextureView() != null) {
            if (currentClip.getVideoHeight() > 0 && currentClip.getVideoWidth() > 0) {
                Log.v("video width", "" + currentClip.getVideoWidth());
                Log.v("video height", "" + currentClip.getVideoHeight());
                Log.v("video screen width", "" + width);
                Log.v("video screen height", "" + height);
                VideoScaler.adjustAspectRatio(currentClip.getTextureView(), currentClip.getVideoWidth(), currentClip.getVideoHeight());
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Reports not playing while a seek is in progress.
        return !seeking && currentClip!=null && currentClip.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Buffer percentage and audio session id are fixed at 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public MediaClip getCurrentClip() {
        return currentClip;
    }
}
