/*
 * Declares the user endpoints: looking up and searching users, following and listing
 * subscriptions, leaderboards, device registration, feedback, blocking, profile photo upload,
 * reporting, moderator actions, and account sign-up and settings. Several calls share one path and
 * differ only in the response type parsed or the body serialized, such as GET
 * /v1/user?limit=1&populateDetails=true and PUT /v1/user/{userId}. Moderator actions come in
 * overload pairs, with and without a reason query parameter. Apart from sign-up, the username
 * check and password reset, every call sends the access token as the Authorization header.
 */
package com.melrator.stream.ApiRetrofit.Service;

import com.melrator.stream.Api.ApiError;
import com.melrator.stream.ApiRetrofit.device.DeviceIdHolder;
import com.melrator.stream.Model.DetailedUserList;
import com.melrator.stream.Model.DeviceTokenList;
import com.melrator.stream.Model.FeedbackResponse;
import com.melrator.stream.Model.Flag;
import com.melrator.stream.Model.Message;
import com.melrator.stream.Model.ModifiableUser;
import com.melrator.stream.Model.SelfResult;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.SubscribeesList;
import com.melrator.stream.Model.SubscribersList;
import com.melrator.stream.Model.SubscriptionIdsList;
import com.melrator.stream.Model.SuccessModel;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.UploadPhotoResponse;
import com.melrator.stream.Model.UserFlagResponse;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.Model.UserList;
import com.melrator.stream.Model.UserModeratorResponse;
import com.melrator.stream.Model.UserUpdateResponse;
import com.melrator.stream.Model.UsersList;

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
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

/**
 * Retrofit 1 endpoints for users. Methods that return Observable or a model take no Callback, while
 * void methods need one and run asynchronously.
 */
public interface UserService {

    // getSelf
    @GET("/v1/user/self")
    Observable<SelfResult> getSelf(@Header("Authorization") String accessToken);

    /**
     * The fixed limit=1 asks for at most one entry, and the id query parameter is appended after
     * the fixed query.
     */
    @GET("/v1/user?limit=1&populateDetails=true")
    void getUserById(@Header("Authorization") String accessToken, @Query("id") String userId, Callback<UserList> callback);

    /**
     * Same request as getUserById, but filtered by the username query parameter instead of id.
     */
    @GET("/v1/user?limit=1&populateDetails=true")
    void getUserByUsername(@Header("Authorization") String accessToken, @Query("username") String username, Callback<UserList> callback);

    /**
     * Identical request to getUserById; only the type the converter parses the answer into
     * differs, DetailedUserList instead of UserList.
     */
    @GET("/v1/user?limit=1&populateDetails=true")
    void getDetailedUserById(@Header("Authorization") String accessToken, @Query("id") String userId, Callback<DetailedUserList> callback);

    /**
     * Sends the same request again but returns an Observable instead of taking a callback.
     */
    @GET("/v1/user?limit=1&populateDetails=true")
    Observable<DetailedUserList> getDetailedUserById(@Header("Authorization") String accessToken, @Query("id") String userId);

    /**
     * idsOnly=true is fixed and the user is chosen by id, while getSubscriptions below selects by
     * username and pages with offset and limit.
     */
    @GET("/v1/user/subscribedTo?idsOnly=true")
    void getSubscriptionIds(@Header("Authorization") String accessToken, @Query("id") String userId, Callback<SubscriptionIdsList> callback);

    /**
     * Pages a user's subscriptions, e.g. offset=0&limit=50 asks for the first fifty.
     */
    @GET("/v1/user/subscribedTo")
    void getSubscriptions(@Header("Authorization") String accessToken, @Query("username") String username, @Query("offset") long offset, @Query("limit") long limit, Callback<SubscribeesList> callback);

    /**
     * Mirror of getSubscriptions for the reverse direction, /subscribedBy, with the same username,
     * offset and limit parameters.
     */
    @GET("/v1/user/subscribedBy")
    void getSubscribers(@Header("Authorization") String accessToken, @Query("username") String username, @Query("offset") long offset, @Query("limit") long limit, Callback<SubscribersList> callback);

