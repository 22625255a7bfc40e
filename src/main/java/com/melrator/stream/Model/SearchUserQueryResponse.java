/*
 * Carries a UsersList together with a query string, plus a success flag.
 */
package com.melrator.stream.Model;

public class SearchUserQueryResponse extends ApiBase {
    /**
     * Starts true, so getSuccess() reports true unless setSuccess(false) is called.
     */
    private boolean success = true;
    private UsersList usersList;
    private String query;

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
