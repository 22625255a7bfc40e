/*
 * Holds a list of User entries and a success flag that starts true, so isSuccess() stays true
 * unless setSuccess(false) is called.
 */
package com.melrator.stream.Model;

import java.util.List;

public class FindLikeUsersResponse extends ApiBase{

    private boolean success = true;
    private List<User> likeUsers;

    public List<User> getLikeUsers() {
        return likeUsers;
    }

    public void setLikeUsers(List<User> likeUsers) {
        this.likeUsers = likeUsers;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
