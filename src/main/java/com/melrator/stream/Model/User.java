/*
 * Holds a user's profile strings, notification preferences, moderation flags, social-login ids and
 * activity counters. Most members are plain accessors. Some getters turn nullable Boolean, Integer
 * and Long fields into non-null values, while others return the raw boxed value, which may be
 * null. getModifiableUser copies the editable subset into a ModifiableUser and attaches device ids
 * derived from the device UUID. Equality and hashing depend only on id and username, and
 * User$$Parcelable reads and assigns these fields directly.
 */
package com.melrator.stream.Model;

import android.content.Context;

import com.melrator.stream.ApiRetrofit.device.DeviceIdHolder;
import com.melrator.stream.Utils.DeviceIdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;

@SuppressWarnings("unused")
public class User extends ApiBase {

    /**
     * Fields are package-private, which lets User$$Parcelable in the same package read and assign
     * them directly; renaming or retyping one requires matching changes there.
     */
    String id;
    String email;
    String username;
    String displayName;
    String profilePicUrl;
    String aboutMe;
    String location;
    /**
     * Boxed Booleans keep three states: true, false, and null for unset. The getters below differ
     * in whether they expose that null.
     */
    Boolean sendPushNotifications;
    Boolean sendEmailNotifications;
    Boolean sendPushSubscribeNotifications;
    Boolean sendEmailSubscribeNotifications;
    /**
     * Typed as List, but User$$Parcelable restores it as an ArrayList.
     */
    List<String> androidDeviceTokens;
    String created;
    String updated;
    String password;
    Boolean banned;
    Boolean isVerified;
    Boolean isSuper;
    Boolean isModerator;
    Boolean shadowBanned;
    Boolean disabled;
    Boolean hasPassword;
    ArrayList<String> socialProviders;
    String fbId;
    String twitterId;
    String googleId;
    Boolean isSessionUserSubscribed;
    Boolean isSessionUserBlocked;
    Boolean checked;
    Boolean isAccountVerified;
    /**
     * These counters default to 0 and are primitive, so they are never null.
     */
    int subscribedToCount = 0;
    int subscribedByCount = 0;
    /**
     * Boxed, unlike the other counters. It starts at 0 but becomes null when a Parcel carries a
     * null marker for it; getBlockedCount maps null back to 0.
     */
    Integer blockedCount = 0;
    int totalStreamsCreated = 0;
    int totalLikes = 0;
    int totalDislikes = 0;
    int totalUserFlags = 0;
    int totalStreamFlags = 0;
    int totalStreamsLiked = 0;
    int totalStreamsDisliked = 0;
    int totalStreamsFlagged = 0;
    String region;
    String language;
    /**
     * Starts null; getTotalLikeCount reports 0 until it is set.
     */
    Long totalLikeCount;

    /**
     * Leaves every field at its declared default; User$$Parcelable builds on this before filling
     * fields from a Parcel.
     */
    public User() {

    }

