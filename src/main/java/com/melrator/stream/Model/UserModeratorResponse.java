package com.melrator.stream.Model;

/**
 * Result of a moderation action (ban, shadow ban, disable) on user.
 */
public class UserModeratorResponse extends ApiBase {

    private User user;
    private boolean success;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
