/*
 * Carries a query string, a UsersList and a success flag; query and usersList start null.
 */
package com.melrator.stream.Model;

public class UserQueryResponse extends ApiBase {

    // fields

    private String query;
    private UsersList usersList;
    /**
     * A primitive boolean, so unlike the Boolean success flags in the other models it can never be
     * null.
     */
    private boolean success;

    // constructors

    public UserQueryResponse() {
        // A new response counts as successful until setSuccess(false) is called.
        this.success = true;
    }

    // getters and setters

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public UsersList getUsersList() {
        return usersList;
    }

    public void setUsersList(UsersList usersList) {
        this.usersList = usersList;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
