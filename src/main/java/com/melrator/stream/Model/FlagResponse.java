package com.melrator.stream.Model;

/**
 * Result of reporting a stream or a clip.
 */
public class FlagResponse extends ApiBase {

    private boolean success;

    public boolean getSuccess() {
        return success;
    }
}
