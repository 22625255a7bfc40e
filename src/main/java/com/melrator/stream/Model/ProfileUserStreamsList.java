/*
 * Pairs a StreamsList with a user id string, both supplied to the constructor and replaceable
 * through setters, and is serializable through ApiBase.
 */
package com.melrator.stream.Model;

public class ProfileUserStreamsList extends ApiBase {

    /**
     * ProfileUserStreamsList contains the stream list & the
     * user for the selected profile
     */

    private StreamsList streamsList;
    private String userId;

    /**
     * No no-argument constructor is declared, so every instance must be created with both values.
     */
    public ProfileUserStreamsList(StreamsList streamsList, String userId) {
        this.streamsList = streamsList;
        this.userId = userId;
    }

    public StreamsList getStreamsList() {
        return streamsList;
    }

    public void setStreamsList(StreamsList streamsList) {
        this.streamsList = streamsList;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
