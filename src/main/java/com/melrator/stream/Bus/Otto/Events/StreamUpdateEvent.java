package com.melrator.stream.Bus.Otto.Events;

/**
 * Playback screen update; the reason code says what happened (VideoFragment lists them).
 */
public class StreamUpdateEvent {
    private int reason;

    public StreamUpdateEvent(int reason) {
        this.reason = reason;
    }

    public int getReason() { return this.reason; }
}
