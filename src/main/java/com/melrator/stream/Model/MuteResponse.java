package com.melrator.stream.Model;

/**
 * Result of muting userId in a stream's chat; the app sets userId on both outcomes.
 */
public class MuteResponse extends ApiBase {

    private String userId;
    private boolean success = true;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
