/*
 * One entry in a doubly linked playlist that owns its ClipPlayer lazily. load creates the player
 * through the provider on first use and stamps the clip with the caller's load id; releasePlayer
 * discards the player. Player events come in through the notify methods and are forwarded to the
 * listener. Player operations do nothing while no player exists.
 */
package com.melrator.stream.Playback.player;

import android.media.MediaPlayer;
import android.view.TextureView;

import com.melrator.stream.Model.Clip;

public class MediaClip {
    /**
     * Null at the list ends; the controller itself wraps to the other end.
     */
    public MediaClip previous;
    public MediaClip next;
    protected ClipPlayer player;
    /**
     * Stamp of the last preloadAround pass that loaded this clip; the controller releases clips
     * whose stamp differs.
     */
    protected long loadId;
    protected final int id;
    /**
     * -1 means unknown, and is then replaced by the player's duration on the first ready event.
     */
    protected int duration = -1;
    protected Clip clip;
    protected TextureView textureView;
    private int videoWidth;
    private int videoHeight;

    protected final String url;
    protected final PlayerProvider playerProvider;
    protected final ClipListener listener;

    MediaClip(int id, String url, int duration, PlayerProvider playerProvider, ClipListener listener, Clip clipref){
        this.id = id;
        this.duration = duration;
        this.url = url;
        this.playerProvider = playerProvider;
        this.listener = listener;
        this.clip = clipref;
    }

    MediaClip(int id, Clip clip, PlayerProvider playerProvider, ClipListener listener){
        // The model's duration is cast to int here; the hi-res URL is the one played.
        this(id, clip.getHiResUrl(), (int)clip.getDuration(), playerProvider, listener,clip);
    }

    public Clip getClip(){
        return clip;
    }

    String getUrl(){
        return url;
    }

    boolean hasPrevious(){
        return previous != null;
    }

    MediaClip getPrevious(){
        return previous;
    }

    void setPrevious(MediaClip clip){
        previous = clip;
    }

    MediaClip getNext(){
        return next;
    }

    void setNext(MediaClip clip){
        next = clip;
    }

    void showVideo(){
        if(player!=null) {
            player.showVideo();
        }
    }

    void hideVideo(){
        if(player!=null) {
            player.hideVideo();
        }
    }

    void startLoading(){
        if(player!=null) {
            player.startWhenReady();
        }
    }



    /**
     * False until the first frame has rendered, even though the player is running during muted
     * warm-up.
     */
    boolean isPlaying(){
        return player!=null && player.isReady() && player.isPlaying();
    }

    void pausePlayer() {
        if (isPlaying()) {
            player.pause();
        }
    }

    boolean isReady(){
        return player!=null && player.isReady();
    }

    int getDuration(){return duration;}
    public int getCurrentPosition(){
        return isReady()? player.getCurrentPosition():0;
    }

    /**
     * Does nothing until ready. seekTo(0) fires the installed seek-complete listener; the one from
     * load pauses again and reports to the listener.
     */
    void restart() {
        if (isReady()) {
            player.start();
            player.seekTo(0);
        }
    }

    long getLoadId(){
        return loadId;
    }

    void load(long loadId){
        if(player==null) {
            player = playerProvider.createPlayer(this);
            final MediaClip owner = this;
            // Installed only when the player is created. It pauses after every seek, so a seek
            // leaves playback stopped until something starts it again.
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mp.pause();
                    listener.onClipSeekComplete(owner);
                }
            });
        }
        // Restamped even when the player already exists, so this pass's unload sweep keeps it.
        this.loadId = loadId;
        player.load();
    }

    void releasePlayer(){
        if(player!=null) {
            player.stopAndRemove();
            // Nulling the player makes the next load build a fresh player and view.
            player=null;
        }
    }

    void notifyReady(){
        // Keeps a model-supplied duration; the player's value is used only when none was given.
        if(duration==-1){
            duration = player.getDuration();
        }
        listener.onClipReady(this);
    }

    void notifyPrepared() {
        listener.onClipPrepared(this);
    }

    void notifyStarted(){
        listener.onClipStarted(this);
    }

    void notifyBuffering(){
        listener.onClipBuffering(this);
    }

    void notifySkipped(){
        listener.onClipSkipped(this);
    }

    void notifyCompleted(){
        listener.onClipCompleted(this);
    }

    @Override
    public boolean equals(Object other){
        // Equality is by id alone; ids come from the controller's clip counter.
        return other!=null && ((MediaClip)other).id == id;
    }

    @Override
    public String toString(){
        return url.toString();
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }


    public int getVideoWidth() {
        return videoWidth;
    }
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }
    public int getVideoHeight() {
        return videoHeight;
    }
    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

}
