/*
 * Models one feed event through a type string, an id, a creation time and a Duration, plus
 * optional User references, a single Stream or Clip, and arrays of NestedStream and NestedClip.
 * The class enforces no link between the type and which references are filled; unset references
 * stay null, and unset primitives stay false or 0. Every field is independently settable through
 * its own accessor pair, and no method reads another field or checks consistency.
 */
package com.melrator.stream.Model;

public class FeedItem extends ApiBase {
    private String id;
    private String type;
    private String username;
    private String profilePicUrl;
    private User subscriber;
    private User subscribee;
    private Stream stream;
    private NestedStream[] streams;
    private Clip clip;
    private NestedClip[] clips;
    /**
     * Primitive long, so it reads 0 rather than null when never set.
     */
    private long created;
    private Duration duration;
    /**
     * The accessors are isGrouped and setGrouped; the setter drops the is prefix that the field
     * carries.
     */
    private boolean isGrouped;
    private User socialFriend;
    /**
     * Stored as a primitive boolean, so it is false until set and can never hold null.
     */
    private boolean isSessionUserSubscribed;
    private User joiningUser;

    public User getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(User subscriber) {
        this.subscriber = subscriber;
    }

    public User getSubscribee() {
        return subscribee;
    }

    public void setSubscribee(User subscribee) {
        this.subscribee = subscribee;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    public NestedStream[] getStreams() {
        return streams;
    }

    public void setStreams(NestedStream[] streams) {
        this.streams = streams;
    }

    /**
     * Returns a boxed Boolean built from the primitive field, so the result is never null even
     * though the type allows it.
     */
    public Boolean getSessionUserSubscribed() {
        return isSessionUserSubscribed;
    }

    /**
     * Takes a primitive boolean, so callers holding a Boolean must unbox it, and a null Boolean
     * fails at the call.
     */
    public void setSessionUserSubscribed(boolean isSessionUserSubscribed) {
        this.isSessionUserSubscribed = isSessionUserSubscribed;
    }

    public User getJoiningUser() {
        return joiningUser;
    }

    public void setJoiningUser(User joiningUser) {
        this.joiningUser = joiningUser;
    }

    public User getSocialFriend() {
        return socialFriend;
    }

    public void setSocialFriend(User socialFriend) {
        this.socialFriend = socialFriend;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public Clip getClip() {
        return clip;
    }

    public void setClip(Clip clip) {
        this.clip = clip;
    }

    public NestedClip[] getClips() {
        return clips;
    }

    public void setClips(NestedClip[] clips) {
        this.clips = clips;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public boolean isGrouped() {
        return isGrouped;
    }

    /**
     * The parameter is named grouped, so the field can be assigned without this.
     */
    public void setGrouped(boolean grouped) {
        isGrouped = grouped;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
