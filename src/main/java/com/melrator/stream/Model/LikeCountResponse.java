package com.melrator.stream.Model;

/**
 * Data of a "LikeUpdate" event: who acted ("liked", "neutral" or "disliked") and the new count.
 */
public class LikeCountResponse extends ApiBase {

    private String userId;
    private String username;
    private String profilePicUrl;
    private String action;
    private Boolean isSessionUserSubscribed;
    private int likeCnt;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getAction() {
        return action;
    }

    public Boolean getIsSessionUserSubscribed() {
        return isSessionUserSubscribed;
    }

    public int getLikeCnt() {
        return likeCnt;
    }
}
