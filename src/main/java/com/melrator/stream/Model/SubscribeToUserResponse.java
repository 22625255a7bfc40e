package com.melrator.stream.Model;

/**
 * Result of subscribing to requestedUserId; user is the session user with its new counts. The app sets
 * requestedUserId on both outcomes. success starts true; a failed request is reported with
 * setSuccess(false).
 */
public class SubscribeToUserResponse extends ApiBase {

    private User user;
    private String requestedUserId;
    private boolean success = true;

    public User getUser() {
        return user;
    }

    public String getRequestedUserId() {
        return requestedUserId;
    }

    public void setRequestedUserId(String requestedUserId) {
        this.requestedUserId = requestedUserId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
