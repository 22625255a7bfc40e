/*
 * Declares the OAuth and session endpoints: password and social login, adding or removing a social
 * provider, refreshing a token and logging out. All calls but logout fix a grant_type header
 * through @Headers, and credentials and device identifiers travel as further headers rather than
 * in a body. Login and provider changes return Observables, the refresh is synchronous, and the
 * social login and logout are asynchronous with a Callback.
 */
package com.melrator.stream.ApiRetrofit.Service;

import com.melrator.stream.ApiRetrofit.TokenClient;
import com.melrator.stream.Model.OAuthTokenResponse;
import com.melrator.stream.Model.SuccessModel;
import com.melrator.stream.Model.UserAuthResponse;

import rx.Observable;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedInput;

public interface TokenService {

    /**
     * The static grant_type header is sent together with the four dynamic headers on POST
     * /v1/oauth/token, the same path the social and refresh grants use.
     */
    @Headers({
            "grant_type: password"
    })
    @POST("/v1/oauth/token")
    Observable<UserAuthResponse> login(
            @Header("username") String user,
            @Header("password") String pass,
            @Header("DEVICE_TOKEN") String deviceToken,
            @Header("ANDROID_DEVICE_ID") String deviceId
    );

    @Headers({
            "grant_type: social"
    })
    @PUT("/v1/user/socialprovider/add/{userId}")
    Observable<UserAuthResponse> obtainAdditionalSocialToken(
            @Header("Authorization") String accessToken,
            @Header("social_provider_token") String socialProviderToken,
            @Header("social_provider_token_secret") String socialProviderTokenSecret,
            @Path("userId") String userId,
            @Body TypedInput body
    );

    @Headers({
            "grant_type: social"
    })
    @POST("/v1/oauth/token")
    void obtainSocialToken(
            @Header("social_provider") String socialProvider,
            @Header("social_provider_token") String socialProviderToken,
            @Header("social_provider_token_secret") String socialProviderTokenSecret,
            @Header("social_id") String socialId,
            @Header("DEVICE_TOKEN") String deviceToken,
            @Header("ANDROID_DEVICE_ID") String deviceId,
            Callback<UserAuthResponse> callback);

    /**
     * Synchronous, so it blocks the calling thread; declaring the checked TokenException lets
     * Retrofit 1 rethrow it when the adapter's error handler returns it, otherwise failures arrive
     * as RetrofitError.
     */
    @Headers({
            "grant_type: refresh_token"
    })
    @POST("/v1/oauth/token")
    OAuthTokenResponse refreshOauthToken(
            @Header("refresh_token") String refreshToken) throws TokenClient.TokenException;

    @Headers({
            "grant_type: social"
    })
    @PUT("/v1/user/socialprovider/remove/{userId}")
    Observable<UserAuthResponse> removeSocialToken(
            @Header("Authorization") String accessToken,
            @Path("userId") String userId,
            @Body TypedInput body
    );

    /**
     * Ends the session of the given access token and drops the device's push token.
     */
    @POST("/v1/oauth/logout")
    void logout(
            @Header("Authorization") String accessToken,
            @Header("DEVICE_TOKEN") String deviceToken,
            @Header("ANDROID_DEVICE_ID") String deviceId,
            Callback<SuccessModel> callback);

}