    /**
     * Fills only the profile, social-id and subscription fields passed in. Moderation flags,
     * preferences and the remaining counters keep their declared defaults of null or 0.
     */
    public User(int subscribedToCount, int subscribedByCount, int totalStreamsCreated,
                String id, String email, String username, String displayName,
                String profilePicUrl, String aboutMe, String location,
                String twitterId, String fbId, String googleId, Boolean isSessionUserSubscribed) {
        this.email = email;
        this.username = username;
        this.displayName = displayName;
        this.profilePicUrl = profilePicUrl;
        this.aboutMe = aboutMe;
        this.location = location;
        this.twitterId = twitterId;
        this.fbId = fbId;
        this.googleId = googleId;
        this.subscribedToCount = subscribedToCount;
        this.subscribedByCount = subscribedByCount;
        this.totalStreamsCreated = totalStreamsCreated;
        this.isSessionUserSubscribed = isSessionUserSubscribed;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the raw field, which may be null; unboxing the result to boolean throws
     * NullPointerException when the value is unset.
     */
    public Boolean isStreamPushNotificationsEnabled() {
        return sendPushNotifications;
    }

    public void setStreamPushNotificationsEnabled(Boolean value) {
        this.sendPushNotifications = value;
    }

    public Boolean getSendEmailNotifications() {
        return sendEmailNotifications;
    }

    public void setSendEmailNotifications(Boolean sendEmailNotifications) {
        this.sendEmailNotifications = sendEmailNotifications;
    }

    public Boolean isSubscribePushNotificationsEnabled() {
        return sendPushSubscribeNotifications;
    }

    public void setSubscribePushNotificationsEnabled(Boolean value) {
        this.sendPushSubscribeNotifications = value;
    }

    public Boolean getSendEmailSubscribeNotifications() {
        return sendEmailSubscribeNotifications;
    }

    public void setSendEmailSubscribeNotifications(Boolean sendEmailSubscribeNotifications) {
        this.sendEmailSubscribeNotifications = sendEmailSubscribeNotifications;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public List<String> getAndroidDeviceTokens() {
        return androidDeviceTokens;
    }

    public void setAndroidDeviceTokens(List<String> androidDeviceTokens) {
        this.androidDeviceTokens = androidDeviceTokens;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getBanned() {
        return banned;
    }

    public void setBanned(Boolean banned) {
        this.banned = banned;
    }

    public Boolean getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Boolean isVerified) {
        this.isVerified = isVerified;
    }

    public Boolean getIsSuper() {
        return isSuper;
    }

    public void setIsSuper(Boolean isSuper) {
        this.isSuper = isSuper;
    }

    /**
     * Like the notification getters, this returns the raw boxed value and can be null.
     */
    public Boolean isModerator() {
        return isModerator;
    }

    public void setIsModerator(Boolean moderator) {
        this.isModerator = moderator;
    }

    public Boolean getShadowBanned() {
        return shadowBanned;
    }

    public void setShadowBanned(Boolean shadowBanned) {
        this.shadowBanned = shadowBanned;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(Boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public ArrayList<String> getSocialProviders() {
        return socialProviders;
    }

    public void setSocialProviders(ArrayList<String> socialProviders) {
        this.socialProviders = socialProviders;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    /**
     * BooleanUtils.isTrue maps both null and false to false, so this never returns null even
     * though the field may be null.
     */
    public Boolean getIsSessionUserSubscribed() {
        return BooleanUtils.isTrue(this.isSessionUserSubscribed);
    }

    public void setIsSessionUserSubscribed(Boolean isSessionUserSubscribed) {
        this.isSessionUserSubscribed = isSessionUserSubscribed;
    }

    /**
     * Null is reported as false, the same way as getIsSessionUserSubscribed.
     */
    public boolean isAccountVerified() {
        return BooleanUtils.isTrue(this.isAccountVerified);
    }

    /**
     * The primitive argument is autoboxed, so this setter can never store null.
     */
    public void setisAccountVerified(boolean isAccountVerified) {
        this.isAccountVerified = isAccountVerified;
    }

    public int getSubscribedByCount() {
        return subscribedByCount;
    }

    public void setSubscribedByCount(int subscribedByCount) {
        this.subscribedByCount = subscribedByCount;
    }

    public int getSubscribedToCount() {
        return subscribedToCount;
    }

    public void setSubscribedToCount(int subscribedToCount) {
        this.subscribedToCount = subscribedToCount;
    }

    /**
     * Returns the raw field, so the result is null until a value is set. setChecked takes a
     * primitive and can store only true or false.
     */
    public Boolean getChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getTotalStreamsCreated() {
        return totalStreamsCreated;
    }

    public void setTotalStreamsCreated(int totalStreamsCreated) {
        this.totalStreamsCreated = totalStreamsCreated;
    }

    public int getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public int getTotalDislikes() {
        return totalDislikes;
    }

    public void setTotalDislikes(int totalDislikes) {
        this.totalDislikes = totalDislikes;
    }

    public int getTotalUserFlags() {
        return totalUserFlags;
    }

    public void setTotalUserFlags(int totalUserFlags) {
        this.totalUserFlags = totalUserFlags;
    }

    public int getTotalStreamFlags() {
        return totalStreamFlags;
    }

    public void setTotalStreamFlags(int totalStreamFlags) {
        this.totalStreamFlags = totalStreamFlags;
    }

    public int getTotalStreamsLiked() {
        return totalStreamsLiked;
    }

    public void setTotalStreamsLiked(int totalStreamsLiked) {
        this.totalStreamsLiked = totalStreamsLiked;
    }

    public int getTotalStreamsDisliked() {
        return totalStreamsDisliked;
    }

    public void setTotalStreamsDisliked(int totalStreamsDisliked) {
        this.totalStreamsDisliked = totalStreamsDisliked;
    }

    public int getTotalStreamsFlagged() {
        return totalStreamsFlagged;
    }

    public void setTotalStreamsFlagged(int totalStreamsFlagged) {
        this.totalStreamsFlagged = totalStreamsFlagged;
    }

    /**
     * Example: after reading a Parcel whose blockedCount marker was -1, the field is null and this
     * returns 0.
     */
    public int getBlockedCount() {
        return blockedCount == null ? 0 : blockedCount;
    }

    public void setTotalLikeCount(long totalLikeCount) {
        this.totalLikeCount = totalLikeCount;
    }

    public long getTotalLikeCount() {
        return totalLikeCount == null ? 0 : totalLikeCount;
    }

    public void setBlockedCount(int count) {
        this.blockedCount = count;
    }

    /**
     * Null-safe like getIsSessionUserSubscribed: null and false both yield false.
     */
    public Boolean getIsSessionUserBlocked() {
        return isSessionUserBlocked != null && isSessionUserBlocked;
    }

    public void setIsSessionUserBlocked(Boolean isSessionUserBlocked) {
        this.isSessionUserBlocked = isSessionUserBlocked;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Copies the editable fields into a new ModifiableUser; id, counters and moderation flags are
     * not carried over. The context is used only to look up the device UUID.
     */
    public ModifiableUser getModifiableUser(Context context) {
        ModifiableUser modifiableUser = new ModifiableUser();
        modifiableUser.setUsername(username);
        modifiableUser.setPassword(password);
        modifiableUser.setAboutMe(aboutMe);
        modifiableUser.setDisplayName(displayName);
        modifiableUser.setLocation(location);
        modifiableUser.setEmail(email);
        modifiableUser.setSendEmailNotifications(sendEmailNotifications);
        modifiableUser.setSendEmailSubscribeNotifications(sendEmailSubscribeNotifications);
        modifiableUser.setSendPushNotifications(sendPushNotifications);
        modifiableUser.setSendPushSubscribeNotifications(sendPushSubscribeNotifications);
        modifiableUser.setAndroidDeviceTokens(androidDeviceTokens);
        modifiableUser.setRegion(region);
        modifiableUser.setLanguage(language);

        // Get the device UUID from the device
        UUID uuid = DeviceIdUtils.deviceUuid(context);

        // Without a UUID the ModifiableUser is returned with its android device ids left unset;
        // the other copied fields are still filled in.
        if (uuid != null) {
            DeviceIdHolder deviceIdObject = new DeviceIdHolder(uuid.toString());
            modifiableUser.setAndroidDeviceIds(deviceIdObject.getIds());
        }

        return modifiableUser;
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder rejects even seed or multiplier values. Hashing the same two fields that
        // equals compares keeps equal users on equal hashes. Changing id or username while a User
        // sits in a hash-based collection moves it to a different bucket and breaks lookups.
        return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 31).
                append(getId()).
                append(getUsername()).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false before any field is read.
        if (!(obj instanceof User))
            return false;
        if (obj == this)
            return true;

        User rhs = (User) obj;
        // EqualsBuilder compares null-safely, so two users whose id and username are both null
        // compare equal.
        return new org.apache.commons.lang3.builder.EqualsBuilder().
                        append(id, rhs.id).
                        append(username, rhs.username).
                        isEquals();
    }

}
