/*
 * A mutable counter holder whose setters simply overwrite each value. Nothing checks ranges, so a
 * negative or decreasing count is stored exactly as given.
 */
package com.melrator.stream.Model;

/**
 * Counters shown while a stream is watched or broadcast; all start at 0 and not liked.
 */
public class WatchStats extends ApiBase {

    private int viewCnt;
    private int uniqueCnt;
    private int likeCnt;
    private boolean userLiked;

    public int getViewCnt() {
        return viewCnt;
    }

    public void setViewCnt(int viewCnt) {
        this.viewCnt = viewCnt;
    }

    public int getUniqueCnt() {
        return uniqueCnt;
    }

    public void setUniqueCnt(int uniqueCnt) {
        this.uniqueCnt = uniqueCnt;
    }

    public int getLikeCnt() {
        return likeCnt;
    }

    public void setLikeCnt(int likeCnt) {
        this.likeCnt = likeCnt;
    }

    public Boolean getUserLiked() {
        return userLiked;
    }

    /**
     * The argument is unboxed into the primitive field, so null throws NullPointerException, while
     * getUserLiked never returns null.
     */
    public void setUserLiked(Boolean userLiked) {
        this.userLiked = userLiked;
    }
}
