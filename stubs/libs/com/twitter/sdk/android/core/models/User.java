// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core.models;

/** A Twitter account as verifyCredentials returns it. */
public class User {
    public final String email;
    public final long id;
    public final String location;
    public final String name;
    public final String profileImageUrl;
    public final boolean protectedUser;
    public final String screenName;
    public final String url;

    public User(String email, long id, String location, String name, String profileImageUrl,
            boolean protectedUser, String screenName, String url) {
        this.email = email;
        this.id = id;
        this.location = location;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.protectedUser = protectedUser;
        this.screenName = screenName;
        this.url = url;
    }
}
