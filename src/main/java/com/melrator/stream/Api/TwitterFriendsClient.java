/*
 * Extends the Twitter SDK's API client with a Retrofit service for the friends/ids endpoint. The
 * service asynchronously fetches one page of friend ids for a user id, cursor and count. Gson maps
 * the response's ids and next_cursor fields, and nextCursor is the cursor to pass for the next
 * page.
 */
package com.melrator.stream.Api;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public class TwitterFriendsClient extends TwitterApiClient {
    public TwitterFriendsClient(Session session) {
        super(session);
    }

    public TwitterFriendsService getFriendsService() {
        return getService(TwitterFriendsService.class);
    }

    public interface TwitterFriendsService {
        @GET("/1.1/friends/ids.json")
        void show(@Query("user_id") long id, @Query("cursor") long cursor, @Query("count") int count, Callback<TwitterFriendsClient.FriendIdsResponse> cb);
    }

    public class FriendIdsResponse
    {
        @com.google.gson.annotations.SerializedName(value = "next_cursor")
        public long nextCursor;

        @com.google.gson.annotations.SerializedName(value = "ids")
        public Long[] ids;
    }
}
