package com.melrator.stream.Model;

import java.util.ArrayList;

/**
 * Summary of a finished broadcast for the stats screen: likes, viewers and duration as shown
 * text, the users who liked it and the ids the broadcaster subscribes to.
 */
public class StreamStats extends ApiBase {

    private String likes;
    private String views;
    private String duration;
    private ArrayList<User> likeUsers;
    private ArrayList<String> subscriptionIds;

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public ArrayList<User> getLikeUsers() {
        return likeUsers;
    }

    public void setLikeUsers(ArrayList<User> likeUsers) {
        this.likeUsers = likeUsers;
    }

    public ArrayList<String> getSubscriptionIds() {
        return subscriptionIds;
    }

    public void setSubscriptionIds(ArrayList<String> subscriptionIds) {
        this.subscriptionIds = subscriptionIds;
    }
}
