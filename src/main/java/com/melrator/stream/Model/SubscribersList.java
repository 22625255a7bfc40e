package com.melrator.stream.Model;

/**
 * A page of the users subscribed to a user. success starts true; a failed request is reported
 * with setSuccess(false).
 */
public class SubscribersList extends ApiBase {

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
