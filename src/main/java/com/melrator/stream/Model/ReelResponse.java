package com.melrator.stream.Model;

/**
 * One user's reel. success starts true; a failed request is reported with setSuccess(false).
 */
public class ReelResponse extends ApiBase {

    private Reel reel;
    private boolean success = true;

    public Reel getReel() {
        return reel;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
