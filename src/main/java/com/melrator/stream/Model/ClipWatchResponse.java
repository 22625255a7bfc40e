package com.melrator.stream.Model;

/**
 * The clip after a view was counted.
 */
public class ClipWatchResponse extends ApiBase {

    private Clip clip;
    private boolean success = true;

    public Clip getClip() {
        return clip;
    }

    public boolean isSuccess() {
        return success;
    }
}
