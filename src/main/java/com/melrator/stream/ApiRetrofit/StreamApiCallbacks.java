/*
 * Builds the Retrofit callbacks that turn HTTP results into objects posted on the shared Otto bus
 * from OttoBusProvider.getInstance(), where subscribers pick events up by the posted object's
 * class. Many factories post the deserialized body on success. On failure they post a fresh
 * instance of the same response type with its success flag false, so one subscriber sees both
 * outcomes and tells them apart by that flag. Several factories capture request context in final
 * parameters (a user id, a query string, a request time) and stamp it onto what they post. Others
 * post a different event type, post nothing on some paths, or only touch preferences.
 * getAuthorizationHeader builds a Bearer header from the OAuth token stored in AppPreferences, and
 * postToTwitterCallback serves the Twitter SDK rather than Retrofit.
 */
package com.melrator.stream.ApiRetrofit;

import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melrator.stream.Api.ApiError;
import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Bus.Otto.Events.GoToProfileEvent;
import com.melrator.stream.Bus.Otto.Events.StreamUpdateEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.ChatResponse;
import com.melrator.stream.Model.ClipLikeResponse;
import com.melrator.stream.Model.CreateStreamResponse;
import com.melrator.stream.Model.ErrorEvent;
import com.melrator.stream.Model.FeedItemList;
import com.melrator.stream.Model.FeedbackResponse;
import com.melrator.stream.Model.FindLikeUsersResponse;
import com.melrator.stream.Model.GetStreamResponse;
import com.melrator.stream.Model.MuteResponse;
import com.melrator.stream.Model.OAuthTokenResponse;
import com.melrator.stream.Model.ProfileUserStreamsList;
import com.melrator.stream.Model.ReelListResponse;
import com.melrator.stream.Model.ReelResponse;
import com.melrator.stream.Model.RestreamResponse;
import com.melrator.stream.Model.SearchUserQueryResponse;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.StreamsList;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.SubscribeesList;
import com.melrator.stream.Model.SubscribersList;
import com.melrator.stream.Model.UnmuteResponse;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.UploadPhotoResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.Model.UserList;
import com.melrator.stream.Model.UserModeratorResponse;
import com.melrator.stream.Model.UserQueryResponse;
import com.melrator.stream.Model.UserUpdateResponse;
import com.melrator.stream.Model.UsersList;
import com.melrator.stream.Utils.AppPreferences;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Holds only static methods and no fields. Each factory call returns a new anonymous callback
 * whose only state is the final parameters it captured, so one instance should be made per
 * request.
 */
public class StreamApiCallbacks {

    /**
     * Returns "Bearer " followed by the stored access token, for example "Bearer abc" for the
     * token "abc". It returns null when no token response is stored or the stored one has a null
     * access token, so callers must handle a null header.
     */
    public static String getAuthorizationHeader() {
        // Stays null unless both checks below pass, and that null is the "not signed in" result.
        String authorization = null;
        OAuthTokenResponse oAuthTokenResponse = AppPreferences.getOAuthToken();
        if (oAuthTokenResponse != null) {
            String accessToken = AppPreferences.getOAuthToken().getAccessToken();
            if (accessToken != null)
                authorization = "Bearer " + accessToken;
        }
        return authorization;
    }

    /**
     * Success passes the deserialized object as is to the bus instance's post. Failure does
     * nothing, so listeners get no signal when the call fails.
     */
    public static Callback busCallback() {
        // The raw Callback type lets this factory serve any Retrofit interface method. The object
        // handed to success has whatever type that method declares for its body.
        return new Callback<Object>() {
            @Override
            public void success(Object responseObject, Response response) {
                // Subscribers are chosen by the runtime class of this object, so the Retrofit
                // method's declared type decides who receives it.
                OttoBusProvider.getInstance().post(responseObject);
            }

            @Override
            public void failure(RetrofitError error) {

            }
        };
    }

