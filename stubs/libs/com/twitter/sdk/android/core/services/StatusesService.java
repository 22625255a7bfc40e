// Stand-in for Twitter Kit 1.x (com.twitter.sdk.android) written for this project (called members
// only). Sign-in is not rebuilt: it hands back the account set in stubs.twitter.account.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.StandInTwitterApi;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.concurrent.Callable;

/** Posts as the session's user; a status the user already posted fails as a duplicate. */
public class StatusesService {
    private final Session<?> session;

    public StatusesService(Session<?> session) {
        this.session = session;
    }

    public void update(final String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
            Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser, Callback<Tweet> cb) {
        StandInTwitterApi.deliver(cb, new Callable<Tweet>() {
            @Override
            public Tweet call() {
                return StandInTwitterApi.post(session, status);
            }
        });
    }

    public void retweet(final Long id, Boolean trimUser, Callback<Tweet> cb) {
        StandInTwitterApi.deliver(cb, new Callable<Tweet>() {
            @Override
            public Tweet call() {
                return StandInTwitterApi.retweet(session, id);
            }
        });
    }
}
