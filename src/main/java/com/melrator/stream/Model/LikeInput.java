/*
 * Carries a like count as an int and an updating-user string, and is serializable through ApiBase.
 */
package com.melrator.stream.Model;

public class LikeInput extends ApiBase {
    private int likes;
    private String updatingUser;

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getUpdatingUser() {
        return updatingUser;
    }

    public void setUpdatingUser(String updatingUser) {
        this.updatingUser = updatingUser;
    }
}
