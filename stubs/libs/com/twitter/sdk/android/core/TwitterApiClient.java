// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;
import com.twitter.sdk.android.core.services.StatusesService;

import retrofit.RestAdapter;

/** The REST services of one session; services of subclasses answer in process (StandInTwitterApi). */
public class TwitterApiClient {
    private final Session session;

    public TwitterApiClient(Session session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        this.session = session;
    }

    public AccountService getAccountService() {
        return new AccountService(session);
    }

    public StatusesService getStatusesService() {
        return new StatusesService(session);
    }

    protected <T> T getService(Class<T> cls) {
        return new RestAdapter.Builder()
                .setEndpoint("https://api.twitter.com")
                .setClient(StandInTwitterApi.client(session))
                .build()
                .create(cls);
    }
}
