/*
 * Holds the stream details carried by a CreateStreamResponse, all as strings: channel and server
 * names, a poll interval, a stream id and short id, a title, a profile picture URL and an RTMP
 * record URL, plus city, region and country. Every field has a plain getter and setter, and
 * nothing is validated or converted, so numeric or URL values reach callers exactly as set.
 */
package com.melrator.stream.Model;

public class StreamResponse extends ApiBase {
    private String channelName;
    private String serverName;
    /**
     * Kept as a String, so a caller needing a number must parse it and handle null or non-numeric
     * text.
     */
    private String pollInterval;
    private String streamId;
    private String title;
    private String shortId;
    /**
     * The accessors are getProfilePicUrl and setProfilePicUrl, without this field's user prefix.
     */
    private String userProfilePicUrl;
    private String rtmpRecordUrl;

    /**
     * Package-private, unlike the fields above, so same-package code can read and write city,
     * region and country without the accessors.
     */
    String city;
    String region;
    String country;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(String pollInterval) {
        this.pollInterval = pollInterval;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getShortId() {
        return shortId;
    }

    public void setShortId(String shortId) {
        this.shortId = shortId;
    }

    public String getProfilePicUrl() {
        return userProfilePicUrl;
    }

    public void setProfilePicUrl(String userProfilePicUrl) {
        this.userProfilePicUrl = userProfilePicUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRtmpRecordUrl() {
        return rtmpRecordUrl;
    }

    public void setRtmpRecordUrl(String url) {
        this.rtmpRecordUrl = url;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
