package com.melrator.stream.Api.impl;

import android.content.Context;

import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.TokenApi;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.Model.DeviceToken;
import com.melrator.stream.Model.OAuthTokenResponse;
import com.melrator.stream.Model.SocialTokenResponse;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.SuccessModel;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.Utils.ApiErrorParser;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DeviceIdUtils;
import com.melrator.stream.callback2.ValueConsumer;

import callback.BaseCallback;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Session calls against the backend: email and social sign-in, and log out. Each answers once
 * through its ValueConsumer on the main thread, with the model or an ApiError (null when the
 * server could not be reached).
 */
public class ApiServiceImpl implements TokenApi {

    /**
     * Logs the token's session out; deviceToken is the push registration id to drop with it.
     */
    @Override
    public void saveToken(Context context, String deviceToken, OAuthTokenResponse token,
                          ValueConsumer completioner) throws ApiException {
        ServiceClient.getInstance().getUnauthenticatedTokenService().logout(
                "Bearer " + token.getAccessToken(),
                new DeviceToken(deviceToken).toJson(),
                DeviceIdUtils.deviceUuidString(context),
                new ConsumerCallback<SuccessModel>(completioner));
    }

    @Override
    public OAuthTokenResponse loadStoredToken(Context context) throws ApiException {
        return AppPreferences.getOAuthToken();
    }

    /**
     * Signs in with the user's username and password; registrationId is the push registration
     * id sent along.
     */
    @Override
    public void registerUser(User user, String registrationId, Context context,
                             final ValueConsumer completioner) throws ApiException {
        ServiceClient.getInstance().getUnauthenticatedTokenService()
                .login(user.getUsername(), user.getPassword(),
                        new DeviceToken(registrationId).toJson(),
                        DeviceIdUtils.deviceUuidString(context))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseCallback<UserAuthResponse>() {
                    @Override
                    public void onSuccess(UserAuthResponse result) {
                        completioner.accept(result);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        completioner.accept(ApiErrorParser.parseError(throwable));
                    }
                });
    }

    /**
     * Signs in with a sign-in provider's token; registrationId is the push registration id sent
     * along.
     */
    @Override
    public void linkSocialAccount(SocialUserAuthResponse socialUserAuthResponse, String registrationId,
                                  Context context, ValueConsumer completioner) throws ApiException {
        SocialTokenResponse token = socialUserAuthResponse.getSocialTokenResponse();
        ServiceClient.getInstance().getUnauthenticatedTokenService().obtainSocialToken(
                token.getProviderName(),
                token.getToken(),
                token.getTokenSecret(),
                socialUserAuthResponse.getSocialUser().getSocial_id(),
                new DeviceToken(registrationId).toJson(),
                DeviceIdUtils.deviceUuidString(context),
                new ConsumerCallback<UserAuthResponse>(completioner));
    }

    @Override
    public Boolean isLoggedIn() {
        return AppPreferences.isUserLoggedIn();
    }
}
