package com.melrator.stream.Model;

/**
 * Result of unmuting userId in a stream's chat; the app sets userId and success on both outcomes.
 */
public class UnmuteResponse extends ApiBase {

    private String userId;
    private boolean success;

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
