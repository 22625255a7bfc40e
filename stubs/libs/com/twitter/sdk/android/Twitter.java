// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/** The Twitter kit: started by Fabric.with, it holds the session and builds API clients. */
public class Twitter extends Kit<Object> {
    private final TwitterAuthConfig authConfig;
    private SessionManager<TwitterSession> sessionManager;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    @Override
    protected boolean onPreExecute() {
        sessionManager = new SessionManager<>(getContext());
        return true;
    }

    public static Twitter getInstance() {
        Twitter twitter = Fabric.getKit(Twitter.class);
        if (twitter == null || twitter.sessionManager == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return twitter;
    }

    public static void logOut() {
        getInstance().sessionManager.clearActiveSession();
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return getInstance().sessionManager;
    }

    public static TwitterApiClient getApiClient() {
        TwitterSession session = getSessionManager().getActiveSession();
        if (session == null) {
            throw new IllegalStateException("Must have valid session. Did you authenticate with Twitter?");
        }
        return new TwitterApiClient(session);
    }

    public static TwitterApiClient getApiClient(Session session) {
        getInstance();
        return new TwitterApiClient(session);
    }
}
