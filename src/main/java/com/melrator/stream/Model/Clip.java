/*
 * Holds one clip's server data alongside values the app changes locally. Only viewCount, likeCount
 * and the two flags have setters; the ids, URLs, duration and created time stay as they were read.
 */
package com.melrator.stream.Model;

/**
 * One uploaded clip. Durations and times are in milliseconds. isViewReported is kept by the app
 * only, so each clip reports its view once per playback screen.
 */
public class Clip extends ApiBase {

    String id;
    String userId;
    String imageUrl;
    String hiResUrl;
    long duration;
    long created;
    long viewCount;
    long likeCount;
    /**
     * Whether the signed-in user likes this clip; it changes together with likeCount when the user
     * likes or unlikes the clip.
     */
    boolean isSessionUserLiked;
    boolean isViewReported;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getHiResUrl() {
        return hiResUrl;
    }

    public long getDuration() {
        return duration;
    }

    public long getCreated() {
        return created;
    }

    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isSessionUserLiked() {
        return isSessionUserLiked;
    }

    public void setIsSessionUserLiked(boolean isSessionUserLiked) {
        this.isSessionUserLiked = isSessionUserLiked;
    }

    public boolean isViewReported() {
        return isViewReported;
    }

    /**
     * Marking the clip as reported lets callers check the flag before counting another view of it.
     */
    public void setIsViewReported(boolean isViewReported) {
        this.isViewReported = isViewReported;
    }
}
