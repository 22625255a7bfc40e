package com.melrator.stream.Api.impl;

import android.content.Context;

import com.melrator.stream.Api.ApiError;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.ApiRetrofit.Service.UserService;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Model.NewPassword;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.TypedJsonString;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.UploadPhotoResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.Model.UserUpdateResponse;
import com.melrator.stream.Model.UsersList;
import com.melrator.stream.Utils.DeviceIdUtils;
import com.melrator.stream.Utils.JsonUtils;
import com.melrator.stream.callback2.ValueConsumer;

import java.io.File;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Account and user calls against the backend, one endpoint each. Each answers once through its
 * ValueConsumer on the main thread, with the model or an ApiError (null when the server could
 * not be reached).
 */
public class UserApiImpl implements UserApi {

    private UserService service() {
        return ServiceClient.getInstance().getUserService();
    }

    /**
     * Signs the user up with its username, email and password.
     */
    @Override
    public void fetchUser(User user, Context context, ValueConsumer completioner) throws ApiException {
        service().createUser(user.getModifiableUser(context), new ConsumerCallback<UserAuthResponse>(completioner));
    }

    @Override
    public void changePassword(NewPassword newPassword, User user, Context context,
                               ValueConsumer completioner) throws ApiException {
        service().changePassword(StreamApiCallbacks.getAuthorizationHeader(), user.getId(),
                new TypedJsonString(JsonUtils.toPasswordJson(newPassword)),
                new ConsumerCallback<UserUpdateResponse>(completioner));
    }

    /**
     * Sends the fields set in changes for currentUser.
     */
    @Override
    public void editUser(User changes, User currentUser, Context context,
                         ValueConsumer completioner) throws ApiException {
        service().updateUser(StreamApiCallbacks.getAuthorizationHeader(), currentUser.getId(),
                changes.getModifiableUser(context), new ConsumerCallback<UserUpdateResponse>(completioner));
    }

    @Override
    public void uploadAvatar(User user, File file, Context context,
                             ValueConsumer completioner) throws ApiException {
        service().uploadProfilePic("image/png", StreamApiCallbacks.getAuthorizationHeader(), user.getId(),
                new TypedFile("image/png", file), new ConsumerCallback<UploadPhotoResponse>(completioner));
    }

    /**
     * Signs up from a sign-in provider's profile and token.
     */
    @Override
    public void connectSocialAccount(SocialUserAuthResponse socialUserAuthResponse, Context context,
                                     ValueConsumer completioner) throws ApiException {
        service().createSocialUser(DeviceIdUtils.deviceUuidString(context), socialUserAuthResponse,
                new ConsumerCallback<UserAuthResponse>(completioner));
    }

    /**
     * Finds the accounts of the user's friends on a sign-in provider; socialQuery is a Social
     * query as JSON.
     */
    @Override
    public void setUserProperty(User user, String socialQuery, Context context,
                                ValueConsumer completioner) throws ApiException {
        service().getSocialFriends(StreamApiCallbacks.getAuthorizationHeader(), user.getId(),
                new TypedJsonString(socialQuery), new ConsumerCallback<UsersList>(completioner));
    }

    /**
     * The same friends lookup as setUserProperty.
     */
    @Override
    public void removeUserProperty(User user, String socialQuery, Context context,
                                   ValueConsumer completioner) throws ApiException {
        setUserProperty(user, socialQuery, context, completioner);
    }

    /**
     * A page of popular users: limit users from offset.
     */
    @Override
    public void fetchPage(Integer limit, Integer offset, Context context,
                          ValueConsumer completioner) throws ApiException {
        service().getPopularUsers(StreamApiCallbacks.getAuthorizationHeader(),
                offset != null ? offset : 0, limit != null ? limit : 0,
                new ConsumerCallback<UsersList>(completioner));
    }

    /**
     * Asks for a password reset mail; answers an ApiError, whose code is NOT_FOUND for an unknown
     * email.
     */
    @Override
    public void findUserByName(String email, Context context, ValueConsumer completioner) throws ApiException {
        service().resetPassword(email, new ConsumerCallback<ApiError>(completioner));
    }

    /**
     * Subscribes the session user to all the given users.
     */
    @Override
    public void saveUsers(ArrayList<User> users, Context context, ValueConsumer completioner) throws ApiException {
        String[] userIds = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            userIds[i] = users.get(i).getId();
        }
        service().subscribeToUsers(StreamApiCallbacks.getAuthorizationHeader(), userIds,
                new ConsumerCallback<SubscribeToUserResponse>(completioner));
    }

    /**
     * Checks whether a username is free: answers the HTTP status, 404 when free, 200 when taken,
     * 0 when the server could not be reached.
     */
    @Override
    public void removeUser(String username, Context context, final ValueConsumer completioner) throws ApiException {
        service().checkUsername(username, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                completioner.accept(response.getStatus());
            }

            @Override
            public void failure(RetrofitError error) {
                completioner.accept(error.getResponse() != null ? error.getResponse().getStatus() : 0);
            }
        });
    }

    /**
     * Saves the profile fields set in changes for currentUser.
     */
    @Override
    public void mergeUsers(User changes, User currentUser, Context context,
                           ValueConsumer completioner) throws ApiException {
        editUser(changes, currentUser, context, completioner);
    }

    public void subscribeToUser(String userId, Context context, ValueConsumer completioner) throws ApiException {
        service().subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), userId,
                new ConsumerCallback<SubscribeToUserResponse>(completioner));
    }

    public void unsubscribeFromUser(String userId, Context context, ValueConsumer completioner) throws ApiException {
        service().unsubscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), userId,
                new ConsumerCallback<UnsubscribeToUserResponse>(completioner));
    }
}
