package com.melrator.stream.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.melrator.stream.Model.StreamStateEvent;
import com.melrator.stream.Playback.VideoFragment;

/**
 * Covers the player with a dimmed panel saying why nothing plays: the stream ended, is paused,
 * lost its connection or failed. The host decides when it is visible.
 */
public class PlayerOverlayView extends TextView {

    public PlayerOverlayView(Context context) {
        this(context, null);
    }

    public PlayerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xCC000000);
        setTextColor(0xFFFFFFFF);
    }

    public void updateState(VideoFragment.OverlayReason reason, StreamStateEvent streamStateEvent) {
        switch (reason) {
            case TERMINATED:
                setText("The stre.am has ended");
                break;
            case PAUSED:
                setText("The stre.am is paused");
                break;
            case DISCONNECTED:
                setText("The stre.amer has disconnected");
                break;
            case ERROR:
                setText("Playback encountered issues");
                break;
            default:
                setText("");
                break;
        }
    }
}
