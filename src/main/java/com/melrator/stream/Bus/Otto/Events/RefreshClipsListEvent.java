/*
 * Carries no data; the event type alone is what subscribers match on.
 */
package com.melrator.stream.Bus.Otto.Events;

public class RefreshClipsListEvent {
    public RefreshClipsListEvent() {}
}
