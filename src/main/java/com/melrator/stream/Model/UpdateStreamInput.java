package com.melrator.stream.Model;

/**
 * Body that changes a stream. Only the values set are sent, so an update of the tweet leaves the
 * live flag and the location as they are.
 */
public class UpdateStreamInput extends ApiBase {

    private Boolean live;
    private String latitude;
    private String longitude;
    private String tweetId;
    private String tweetUsername;

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setTweetId(String tweetId) {
        this.tweetId = tweetId;
    }

    public void setTweetUsername(String tweetUsername) {
        this.tweetUsername = tweetUsername;
    }
}
