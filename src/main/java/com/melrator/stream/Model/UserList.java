package com.melrator.stream.Model;

/**
 * Answer to a lookup of one user by id or name: the matches, at most one.
 */
public class UserList extends ApiBase {

    private User[] user;

    public User[] getUser() {
        return user;
    }
}
