/*
 * Declares the clip and reel endpoints: creating and deleting clips, listing reels of top,
 * followed or single users, and recording views, likes and reports on clips. Two clip-creation
 * methods return a result directly or as an Observable and take no Callback; the rest are void and
 * asynchronous. Every method sends the access token as the Authorization header.
 */
package com.melrator.stream.ApiRetrofit.Service;

import com.melrator.stream.Model.ClipLikeResponse;
import com.melrator.stream.Model.ClipWatchResponse;
import com.melrator.stream.Model.CreateClipResponse;
import com.melrator.stream.Model.DeleteClipResponse;
import com.melrator.stream.Model.Flag;
import com.melrator.stream.Model.FlagResponse;
import com.melrator.stream.Model.LikeInput;
import com.melrator.stream.Model.ReelListResponse;
import com.melrator.stream.Model.ReelResponse;

import rx.Observable;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ReelService {

    /**
     * Synchronous: Retrofit runs the request on the calling thread and returns the parsed response
     * or throws RetrofitError, so it must not run on Android's main thread. Unlike putClip it
     * sends no eventId.
     */
    @POST("/v1/clip")
    CreateClipResponse putClipSyncronous(@Header("Authorization") String accessToken);

    /**
     * Same POST as putClipSyncronous, but lazy: nothing is sent until the Observable is
     * subscribed, and each subscription sends the request again.
     */
    @POST("/v1/clip")
    Observable<CreateClipResponse> putClip(@Header("Authorization") String accessToken, @Query("eventId") String eventId);

    @DELETE("/v1/clip/{clipId}")
    void deleteClip(@Header("Authorization") String accessToken, @Path("clipId") String clipId, Callback<DeleteClipResponse> callback);

    /**
     * skip and limit page the list, e.g. skip=20&limit=10 asks for the third page of ten;
     * getFollowingReels pages the same way.
     */
    @GET("/v1/reel/topUsers")
    void getTopReels(@Header("Authorization") String accessToken, @Query("skip") long skip, @Query("limit") long limit, Callback<ReelListResponse> callback);

    @GET("/v1/reel/following")
    void getFollowingReels(@Header("Authorization") String accessToken, @Query("skip") long skip, @Query("limit") long limit, Callback<ReelListResponse> callback);

    @GET("/v1/reel/{userId}")
    void getFullUserReel(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<ReelResponse> callback);

    @PUT("/v1/clip/watched/{id}")
    void putView(@Header("Authorization") String accessToken, @Path("id") String clipId, Callback<ClipWatchResponse> callback);

    @PUT("/v1/clip/like/{id}")
    void putLike(@Header("Authorization") String accessToken, @Path("id") String clipId, @Body LikeInput body, Callback<ClipLikeResponse> callback);

    @POST("/v1/report/clip/{reportingUserId}/{clipId}")
    void flagClip(@Header("Authorization") String accessToken, @Path("reportingUserId") String reportingUserId, @Path("clipId") String clipId, @Body Flag body, Callback<FlagResponse> callback);

}
