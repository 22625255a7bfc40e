package com.melrator.stream.Model;

/**
 * A page of the users a user subscribes to. success starts true; a failed request is reported
 * with setSuccess(false).
 */
public class SubscribeesList extends ApiBase {

    private User[] users;
    private boolean success = true;

    public User[] getUsers() {
        return users;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
