package com.melrator.stream.Bus.Otto.Events;

/**
 * Asks the stream list to reload; now forces it even when the last load is still fresh.
 */
public class RefreshStreamListEvent {
    private boolean now = false;

    public RefreshStreamListEvent() {}

    public RefreshStreamListEvent(boolean now) {
        this.now = now;
    }

    public boolean isNow() { return this.now; }
}
