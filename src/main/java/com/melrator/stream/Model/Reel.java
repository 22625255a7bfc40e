package com.melrator.stream.Model;

import org.parceler.Parcel;

/**
 * A user's recent clips, with the owner's id, name and picture.
 */
@Parcel
public class Reel extends ApiBase {

    String userId;
    String username;
    String profilePicUrl;
    Clip[] clips;

    public Reel() {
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

    public Clip[] getClips() {
        return clips;
    }
}
