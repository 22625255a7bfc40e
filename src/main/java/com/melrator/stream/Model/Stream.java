/*
 * Holds one stream's data as plain fields with getters and setters, and derives display text from
 * them. Both duration formats read duration in milliseconds and treat null as zero. The shown
 * place comes from formatLocation. Viewer counts, likes and the per-user flags (liked, flagged,
 * subscribed) are independent values that a caller reads or overwrites; nothing here keeps them
 * consistent with each other or with state.
 */
package com.melrator.stream.Model;

import com.melrator.stream.Utils.FormatUtils;

import org.parceler.Parcel;

/**
 * One live or ended stream. Parcels.wrap carries it between screens and Intent extras carry it as
 * Serializable. The place shown to viewers is built from city, region and country, so a location
 * update that sets those fields changes what getStreamLocation returns.
 */
@Parcel
public class Stream extends ApiBase {

    /**
     * Fields are package-level rather than private, and Parceler's generated code reads and writes
     * them directly when the object is wrapped or unwrapped.
     */
    String id;
    String shortId;
    String userId;
    String username;
    String userProfilePicUrl;
    boolean isAccountVerified;
    String title;
    String channelName;
    String serverName;
    String rtmpUrl;
    String thumbUrl;
    /**
     * Boxed, so it stays null when no value was given, unlike the primitive flags below, which
     * default to false.
     */
    Boolean rtmpLive;
    /**
     * LIVE, PAUSED, DISCONNECTED or ENDED.
     */
    String state;
    int likes;
    int viewerCount;
    /**
     * Starts at 0 rather than null, so getUniqueViewerCount returns 0 when nothing has set it.
     */
    Integer uniqueViewerCount = 0;
    /**
     * Length of the stream in milliseconds; null while it has none yet.
     */
    Long duration;
    String city;
    String region;
    String country;
    String latitude;
    String longitude;
    boolean isSessionUserSubscribed;
    boolean userLiked;
    boolean userFlagged;
    boolean potentiallyExplicit;
    String tweetId;
    String tweetUsername;

    /**
     * Parceler rebuilds the object through this no-argument constructor and then fills its fields.
     */
    public Stream() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShortId() {
        return shortId;
    }

    public void setShortId(String shortId) {
        this.shortId = shortId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public String getUserProfilePicUrl() {
        return userProfilePicUrl;
    }

    public void setUserProfilePicUrl(String userProfilePicUrl) {
        this.userProfilePicUrl = userProfilePicUrl;
    }

    public boolean isAccountVerified() {
        return isAccountVerified;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public Boolean getRtmpLive() {
        return rtmpLive;
    }

    public String getState() {
        return state;
    }

    /**
     * The same value as getState.
     */
    public String getStatus() {
        return state;
    }

    public int getLikes() {
        return likes;
    }

    public int getViewerCount() {
        return viewerCount;
    }

    public Integer getUniqueViewerCount() {
        return uniqueViewerCount;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * The duration as h:mm:ss, or mm:ss under an hour; 3725000 ms gives "1:02:05".
     */
    public String getFormattedDuration() {
        // Integer division drops the remainder, so 1999 ms counts as 1 second, and a null duration
        // gives 0 seconds and "00:00".
        long seconds = duration == null ? 0 : duration / 1000;
        long hours = seconds / 3600;
        // Hours are not capped at 24: 90000 seconds gives hours 25, minutes (1500 % 60) 0 and
        // seconds 0, so "25:00:00".
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        // Under an hour the minutes also get two digits: 65000 ms gives 65 seconds, minutes 1 and
        // seconds 5, so "01:05".
        return String.format("%02d:%02d", (seconds / 60) % 60, seconds % 60);
    }

    /**
     * The duration in its largest unit, as FormatUtils.formatDuration gives it: "1h", "12m",
     * "<1m".
     */
    public String getFormattedShortenedDuration() {
        // A null duration is passed on as 0.
        return FormatUtils.formatDuration(0, duration == null ? 0 : duration);
    }

    /**
     * "City, Region"; either one alone when the other is missing, the country when both are, and
     * null when nothing is known.
     */
    public String getStreamLocation() {
        return formatLocation(city, region, country);
    }

    /**
     * An empty string counts as missing, just as null does. The country is used only when both
     * city and region are missing, so city "Lyon" with region "" and country "France" gives just
     * "Lyon".
     */
    static String formatLocation(String city, String region, String country) {
        boolean hasCity = city != null && city.length() > 0;
        boolean hasRegion = region != null && region.length() > 0;
        if (hasCity && hasRegion) {
            return city + ", " + region;
        } else if (hasCity) {
            return city;
        } else if (hasRegion) {
            return region;
        } else if (country != null && country.length() > 0) {
            return country;
        }
        return null;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * The primitive field is boxed here, so this getter never returns null.
     */
    public Boolean getIsSessionUserSubscribed() {
        return isSessionUserSubscribed;
    }

    public void setIsSessionUserSubscribed(boolean isSessionUserSubscribed) {
        this.isSessionUserSubscribed = isSessionUserSubscribed;
    }

    public Boolean getUserLiked() {
        return userLiked;
    }

    /**
     * The argument is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setUserLiked(Boolean userLiked) {
        this.userLiked = userLiked;
    }

    public boolean getUserFlagged() {
        return userFlagged;
    }

    public void setUserFlagged(boolean userFlagged) {
        this.userFlagged = userFlagged;
    }

    public boolean isPotentiallyExplicit() {
        return potentiallyExplicit;
    }

    public void setPotentiallyExplicit(boolean potentiallyExplicit) {
        this.potentiallyExplicit = potentiallyExplicit;
    }

    public String getTweetId() {
        return tweetId;
    }

    public void setTweetId(String tweetId) {
        this.tweetId = tweetId;
    }

    public String getTweetUsername() {
        return tweetUsername;
    }

    public void setTweetUsername(String tweetUsername) {
        this.tweetUsername = tweetUsername;
    }
}
