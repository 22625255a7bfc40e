package com.melrator.stream.Model;

/**
 * The user as saved after an update.
 */
public class UserUpdateResponse extends ApiBase {

    private User user;

    public User getUser() {
        return user;
    }
}
