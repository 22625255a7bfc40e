package com.melrator.stream.Model;

/**
 * Data of a "MuteChat" event: whether userId is now muted. Posted on the bus when it concerns the
 * session user.
 */
public class MuteResponseEvent extends ApiBase {

    private String userId;
    private boolean muted;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
