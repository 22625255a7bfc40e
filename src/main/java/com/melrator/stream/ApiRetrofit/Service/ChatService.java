/*
 * Declares the Retrofit 1 chat endpoints for one stream: reading messages, posting as a viewer or
 * as a moderator, and muting or unmuting a user. Every method is void and asynchronous, hands its
 * result to the Callback, and sends the caller's access token as the Authorization header.
 */
package com.melrator.stream.ApiRetrofit.Service;

import com.melrator.stream.Model.ChatMessageInput;
import com.melrator.stream.Model.ChatMessageList;
import com.melrator.stream.Model.ChatResponse;
import com.melrator.stream.Model.MuteResponse;
import com.melrator.stream.Model.UnmuteResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ChatService {

    /**
     * since is a primitive long, so the query parameter is always sent, even as since=0.
     */
    @GET("/v1/stream/chat/{streamId}")
    void getChatMessages(@Header("Authorization") String accessToken, @Path("streamId") String streamId, @Query("since") long since, Callback<ChatMessageList> callback);

    @POST("/v1/stream/chat/{streamId}")
    void postChatMessage(@Header("Authorization") String accessToken, @Path("streamId") String streamId, @Body ChatMessageInput chatMessageInput, Callback<ChatResponse> callback);

    /**
     * Same body and response types as postChatMessage; only the path differs, under
     * /v1/stream/moderator.
     */
    @POST("/v1/stream/moderator/chat/{streamId}")
    void postModeratorChatMessage(@Header("Authorization") String accessToken, @Path("streamId") String streamId, @Body ChatMessageInput chatMessageInput, Callback<ChatResponse> callback);

    @PUT("/v1/stream/chat/{streamId}/mute/{userId}")
    void muteUser(@Header("Authorization") String accessToken, @Path("streamId") String streamId, @Path("userId") String userId, Callback<MuteResponse> callback);

    /**
     * Mute and unmute share one path and differ only in the HTTP verb: PUT for muteUser, DELETE
     * for unmuteUser.
     */
    @DELETE("/v1/stream/chat/{streamId}/mute/{userId}")
    void unmuteUser(@Header("Authorization") String accessToken, @Path("streamId") String streamId, @Path("userId") String userId, Callback<UnmuteResponse> callback);
}
