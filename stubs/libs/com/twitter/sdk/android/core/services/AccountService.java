// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.StandInTwitterApi;
import com.twitter.sdk.android.core.models.User;

import java.util.concurrent.Callable;

public class AccountService {
    private final Session<?> session;

    public AccountService(Session<?> session) {
        this.session = session;
    }

    /** Answers with the signed-in user, or fails for a session this stand-in does not know. */
    public void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> cb) {
        StandInTwitterApi.deliver(cb, new Callable<User>() {
            @Override
            public User call() {
                return StandInTwitterApi.verify(session);
            }
        });
    }
}
