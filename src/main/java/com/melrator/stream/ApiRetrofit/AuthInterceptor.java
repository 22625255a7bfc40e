/*
 * Replaces the User-Agent header on every outgoing request, then watches for a 401 response and
 * tries to refresh the stored OAuth token. On a successful refresh it saves the new token with the
 * current time and replays the request with a fresh Authorization header. When the refresh throws
 * a TokenException it counts the failure, and it may wipe preferences, cache and notifications and
 * restart MainActivity with a BANNED or TOKEN_ERROR extra. The static isRefreshing flag, claimed
 * through startRefresh, lets one caller run the refresh while any other 401 in the meantime is
 * returned unchanged.
 */
package com.melrator.stream.ApiRetrofit;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.OAuthTokenResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.CacheCleaner;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * This interceptor sets the User-Agent header
 * for each API call. It also intercepts API responses and
 * refreshes auth tokens when they have expired.
 */
public class AuthInterceptor implements Interceptor {
    /**
     * Set only through startRefresh and cleared by intercept when its refresh attempt ends.
     */
    public static volatile boolean isRefreshing=false;
    /**
     * Counts refresh failures. Any response that does not start a refresh, and any refresh that
     * returns a token response, resets it to zero.
     */
    public static int failCount=0;

    /**
     * Synchronized check-and-set, so two threads that get a 401 at once cannot both start a
     * refresh. It returns true only to the caller that set the flag.
     */
    private static synchronized boolean startRefresh() {
      if (isRefreshing) return false;
      isRefreshing = true;
      return true;
    }
    @Override
    public Response intercept(Chain chain) throws IOException {
      Request originalRequest = chain.request();
      String version="";
      // If the resource lookup throws, version stays empty and the header is still sent.
      try {
          version= StreamApplication.getAppContext().getResources().getString(R.string.app_version_name);
      }catch (Exception ex){

      }
      String userAgent="Android/"+Build.VERSION.SDK_INT+" Stre.am Version:"+version.toString()+" "+Build.BRAND+"/"+Build.MODEL;
      // Removing the header before adding it leaves the request with one User-Agent instead of
      // two.
      Request.Builder builder = originalRequest.newBuilder()
          .removeHeader("User-Agent")
          .addHeader("User-Agent", userAgent);

      Request newRequest = builder.build();


      Response response = chain.proceed(newRequest);

        // TOKEN EXPIRED, REFRESH
        if (response.code() == 401 && startRefresh()) {
          final OAuthTokenResponse expiredToken = AppPreferences.getOAuthToken();
          // There is nothing to refresh, so release the flag and pass the 401 to the caller.
          if(expiredToken == null){
            isRefreshing = false;
            return response;
          }
          try {
            // A synchronous call through TokenClient, whose client has no interceptor, so a failed
            // refresh cannot re-enter this method.
            final OAuthTokenResponse newOauthToken = TokenClient.getInstance().getTokenService().refreshOauthToken(expiredToken.getRefreshToken());
            // Both tokens are required. Otherwise the original 401 is returned and the counter is
            // reset.
            if (newOauthToken.getAccessToken() != null && newOauthToken.getRefreshToken() != null) {
              AppPreferences.saveOAuthTokenWithTimestamp(newOauthToken,System.currentTimeMillis());
              Request retryRequest = newRequest.newBuilder()
                  .removeHeader("Authorization")
                  .addHeader("Authorization", StreamApiCallbacks.getAuthorizationHeader())
                  .build();
              isRefreshing = false;
              failCount=0;
              // The first response body is closed before the retry so its connection is released.
              response.body().close();
              // The retried response is returned as is, even if it is another 401; no second
              // refresh is attempted.
              return chain.proceed(retryRequest);
            } else {
              isRefreshing = false;
              failCount=0;
            }
          } catch (TokenClient.TokenException e) {
              failCount++;
              Log.v("AuthException",e.getMessage());
              // updateDif stays 0 when no refresh timestamp is stored, leaving failCount as the
              // only trigger. For example, a token saved 15000 ms ago gives updateDif 15000 >
              // 10000, so the next failure logs out.
              long updateDif=0;
              long oauthUpdateTimestamp = AppPreferences.getOAuthRefreshTimestamp();
              if(oauthUpdateTimestamp!=0)
                updateDif=System.currentTimeMillis()-oauthUpdateTimestamp;
              Log.v("e.updateDif", updateDif+"");
              Log.v("e.failct",failCount+"");

              //USER BANNED - CLEAR EVERYTHING DO NOT PASS GO DO NOT COLLECT $200
              if(e.getMessage()!=null&&e.getMessage().equals("USER_BANNED")&&StreamApplication.getAppContext()!=null){
                AppPreferences.clearAllPreferences(StreamApplication.getAppContext());
                CacheCleaner.clearCache(StreamApplication.getAppContext());
                NotificationManager nManager = (NotificationManager) StreamApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancelAll();
                Intent intent = new Intent(StreamApplication.getAppContext(), MainActivity.class);
                // NEW_TASK is needed to start an activity from the application context, and
                // CLEAR_TASK drops the existing back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("BANNED",true);
                StreamApplication.getAppContext().startActivity(intent);
              }else {
                //Log out when the stored token is more than 10 seconds old or more than 10 refreshes have failed
                if ((updateDif > 10000 || failCount > 10) && StreamApplication.getAppContext() != null) {
                  AppPreferences.clearAllPreferences(StreamApplication.getAppContext());
                  CacheCleaner.clearCache(StreamApplication.getAppContext());
                  NotificationManager nManager = (NotificationManager) StreamApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                  nManager.cancelAll();
                  Intent intent = new Intent(StreamApplication.getAppContext(), MainActivity.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  intent.putExtra("TOKEN_ERROR", true);
                  StreamApplication.getAppContext().startActivity(intent);
                }
              }
            // The flag is released after a TokenException on every branch, logout or not.
            isRefreshing = false;
          }

        }else{
          //RESET ERROR COUNT
          failCount=0;
        }

      // This is the original response, including the 401 when the refresh failed or another caller
      // held the flag.
      return response;
    }


}
