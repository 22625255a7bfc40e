package com.melrator.stream.Model;

/**
 * A page of users. success starts true, so a body without the flag reads as successful.
 */
public class UsersList extends ApiBase {

    private User[] users;
    private boolean success = true;

    public User[] getUsers() {
        return users;
    }

    public boolean getSuccess() {
        return success;
    }
}
