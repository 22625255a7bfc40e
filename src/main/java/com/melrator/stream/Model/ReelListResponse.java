package com.melrator.stream.Model;

/**
 * One page of reels. success starts true; a failed request is reported with setSuccess(false).
 */
public class ReelListResponse extends ApiBase {

    private Reel[] reels;
    private boolean success = true;

    public Reel[] getReels() {
        return reels;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
