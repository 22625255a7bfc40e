/*
 * Answers Twitter-session and account-type questions, using the Twitter token that AppPreferences
 * stores and a fixed mapping between account-type numbers 1, 3 and 4 and upper-case network names.
 */
package com.melrator.stream.Utils;

import com.twitter.sdk.android.core.TwitterAuthToken;

public class SocialNetworkUtils {

    public static boolean hasValidTwitterSession() {
        TwitterAuthToken authToken = AppPreferences.getTwitterAuthToken();
        if (authToken != null && !authToken.isExpired()) {
            return true;
        }
        return false;
    }

    public static String getSocialNetworkName(int accountType) {
        String type;
        if (accountType == 4) {
            type = "FACEBOOK";
        } else if (accountType == 1) {
            type = "TWITTER";
        } else if (accountType == 3) {
            type = "GOOGLE";
        } else {
            type = null;
        }
        return type;
    }

    /**
     * Matching ignores case, so "twitter" gives 1. Unknown names give 0, which
     * getSocialNetworkName maps to null. A null name throws NullPointerException.
     */
    public static int getSocialNetworkId(String accountType) {
        int type;
        if (accountType.equalsIgnoreCase("FACEBOOK")) {
            type = 4;
        } else if (accountType.equalsIgnoreCase("TWITTER")) {
            type = 1;
        } else if (accountType.equalsIgnoreCase("GOOGLE")) {
            type = 3;
        } else {
            type = 0;
        }
        return type;
    }
}
