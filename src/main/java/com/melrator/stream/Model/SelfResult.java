package com.melrator.stream.Model;

/**
 * The signed-in user as the backend has it now.
 */
public class SelfResult extends ApiBase {

    private User user;
    private boolean success;

    public User getUser() {
        return user;
    }

    public boolean getSuccess() {
        return success;
    }
}
