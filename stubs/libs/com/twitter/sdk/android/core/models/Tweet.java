// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core.models;

public class Tweet {
    public final String idStr;
    public final String text;
    public final User user;

    public Tweet(String idStr, String text, User user) {
        this.idStr = idStr;
        this.text = text;
        this.user = user;
    }
}
