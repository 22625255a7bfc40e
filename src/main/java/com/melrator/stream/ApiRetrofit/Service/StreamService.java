/*
 * Declares the live-stream endpoints: listing streams by popularity, by user or by followed users,
 * fetching one stream and its likers, creating, updating, liking, restreaming and ending streams,
 * and reporting them. Every method is void, runs asynchronously and hands its result to a
 * Callback, and each sends the access token as the Authorization header.
 */
package com.melrator.stream.ApiRetrofit.Service;

import com.melrator.stream.Model.ChatMessageList;
import com.melrator.stream.Model.CreateStreamInput;
import com.melrator.stream.Model.CreateStreamResponse;
import com.melrator.stream.Model.FindLikeUsersResponse;
import com.melrator.stream.Model.Flag;
import com.melrator.stream.Model.FlagResponse;
import com.melrator.stream.Model.GetStreamResponse;
import com.melrator.stream.Model.LikeInput;
import com.melrator.stream.Model.RestreamResponse;
import com.melrator.stream.Model.StreamKilledResponse;
import com.melrator.stream.Model.StreamsList;
import com.melrator.stream.Model.UpdateStreamInput;
import com.melrator.stream.Model.UpdateStreamResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface StreamService {

    /**
     * The fixed query picks streams with rtmpLive=1 sorted by viewerCount descending
     * (sortOrder=-1); offset and limit are appended after it, e.g.
     * ...&sortOrder=-1&offset=0&limit=20.
     */
    @GET("/v1/stream?rtmpLive=1&sortField=viewerCount&sortOrder=-1")
    void getStreams(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit, Callback<StreamsList> callback);

    /**
     * Same rtmpLive filter as getStreams, but sorted by created ascending (sortOrder=1) and
     * narrowed by the userId query parameter.
     */
    @GET("/v1/stream?rtmpLive=1&sortField=created&sortOrder=1")
    void getStreamsByUserId(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit, @Query("userId") String userId, Callback<StreamsList> callback);

    @GET("/v1/stream/following")
    void getFollowingStreams(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit, Callback<StreamsList> callback);

    /**
     * Uses the same /v1/stream path as the listings, selecting one stream through the id query
     * parameter and parsing the answer into GetStreamResponse.
     */
    @GET("/v1/stream")
    void getStream(@Header("Authorization") String accessToken, @Query("id") String streamId, Callback<GetStreamResponse> callback);

    @GET("/v1/like/user")
    void getStreamLikes(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit, @Query("streamId") String streamId, Callback<FindLikeUsersResponse> callback);

    @POST("/v1/stream")
    void createStream(@Header("Authorization") String accessToken, @Body CreateStreamInput input, Callback<CreateStreamResponse> callback);

    @PUT("/v1/stream/{streamId}")
    void updateStream(@Header("Authorization") String accessToken, @Path("streamId") String streamId, @Body UpdateStreamInput input, Callback<UpdateStreamResponse> callback);

    /**
     * The answer to a stream like is parsed as a ChatMessageList, not as a like-specific type.
     */
    @PUT("/v1/stream/like/{streamId}")
    void putLike(@Header("Authorization") String accessToken, @Path("streamId") String streamId, @Body LikeInput like, Callback<ChatMessageList> callback);

    @POST("/v1/stream/restream/{streamId}")
    void restream(@Header("Authorization") String accessToken, @Path("streamId") String streamId, Callback<RestreamResponse> callback);

    @PUT("/v1/stream/kill/{streamId}")
    void killStream(@Header("Authorization") String accessToken, @Path("streamId") String streamId, Callback<StreamKilledResponse> callback);

    /**
     * Overload that adds a reason query parameter on the same PUT; the three-argument form above
     * sends none. Java picks the overload by argument count.
     */
    @PUT("/v1/stream/kill/{streamId}")
    void killStream(@Header("Authorization") String accessToken, @Path("streamId") String streamId, @Query("reason") String reason, Callback<StreamKilledResponse> callback);

    /**
     * This flagStream overload carries a Flag body; the one below, on the same path, takes no body
     * parameter.
     */
    @POST("/v1/report/stream/{viewerId}/{streamId}")
    void flagStream(@Header("Authorization") String accessToken, @Path("viewerId") String viewerId, @Path("streamId") String streamId, @Body Flag flag, Callback<FlagResponse> callback);

    @POST("/v1/report/stream/{viewerId}/{streamId}")
    void flagStream(@Header("Authorization") String accessToken, @Path("viewerId") String viewerId, @Path("streamId") String streamId, Callback<FlagResponse> callback);

}
