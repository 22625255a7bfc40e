package com.melrator.stream.Model;

/**
 * Data of a "StreamTerminated" event. A resumable stream may come back; otherwise it is over.
 */
public class StreamTerminatedEvent extends ApiBase {

    private String streamId;
    private boolean resumable;

    public String getStreamId() {
        return streamId;
    }

    public boolean isResumable() {
        return resumable;
    }
}