    /**
     * Subscribe and unsubscribe are both bodyless PUTs on sibling paths, with the target user in
     * the path.
     */
    @PUT("/v1/user/subscribe/{userId}")
    void subscribeToUser(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<SubscribeToUserResponse> callback);

    @PUT("/v1/user/unsubscribe/{userId}")
    void unsubscribeToUser(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<UnsubscribeToUserResponse> callback);

    /**
     * fuzzyUsername=true is fixed; the primitive includeBanned is always sent, as
     * includeBanned=true or includeBanned=false, after username, offset and limit.
     */
    @GET("/v1/user?fuzzyUsername=true")
    void getUsersFuzzy(@Header("Authorization") String accessToken, @Query("username") String fuzzyUsername, @Query("offset") long offset, @Query("limit") long limit, @Query("includeBanned") boolean includeBanned, Callback<UsersList> callback);

    /*
     ******************************* Leaderboard ********************************
     ****************************************************************************
     */
    @GET("/v1/user/staffPicks")
    void getLeaderboardStaffPicks(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit, Callback<UsersList> callback);

    /**
     * Each leaderboard call pages with offset and limit, e.g. offset=40&limit=20 asks for entries
     * 41 to 60.
     */
    @GET("/v1/user/leaderboards/likes")
    void getLeaderboardMostLikes(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit, Callback<UsersList> callback);

    @GET("/v1/user/trending")
    void getLeaderboardTrending(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit, Callback<UsersList> callback);

    /**
     * Not a leaderboard path: it lists /v1/user sorted by subscribedBy descending (sortOrder=-1).
     */
    @GET("/v1/user?sortField=subscribedBy&sortOrder=-1")
    void getPopularUsers(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit, Callback<UsersList> callback);


    /**
     * PUT on the user resource itself; what changes is decided by the serialized DeviceTokenList
     * body.
     */
    @PUT("/v1/user/{userId}")
    void addDeviceToken(@Header("Authorization") String accessToken, @Path("userId") String userId, @Body DeviceTokenList deviceTokenList, Callback<UserUpdateResponse> callback);

    /**
     * Same path as addDeviceToken, with a DeviceIdHolder body instead.
     */
    @PUT("/v1/user/{userId}")
    void addDeviceId(@Header("Authorization") String accessToken, @Path("userId") String userId, @Body DeviceIdHolder deviceIdHolder, Callback<UserUpdateResponse> callback);

    /**
     * Posts a Message body; unlike the report endpoints, no user id is in the path.
     */
    @POST("/v1/feedback")
    void postFeedback(@Header("Authorization") String accessToken, @Body Message message, Callback<FeedbackResponse> callback);

    /**
     * Block, unblock and delete return Observable instead of taking a callback.
     */
    @PUT("/v1/user/block/{userId}")
    Observable<SuccessModel> blockUser(@Header("Authorization") String accessToken, @Path("userId") String userId);

    /**
     * Mirrors blockUser as a PUT on a sibling path and, like it, is lazy: nothing is sent until
     * the Observable is subscribed.
     */
    @PUT("/v1/user/unblock/{userId}")
    Observable<SuccessModel> unblockUser(@Header("Authorization") String accessToken, @Path("userId") String userId);

    /**
     * DELETE on the same /v1/user/{userId} path that the PUT methods above update.
     */
    @DELETE("/v1/user/{userId}")
    Observable<SuccessModel> deleteUser(@Header("Authorization") String accessToken, @Path("userId") String userId);

    /**
     * Observable form of a paged list; offset and limit work as in the callback listings.
     */
    @GET("/v1/user/blocked")
    Observable<UsersList> getBlockedUsers(@Header("Authorization") String accessToken, @Query("offset") long offset, @Query("limit") long limit);

    /**
     * The caller passes the Content-Type header alongside the TypedFile body, which carries its
     * own mime type.
     */
    @PUT("/v1/user/photo/{userId}")
    void uploadProfilePic(@Header("Content-Type") String contentType, @Header("Authorization") String accessToken, @Path("userId") String userId, @Body TypedFile body, Callback<UploadPhotoResponse> callback);

    /**
     * Both user ids go in the path, the reporter first and then the reported user; the Flag body
     * holds the report.
     */
    @POST("/v1/report/user/{reportingUser}/{userToReport}")
    void flagUser(@Header("Authorization") String accessToken, @Path("reportingUser") String reportingUser, @Path("userToReport") String userToReport, @Body Flag body, Callback<UserFlagResponse> callback);

