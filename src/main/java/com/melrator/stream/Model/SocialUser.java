/*
 * A Serializable bean of profile fields filled through setters, each starting as null. Only
 * social_id, email and username have getters, so code can read back just those three. The other
 * values stay in the object's non-transient fields, which Java serialization writes along with the
 * rest.
 */
package com.melrator.stream.Model;

import java.io.Serializable;
import java.util.List;

/**
 * The profile read from a sign-in provider, used to sign up or link an account.
 */
public class SocialUser implements Serializable {

    private String social_id;
    private String email;
    private String username;
    private String displayName;
    private String profile_picture;
    private String location;
    /**
     * The setter stores the list reference it is given, not a copy, so later changes to that list
     * also show through this field.
     */
    private List<String> androidDeviceTokens;

    public String getSocial_id() {
        return social_id;
    }

    public void setSocial_id(String social_id) {
        this.social_id = social_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setProfile_picture(String profile_picture) {
        this.profile_picture = profile_picture;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAndroidDeviceTokens(List<String> androidDeviceTokens) {
        this.androidDeviceTokens = androidDeviceTokens;
    }
}
