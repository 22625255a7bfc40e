/*
 * Carries a user update in which every field starts null, so a caller sets only what changes. The
 * class has setters and no getters.
 */
package com.melrator.stream.Model;

import java.util.List;

/**
 * The fields of a user that its owner may change, as sent in an update.
 */
public class ModifiableUser extends ApiBase {

    private String username;
    private String password;
    private String aboutMe;
    private String displayName;
    private String location;
    private String email;
    /**
     * Boxed Boolean instead of boolean, so an unset flag stays null rather than defaulting to
     * false.
     */
    private Boolean sendEmailNotifications;
    private Boolean sendEmailSubscribeNotifications;
    private Boolean sendPushNotifications;
    private Boolean sendPushSubscribeNotifications;
    /**
     * The setters store the list or array passed in, not a copy, so later changes to that object
     * show up here.
     */
    private List<String> androidDeviceTokens;
    /**
     * Device ids are held as an array, while device tokens are held as a List.
     */
    private String[] androidDeviceIds;
    /**
     * Region and language are separate fields from location, so each can be set on its own.
     */
    private String region;
    private String language;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSendEmailNotifications(Boolean sendEmailNotifications) {
        this.sendEmailNotifications = sendEmailNotifications;
    }

    public void setSendEmailSubscribeNotifications(Boolean sendEmailSubscribeNotifications) {
        this.sendEmailSubscribeNotifications = sendEmailSubscribeNotifications;
    }

    public void setSendPushNotifications(Boolean sendPushNotifications) {
        this.sendPushNotifications = sendPushNotifications;
    }

    public void setSendPushSubscribeNotifications(Boolean sendPushSubscribeNotifications) {
        this.sendPushSubscribeNotifications = sendPushSubscribeNotifications;
    }

    public void setAndroidDeviceTokens(List<String> androidDeviceTokens) {
        this.androidDeviceTokens = androidDeviceTokens;
    }

    public void setAndroidDeviceIds(String[] androidDeviceIds) {
        this.androidDeviceIds = androidDeviceIds;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
