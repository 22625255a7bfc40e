/*
 * Declares the feed and badge-count endpoints; both are asynchronous, send the Authorization
 * header and deliver results through a Callback.
 */
package com.melrator.stream.ApiRetrofit.Service;

import com.melrator.stream.Model.BadgeResponse;
import com.melrator.stream.Model.FeedItemList;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

public interface FeedService {

    @GET("/v1/feed?includeClips=true&grouped=true")
    void getFeedItems(@Header("Authorization") String accessToken, @Query("username") String username, @Query("limit") long limit, @Query("before") long before, Callback<FeedItemList> callback);

    @GET("/v1/badge?grouped=true")
    void getBadgeCounts(@Header("Authorization") String accessToken, @Query("feedAfter") long feedLastCheckedDate, Callback<BadgeResponse> callback);
}
