package com.melrator.stream.Model;

/**
 * Data of a "LikeState" event: the users who like the stream and their count.
 */
public class LikeStateResponse extends ApiBase {

    private User[] likeUsers;
    private int likeCnt;

    public User[] getLikeUsers() {
        return likeUsers;
    }

    public int getLikeCnt() {
        return likeCnt;
    }
}