    /**
     * Each moderator action has two overloads on one path: this form adds a reason query
     * parameter, the next sends none. Java picks the overload by argument count.
     */
    @PUT("/v1/user/disable/{userId}")
    void disableUser(@Header("Authorization") String accessToken, @Path("userId") String userId, @Query("reason") String reason, Callback<UserModeratorResponse> callback);

    /**
     * Reason-less form: the request carries no query string.
     */
    @PUT("/v1/user/disable/{userId}")
    void disableUser(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/enable/{userId}")
    void enableUser(@Header("Authorization") String accessToken, @Path("userId") String userId, @Query("reason") String reason, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/enable/{userId}")
    void enableUser(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/ban/{userId}")
    void banUser(@Header("Authorization") String accessToken, @Path("userId") String userId, @Query("reason") String reason, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/ban/{userId}")
    void banUser(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/unban/{userId}")
    void unbanUser(@Header("Authorization") String accessToken, @Path("userId") String userId, @Query("reason") String reason, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/unban/{userId}")
    void unbanUser(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/shadowBan/{userId}")
    void shadowBanUser(@Header("Authorization") String accessToken, @Path("userId") String userId, @Query("reason") String reason, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/shadowBan/{userId}")
    void shadowBanUser(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<UserModeratorResponse> callback);

    /**
     * unShadowBan undoes shadowBan; both pairs follow the same with-reason and without-reason
     * pattern and answer with UserModeratorResponse.
     */
    @PUT("/v1/user/unShadowBan/{userId}")
    void unShadowBanUser(@Header("Authorization") String accessToken, @Path("userId") String userId, @Query("reason") String reason, Callback<UserModeratorResponse> callback);

    @PUT("/v1/user/unShadowBan/{userId}")
    void unShadowBanUser(@Header("Authorization") String accessToken, @Path("userId") String userId, Callback<UserModeratorResponse> callback);

    /*
     ******************************* Account ********************************
     ****************************************************************************
     */

    /**
     * Sign-up with email and password; the answer carries the new user and its token.
     */
    @POST("/v1/user")
    void createUser(@Body ModifiableUser user, Callback<UserAuthResponse> callback);

    /**
     * Sign-up from a sign-in provider's profile and token.
     */
    @POST("/v1/user/social")
    void createSocialUser(@Header("ANDROID_DEVICE_ID") String deviceId, @Body SocialUserAuthResponse body, Callback<UserAuthResponse> callback);

    /**
     * Answers 200 when the username is taken and 404 when it is free.
     */
    @GET("/v1/user/username/{username}")
    void checkUsername(@Path("username") String username, Callback<Response> callback);

    /**
     * Mails a reset link; an unknown email answers 404 with errorCode NOT_FOUND.
     */
    @POST("/v1/user/password/reset")
    void resetPassword(@Query("email") String email, Callback<ApiError> callback);

    /**
     * The body is {"currentPassword": ..., "newPassword": ...}; currentPassword is left out when a
     * first password is added.
     */
    @PUT("/v1/user/password/{userId}")
    void changePassword(@Header("Authorization") String accessToken, @Path("userId") String userId, @Body TypedInput body, Callback<UserUpdateResponse> callback);

    /**
     * Same resource as addDeviceToken; only the fields set in the body change.
     */
    @PUT("/v1/user/{userId}")
    void updateUser(@Header("Authorization") String accessToken, @Path("userId") String userId, @Body ModifiableUser user, Callback<UserUpdateResponse> callback);

    /**
     * The body is a Social query: the provider, the friends' ids on it, offset and limit.
     */
    @POST("/v1/user/social/friends/{userId}")
    void getSocialFriends(@Header("Authorization") String accessToken, @Path("userId") String userId, @Body TypedInput socialQuery, Callback<UsersList> callback);

    /**
     * Subscribes to every user in the body, a JSON array of ids; the answer's user is the session
     * user.
     */
    @PUT("/v1/user/subscribe")
    void subscribeToUsers(@Header("Authorization") String accessToken, @Body String[] userIds, Callback<SubscribeToUserResponse> callback);

}
