package com.melrator.stream.Model;

/**
 * Data of a "StreamState" or "StreamStateUpdate" event: LIVE, PAUSED, DISCONNECTED or ENDED.
 */
public class StreamStateEvent extends ApiBase {

    private String state;

    public String getState() {
        return state;
    }
}
