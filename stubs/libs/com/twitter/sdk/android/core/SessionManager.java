// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Holds the active session and keeps it in the app's preferences across restarts. */
public class SessionManager<T extends Session> {
    private final SharedPreferences prefs;
    private T activeSession;

    @SuppressWarnings("unchecked")
    public SessionManager(Context context) {
        prefs = context != null ? context.getSharedPreferences("com.twitter.sdk.android:session_store", Context.MODE_PRIVATE) : null;
        if (prefs != null && prefs.contains("user_id")) {
            activeSession = (T) new TwitterSession(
                    new TwitterAuthToken(prefs.getString("token", null), prefs.getString("secret", null)),
                    prefs.getLong("user_id", 0L), prefs.getString("user_name", null));
        }
    }

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null!");
        }
        activeSession = session;
        if (prefs != null && session instanceof TwitterSession) {
            TwitterSession twitterSession = (TwitterSession) session;
            TwitterAuthToken token = twitterSession.getAuthToken();
            prefs.edit().putLong("user_id", twitterSession.getUserId())
                    .putString("user_name", twitterSession.getUserName())
                    .putString("token", token != null ? token.token : null)
                    .putString("secret", token != null ? token.secret : null)
                    .apply();
        }
    }

    public void clearActiveSession() {
        activeSession = null;
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }
}
