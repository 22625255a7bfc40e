package com.melrator.stream.Model;

/**
 * One chat line of a stream. created is in milliseconds. userMuted is also set by the app when a
 * MuteChat event names the author.
 */
public class ChatMessage extends ApiBase {

    private String streamId;
    private String userId;
    private String username;
    private String profilePicUrl;
    private String msg;
    private long created;
    private boolean userMuted;
    private boolean isModeratorMessage;

    public String getStreamId() {
        return streamId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getMsg() {
        return msg;
    }

    public long getCreated() {
        return created;
    }

    public boolean getUserMuted() {
        return userMuted;
    }

    public void setUserMuted(boolean userMuted) {
        this.userMuted = userMuted;
    }

    public boolean isModeratorMessage() {
        return isModeratorMessage;
    }
}
