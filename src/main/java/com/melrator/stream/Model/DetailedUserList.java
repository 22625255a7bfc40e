package com.melrator.stream.Model;

/**
 * Answer to a lookup of one user by id with its details: the matches, at most one.
 */
public class DetailedUserList extends ApiBase {

    private User[] user;
    private boolean success;

    public User[] getUser() {
        return user;
    }

    public boolean getSuccess() {
        return success;
    }
}
