/*
 * Android's media-controller contract plus playlist building, listener registration, clip-wise
 * seeking and progress control. Every clip must be created before prepare.
 */
package com.melrator.stream.Playback.player;

import android.widget.MediaController;

import com.melrator.stream.Model.Clip;

public interface PlaybackControl extends MediaController.MediaPlayerControl{

    MediaClip createClip(Clip clip);
    void prepare();

    void onVideoSizeChanged(int width,int height);

    void addListener(PlaybackStateListener listener);
    void setProgressListener(PlaybackCallback listener);

    void startOrResume(boolean resume);
    void seekForward();

    void seekBackward();
    void reset();

    MediaClip getCurrentClip();

    @Override
    void start();
    void stopProgress();

}
