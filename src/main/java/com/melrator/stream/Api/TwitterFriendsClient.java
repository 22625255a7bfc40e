package com.melrator.stream.Api;

import com.twitter.sdk.android.core.k;
import com.twitter.sdk.android.core.m;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public class TwitterFriendsClient extends m {
    public TwitterFriendsClient(k session) {
        super(session);
    }

    public TwitterFriendsService getFriendsService() {
        return a(TwitterFriendsService.class);
    }

    /**
     * Results come in pages. Pass the nextCursor of one response as the cursor of the next call,
     * and count caps the ids per page.
     */
    public interface TwitterFriendsService {
        @GET("/1.1/friends/ids.json")
        void show(@Query("user_id") long id, @Query("cursor") long cursor, @Query("count") int count, Callback<TwitterFriendsClient.FriendIdsResponse> cb);
    }

    public class FriendIdsResponse
    {
        @com.google.a.a.c_2(a = "next_cursor")
        public long nextCursor;

        @com.google.a.a.c_2(a = "ids")
        public Long[] ids;
    }
}