    /**
     * Success and failure both post a ChatResponse, so a single ChatResponse subscriber gets both
     * outcomes. The false flag set on the failure path is what marks the failure.
     */
    public static Callback chatCallback() {
    return new Callback<ChatResponse>() {
        @Override
        public void success(ChatResponse chatResponse, Response response) {
            // Delegates to handleSuccess. That method is not part of the Callback interface, and
            // outside code only ever sees the Callback type, so it is reached only from here.
            handleSuccess(chatResponse, response);
        }

        public void handleSuccess(ChatResponse chatResponse, Response response) {
            OttoBusProvider.getInstance().post(chatResponse);
        }

        @Override
        public void failure(RetrofitError error) {
            // The failure object is built from scratch and carries nothing from the RetrofitError:
            // no status, no message and no body.
            ChatResponse chatResponse = new ChatResponse();
            chatResponse.setSuccess(false);
            OttoBusProvider.getInstance().post(chatResponse);
        }
    };
}


    /**
     * userId is captured so that both outcomes name the user they concern. A subscriber can then
     * update the right row even when the server returned no body.
     */
    public static Callback muteCallback(final String userId) {
        return new Callback<MuteResponse>() {
            @Override
            public void success(MuteResponse muteResponse, Response response) {
                handleSuccess(muteResponse, response);
            }

            public void handleSuccess(MuteResponse muteResponse, Response response) {
                // The id from the request overwrites whatever the server body held before the
                // response is posted.
                muteResponse.setUserId(userId);
               OttoBusProvider.getInstance().post(muteResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                MuteResponse muteResponse = new MuteResponse();
                muteResponse.setSuccess(false);
                muteResponse.setUserId(userId);
                OttoBusProvider.getInstance().post(muteResponse);
            }
        };
    }

    /**
     * Same shape as muteCallback, but the success path also forces the success flag on.
     */
    public static Callback unmuteCallback(final String userId) {
        return new Callback<UnmuteResponse>() {
            @Override
            public void success(UnmuteResponse unmuteResponse, Response response) {
                handleSuccess(unmuteResponse, response);
            }

            public void handleSuccess(UnmuteResponse unmuteResponse, Response response) {
                unmuteResponse.setUserId(userId);
                // Retrofit 1 calls success only for responses it converted without error. The flag
                // is set true here whatever the body said, so subscribers see true for any such
                // response.
                unmuteResponse.setSuccess(true);
                OttoBusProvider.getInstance().post(unmuteResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                UnmuteResponse unmuteResponse = new UnmuteResponse();
                unmuteResponse.setSuccess(false);
                unmuteResponse.setUserId(userId);
                OttoBusProvider.getInstance().post(unmuteResponse);
            }
        };
    }

    /**
     * The return type is a typed Callback, unlike most factories here. requestTime is copied onto
     * both outcomes so a subscriber can tell which create request a result belongs to.
     */
    public static Callback<CreateStreamResponse> createStreamCallback(final long requestTime) {
        return new Callback<CreateStreamResponse>() {
            @Override
            public void success(CreateStreamResponse createStreamResponse, Response response) {
                // Success keeps the server's CreateStreamResponse and only adds requestTime to it.
                handleSuccess(createStreamResponse, response);
            }

            public void handleSuccess(CreateStreamResponse createStreamResponse, Response response) {
                createStreamResponse.setRequestTime(requestTime);
                OttoBusProvider.getInstance().post(createStreamResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                CreateStreamResponse csr = new CreateStreamResponse();
                // Failure is marked with setFail(true) rather than a success flag, so subscribers
                // of this type test the fail flag.
                csr.setFail(true);
                csr.setRequestTime(requestTime);
                // A NETWORK error has no HTTP response to read, so body parsing is skipped and csr
                // carries no ApiError. For the other kinds the code tries to read the server's
                // error JSON.
                if (error.getKind() != RetrofitError.Kind.NETWORK) {
                    try {
                        // The cast holds only when the body is a TypedByteArray. A null response,
                        // another body type or malformed JSON throws here. The catch below
                        // swallows it, so csr is still posted with fail set and no ApiError.
                        String asString = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        // Parses the raw body text into an ApiError with a new Gson instance. For
                        // example, an error body with the fields ApiError maps becomes that
                        // ApiError, attached to csr.
                        ApiError apiError = new Gson().fromJson(asString, ApiError.class);
                        csr.setApiError(apiError);
                    } catch (Exception e) {
                    }
                }
                // Runs on every failure path, whether or not an ApiError was attached.
                OttoBusProvider.getInstance().post(csr);
            }
        };
    }

    /**
     * failAction is used only on the failure path. Success posts the body as is, so the success
     * and failure events reach subscribers of different classes.
     */
    public static Callback streamUpdateCallback(final int failAction) {
        return new Callback<Object>() {
            @Override
            public void success(Object updateResponse, Response response) {
                OttoBusProvider.getInstance().post(updateResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure posts a StreamUpdateEvent holding failAction rather than a response
                // object. This lets the listener know which action failed.
                StreamUpdateEvent ev = new StreamUpdateEvent(failAction);
                OttoBusProvider.getInstance().post(ev);
            }
        };
    }

    /**
     * Success posts the body under the method's declared type. Failure always posts a
     * ReelListResponse, so both outcomes reach the same subscriber only when the declared type is
     * ReelListResponse.
     */
    public static Callback reelListCallback() {
        return new Callback<Object>() {
            @Override
            public void success(Object reelListResponse, Response response) {
                OttoBusProvider.getInstance().post(reelListResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                ReelListResponse reelListResponse = new ReelListResponse();
                // This false flag is the only sign of failure the subscriber gets. No error detail
                // is forwarded.
                reelListResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(reelListResponse);
            }
        };
    }

    /**
     * Follows the same pattern as reelListCallback, with StreamsList as the failure type.
     */
    public static Callback streamsListCallback() {
        return new Callback<Object>() {
            @Override
            public void success(Object streamsList, Response response) {
                OttoBusProvider.getInstance().post(streamsList);
            }

            @Override
            public void failure(RetrofitError error) {
                StreamsList streamsList = new StreamsList();
                streamsList.setSuccess(false);
                OttoBusProvider.getInstance().post(streamsList);
            }
        };
    }

    /**
     * Wraps each result in a ProfileUserStreamsList tagged with userId. Profile subscribers then
     * get a class separate from plain StreamsList events and can ignore lists for other users.
     */
    public static Callback profileStreamsCallback(final String userId) {
        return new Callback<StreamsList>() {
            @Override
            public void success(StreamsList streamsList, Response response) {
                handleSuccess(streamsList, response);
            }

            public void handleSuccess(StreamsList streamsList, Response response) {
                // The userId from the request goes on the wrapper, not on the list the server
                // returned.
                ProfileUserStreamsList profileUserStreamsList = new ProfileUserStreamsList(streamsList, userId);
                OttoBusProvider.getInstance().post(profileUserStreamsList);
            }

            @Override
            public void failure(RetrofitError error) {
                // The failed list is empty apart from its false flag, and it is wrapped with the
                // same userId so the failure reaches the same profile subscriber.
                StreamsList streamsList = new StreamsList();
                streamsList.setSuccess(false);
                ProfileUserStreamsList profileUserStreamsList = new ProfileUserStreamsList(streamsList, userId);
                OttoBusProvider.getInstance().post(profileUserStreamsList);
            }
        };
    }

    /**
     * Raw pass-through on success. On failure it posts a FeedItemList with success false.
     */
    public static Callback feedItemListCallback() {
        return new Callback<Object>() {
            @Override
            public void success(Object feedItemList, Response response) {
                OttoBusProvider.getInstance().post(feedItemList);
            }

            @Override
            public void failure(RetrofitError error) {
                FeedItemList feedItemList = new FeedItemList();
                feedItemList.setSuccess(false);
                OttoBusProvider.getInstance().post(feedItemList);
            }
        };
    }

    /**
     * Raw pass-through on success. On failure it posts a ReelResponse with success false.
     */
    public static Callback reelCallback() {
        return new Callback<Object>() {
            @Override
            public void success(Object reelResponse, Response response) {
                OttoBusProvider.getInstance().post(reelResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                ReelResponse reelResponse = new ReelResponse();
                reelResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(reelResponse);
            }
        };
    }

    /**
     * Raw pass-through on success. On failure it posts a GetStreamResponse with success false and
     * no stream data.
     */
    public static Callback getStreamCallback() {
        return new Callback<Object>() {
            @Override
            public void success(Object getStreamResponse, Response response) {
                OttoBusProvider.getInstance().post(getStreamResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                GetStreamResponse gsr = new GetStreamResponse();
                gsr.setSuccess(false);
                OttoBusProvider.getInstance().post(gsr);
            }
        };
    }

    /**
     * Raw pass-through on success. On failure it posts a FindLikeUsersResponse with success false.
     */
    public static Callback findLikeUsersCallback() {
        return new Callback<Object>() {
            @Override
            public void success(Object findLikeUsersResponse, Response response) {
                OttoBusProvider.getInstance().post(findLikeUsersResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                FindLikeUsersResponse findLikeUsersResponse = new FindLikeUsersResponse();
                findLikeUsersResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(findLikeUsersResponse);
            }
        };
    }

    /**
     * Success wraps the returned list in a UserQueryResponse with the query text attached. A
     * subscriber can compare that text with the query it last sent and drop results for older
     * text.
     */
    public static Callback userQueryCallback(final String query) {
        return new Callback<UsersList>() {
            @Override
            public void success(UsersList usersList, Response response) {
                handleSuccess(usersList, response);
            }

            public void handleSuccess(UsersList usersList, Response response) {
                // The success path never sets the success flag itself, so the value comes from
                // however UserQueryResponse is built.
                UserQueryResponse responseQueryResponse = new UserQueryResponse();
                responseQueryResponse.setQuery(query);
                responseQueryResponse.setUsersList(usersList);
                OttoBusProvider.getInstance().post(responseQueryResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure object gets no query, so a subscriber cannot match a failure to a
                // particular query string.
                UserQueryResponse userQueryResponse = new UserQueryResponse();
                userQueryResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(userQueryResponse);
            }
        };
    }

    /**
     * Same flow as userQueryCallback, but it posts SearchUserQueryResponse. Because that is a
     * different class, the two searches reach different subscribers.
     */
    public static Callback searchUserQueryCallback(final String query) {
        return new Callback<UsersList>() {
            @Override
            public void success(UsersList usersList, Response response) {
                handleSuccess(usersList, response);
            }

            public void handleSuccess(UsersList usersList, Response response) {
                SearchUserQueryResponse responseQueryResponse = new SearchUserQueryResponse();
                responseQueryResponse.setQuery(query);
                responseQueryResponse.setUsersList(usersList);
                OttoBusProvider.getInstance().post(responseQueryResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // As in userQueryCallback, the failure object carries no query.
                SearchUserQueryResponse searchUserQueryResponse = new SearchUserQueryResponse();
                searchUserQueryResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(searchUserQueryResponse);
            }
        };
    }

    /**
     * The subscriber list from the server is posted unchanged. Failure posts an empty
     * SubscribersList with success false.
     */
    public static Callback subscribersCallback() {
        return new Callback<SubscribersList>() {
            @Override
            public void success(SubscribersList userQueryResponse, Response response) {
                handleSuccess(userQueryResponse, response);
            }

            public void handleSuccess(SubscribersList subscribersList, Response response) {
                OttoBusProvider.getInstance().post(subscribersList);
            }

            @Override
            public void failure(RetrofitError error) {
                SubscribersList subscribersList = new SubscribersList();
                subscribersList.setSuccess(false);
                OttoBusProvider.getInstance().post(subscribersList);
            }
        };
    }

    /**
     * Mirrors subscribersCallback for SubscribeesList.
     */
    public static Callback subscribeesCallback() {
        return new Callback<SubscribeesList>() {
            @Override
            public void success(SubscribeesList subscribeeQueryResponse, Response response) {
                handleSuccess(subscribeeQueryResponse, response);
            }

            public void handleSuccess(SubscribeesList subscribeesList, Response response) {
                OttoBusProvider.getInstance().post(subscribeesList);
            }

            @Override
            public void failure(RetrofitError error) {
                SubscribeesList subscribeesList = new SubscribeesList();
                subscribeesList.setSuccess(false);
                OttoBusProvider.getInstance().post(subscribeesList);
            }
        };
    }

    /**
     * The like result is posted unchanged. Failure posts a ClipLikeResponse with success false and
     * no other data.
     */
    public static Callback clipLikeCallback() {
        return new Callback<ClipLikeResponse>() {
            @Override
            public void success(ClipLikeResponse clipLikeResponse, Response response) {
                handleSuccess(clipLikeResponse, response);
            }

            public void handleSuccess(ClipLikeResponse clipLikeResponse, Response response) {
                OttoBusProvider.getInstance().post(clipLikeResponse);
            }

            @Override
            public void failure(RetrofitError error) {
               ClipLikeResponse clipLikeResponse = new ClipLikeResponse();
                clipLikeResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(clipLikeResponse);
            }
        };
    }

    /**
     * requestedUserId is stamped on both outcomes, so a subscriber knows which user's subscribe
     * state to change or roll back.
     */
    public static Callback subscribeToUserCallback(final String requestedUserId) {
        return new Callback<SubscribeToUserResponse>() {
            @Override
            public void success(SubscribeToUserResponse subscribeToUserResponse, Response response) {
                handleSuccess(subscribeToUserResponse, response);
            }

            public void handleSuccess(SubscribeToUserResponse subscribeToUserResponse, Response response) {
                // The id from the request replaces whatever the body held before the response is
                // posted.
                subscribeToUserResponse.setRequestedUserId(requestedUserId);
                OttoBusProvider.getInstance().post(subscribeToUserResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                SubscribeToUserResponse subscribeToUserResponse = new SubscribeToUserResponse();
                subscribeToUserResponse.setRequestedUserId(requestedUserId);
                subscribeToUserResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(subscribeToUserResponse);
            }
        };
    }

    /**
     * Mirrors subscribeToUserCallback for unsubscribing, stamping requestedUserId on both
     * outcomes.
     */
    public static Callback unsubscribeFromUserCallback(final String requestedUserId) {
        return new Callback<UnsubscribeToUserResponse>() {
            @Override
            public void success(UnsubscribeToUserResponse unsubscribeToUserResponse, Response response) {
                handleSuccess(unsubscribeToUserResponse, response);
            }

            public void handleSuccess(UnsubscribeToUserResponse unsubscribeToUserResponse, Response response) {
                unsubscribeToUserResponse.setRequestedUserId(requestedUserId);
                OttoBusProvider.getInstance().post(unsubscribeToUserResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                UnsubscribeToUserResponse unsubscribeToUserResponse = new UnsubscribeToUserResponse();
                unsubscribeToUserResponse.setRequestedUserId(requestedUserId);
                unsubscribeToUserResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(unsubscribeToUserResponse);
            }
        };
    }

    /**
     * The upload result is posted unchanged. Failure posts an UploadPhotoResponse with success
     * false.
     */
    public static Callback uploadPhotoCallback() {
        return new Callback<UploadPhotoResponse>() {
            @Override
            public void success(UploadPhotoResponse uploadPhotoResponse, Response response) {
                handleSuccess(uploadPhotoResponse, response);
            }

            public void handleSuccess(UploadPhotoResponse uploadPhotoResponse, Response response) {
                OttoBusProvider.getInstance().post(uploadPhotoResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                UploadPhotoResponse uploadPhotoResponse = new UploadPhotoResponse();
                uploadPhotoResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(uploadPhotoResponse);
            }
        };
    }

    /**
     * Only the outcome matters here, because both paths post a new FeedbackResponse that differs
     * only in its flag.
     */
    public static Callback feedbackCallback() {
        return new Callback<FeedbackResponse>() {
            @Override
            public void success(FeedbackResponse feedbackResponse, Response response) {
                handleSuccess(feedbackResponse, response);
            }

            public void handleSuccess(FeedbackResponse feedbackResponse, Response response) {
                // The server's FeedbackResponse is dropped, and a fresh object with success true
                // is posted in its place.
                FeedbackResponse fbResponse = new FeedbackResponse();
                fbResponse.setSuccess(true);
                OttoBusProvider.getInstance().post(fbResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                FeedbackResponse fbResponse = new FeedbackResponse();
                fbResponse.setSuccess(false);
                OttoBusProvider.getInstance().post(fbResponse);
            }
        };
    }


    // on failure, posts an ErrorEvent built from the ApiError in the error body
    public static Callback socialUserAuthCallback(final SocialUserAuthResponse socialUserAuthResponse) {
        // The success path posts the server's UserAuthResponse as is. The failure path
        // posts an ErrorEvent, with the ApiError's code when the error body parses as one.
        return new Callback<UserAuthResponse>() {
            @Override
            public void success(UserAuthResponse userAuthResponse, Response response) {
                handleSuccess(userAuthResponse, response);
            }

            public void handleSuccess(UserAuthResponse userAuthResponse, Response response) {
                OttoBusProvider.getInstance().post(userAuthResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // String.valueOf turns a null message into the text "null" rather than passing
                // null to Log.v.
                Log.v("RetrofitFailure", String.valueOf(error.getMessage()));
                ApiError apiError;
                try {
                    // getBodyAs throws a RuntimeException when the body cannot be converted, and a
                    // null ApiError throws on the getter call. Both are caught, and then an
                    // ErrorEvent with an empty code and the error's message is posted instead.
                    apiError = (ApiError) error.getBodyAs(ApiError.class);
                    // The SocialUserAuthResponse given to the factory travels on each ErrorEvent,
                    // so the subscriber has the social sign-in data the failure relates to.
                    OttoBusProvider.getInstance().post(new ErrorEvent(apiError.getErrorCode(), apiError.getErrorMessage(), socialUserAuthResponse));
                } catch (RuntimeException e) {
                    // error.getMessage() may be null here, so subscribers must allow a null
                    // message as well as the empty code.
                    OttoBusProvider.getInstance().post(new ErrorEvent("", error.getMessage(), socialUserAuthResponse));
                }
            }
        };
    }



    /**
     * Success ignores the server body. It posts a new UserModeratorResponse holding the given User
     * with its banned flag set to isBanned, so the posted state reflects the requested value, not
     * anything the server returned.
     */
    public static Callback banUserCallback(final User user, final boolean isBanned) {
        return new Callback<UserModeratorResponse>() {
            @Override
            public void success(UserModeratorResponse userModeratorResponse, Response response) {
                handleSuccess(userModeratorResponse, response);
            }

            public void handleSuccess(UserModeratorResponse userModeratorResponse, Response response) {
                UserModeratorResponse bannedUserInfoResponse = new UserModeratorResponse();
                bannedUserInfoResponse.setUser(user);
                // getUser() is read straight back after setUser, so the banned flag is set on the
                // user just stored.
                bannedUserInfoResponse.getUser().setBanned(isBanned);
                bannedUserInfoResponse.setSuccess(true);
                OttoBusProvider.getInstance().post(bannedUserInfoResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is only logged. No response is posted, so listeners hear nothing
                // when a ban fails.
                Log.v("Retrofit error",String.valueOf(error.getMessage()));
            }


        };
    }

    /**
     * Same flow as banUserCallback, but it sets the shadow-banned flag from isShadowBanned.
     */
    public static Callback shadowBanUserCallback(final User user, final boolean isShadowBanned) {
        return new Callback<UserModeratorResponse>() {
            @Override
            public void success(UserModeratorResponse userModeratorResponse, Response response) {
                handleSuccess(userModeratorResponse, response);
            }

            public void handleSuccess(UserModeratorResponse userModeratorResponse, Response response) {
                UserModeratorResponse bannedUserInfoResponse = new UserModeratorResponse();
                bannedUserInfoResponse.setUser(user);
                // The flag comes from the captured argument, not from the server response.
                bannedUserInfoResponse.getUser().setShadowBanned(isShadowBanned);
                bannedUserInfoResponse.setSuccess(true);
                OttoBusProvider.getInstance().post(bannedUserInfoResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is only logged and nothing is posted.
                Log.v("Retrofit error",String.valueOf(error.getMessage()));
            }


        };
    }

    /**
     * Same flow as banUserCallback, but it sets the disabled flag from isDisabled.
     */
    public static Callback disableUserCallback(final User user, final boolean isDisabled) {
        return new Callback<UserModeratorResponse>() {
            @Override
            public void success(UserModeratorResponse userModeratorResponse, Response response) {
                handleSuccess(userModeratorResponse, response);
            }

            public void handleSuccess(UserModeratorResponse userModeratorResponse, Response response) {
                UserModeratorResponse disabledUserInfo = new UserModeratorResponse();
                disabledUserInfo.setUser(user);
                // As with the ban factories, the posted user shows the requested disabled state,
                // not a value read from the server.
                disabledUserInfo.getUser().setDisabled(isDisabled);
                disabledUserInfo.setSuccess(true);
                OttoBusProvider.getInstance().post(disabledUserInfo);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is only logged and nothing is posted.
                Log.v("Retrofit error", String.valueOf(error.getMessage()));
            }

        };
    }

    /**
     * This callback only updates a preference and posts no result.
     */
    public static Callback userUpdateCallback() {
        return new Callback<UserUpdateResponse>() {
            @Override
            public void success(UserUpdateResponse userUpdateResponse, Response response) {
                handleSuccess(userUpdateResponse, response);
            }

            public void handleSuccess(UserUpdateResponse userUpdateResponse, Response response) {
                // A non-null user in the response marks the device token as sent. Nothing is
                // posted on either path, and failure leaves the preference unchanged, so the
                // token is sent again on the next start.
                if (userUpdateResponse.getUser() != null) {
                    AppPreferences.setDeviceTokenSent(true);

                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        };
    }

    /**
     * Looks up a user and posts a GoToProfileEvent with the first user found. Failure posts the
     * event with a null user, so subscribers must treat a null user as the failure signal.
     */
    public static Callback goToProfileCallback() {
        return new Callback<UserList>() {
            @Override
            public void success(UserList userList, Response response) {
                handleSuccess(userList, response);
            }

            public void handleSuccess(UserList userList, Response response) {
                // Only the first user is used. A null array, an empty array or a null first entry
                // posts nothing, so a successful call can end without any GoToProfileEvent.
                if (userList.getUser() != null && userList.getUser().length > 0 && userList.getUser()[0] != null) {
                    // Later entries in the array are ignored.
                    User user = userList.getUser()[0];
                    OttoBusProvider.getInstance().post(new GoToProfileEvent(user));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A null user here stands for any failure. Network and HTTP errors are not told
                // apart.
                OttoBusProvider.getInstance().post(new GoToProfileEvent(null));
            }
        };
    }

    /**
     * Returns a Twitter SDK callback, not a Retrofit one. Success is silent, and most failures
     * show a long Toast asking the user to relink the account.
     */
    public static com.twitter.sdk.android.core.Callback postToTwitterCallback() {
        return new com.twitter.sdk.android.core.Callback<Tweet>() {

            @Override
            public void success(Result<Tweet> tweetResult) {
            }

            @Override
            public void failure(TwitterException exception) {
                // Duplicate-status failures are not shown to the user.

                if (exception.getMessage() != null) {
                    // The duplicate case is found only by matching this exact substring in the
                    // message. Any other wording falls through to the toast.
                    if (exception.getMessage().contains("message - Status is a duplicate."))
                        return;
                }

                // Uses the application context from StreamApplication, because the callback holds
                // no Activity.
                Toast t = Toast.makeText(StreamApplication.getAppContext(),
                        "Post to Twitter failed. You may need to relink in account settings.",
                        Toast.LENGTH_LONG);
                // Centers the toast on screen with zero x and y offsets.
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }

                ;
    }

    /**
     * Both paths do nothing, so a restream result is never posted.
     */
    public static Callback restreamCallback() {
        return new Callback<RestreamResponse>() {

            @Override
            public void success(RestreamResponse restreamResponse, Response response) {
                handleSuccess(restreamResponse, response);
            }

            public void handleSuccess(RestreamResponse restreamResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        };
    }

}
