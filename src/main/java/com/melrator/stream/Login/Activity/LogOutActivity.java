/*
 * Logs the user out behind a progress dialog. onCreate reads the push registration id when Google
 * Play Services is available, cancels all notifications and, if an access token is stored, calls
 * saveToken with the id and the token. Whether that call answers through LogOutCallback or throws
 * ApiException, stored preferences and the cache are cleared and the app restarts at MainActivity
 * in a fresh task. When no access token is stored, no request is sent and Back is the way out; it
 * clears preferences but not the cache.
 */
package com.melrator.stream.Login.Activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.TokenApi;
import com.melrator.stream.Api.impl.ApiServiceImpl;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.OAuthTokenResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.CacheCleaner;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.ValueConsumer;

public class LogOutActivity extends android.support.v4.app.FragmentActivity {
    private Context context = null;
    private ProgressDialog progressDialog = null;
    private TokenApi userApi = new ApiServiceImpl();
    private com.google.android.gms.gcm.GoogleCloudMessaging gcmInstance;
    /**
     * Stays null when Play Services is unavailable, and is passed to saveToken as it is.
     */
    private String registrationId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_out);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Logging Out");
        progressDialog.show();
        // Kept for goToMainActivity, which builds its Intent from it.
        context = this;

        //GCM
        boolean hasPlayServices = checkPlayServices();
        // checkPlayServices may already have shown an error dialog or called finish(); onCreate
        // continues either way.
        if(hasPlayServices) {
            gcmInstance = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
            registrationId = getRegistrationPrefs(context).getString("registration_id", "");
        }

        //Close Notifications
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, so none remain after logout.
        mNotificationManager.cancelAll();

        OAuthTokenResponse oAuthTokenResponse = AppPreferences.getOAuthToken();
        if (oAuthTokenResponse != null && oAuthTokenResponse.getAccessToken() != null)
        {
            try {

                // LogOutCallback does the cleanup whatever the response contains.
                userApi.saveToken(context, registrationId, oAuthTokenResponse, new LogOutCallback());

            } catch (ApiException exception) {
                DialogHelper.hideProgressDialog(progressDialog);
                AppPreferences.clearAllPreferences(this);
                CacheCleaner.clearCache(this);
                goToMainActivity();
            }
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Dismissed on stop so that the dialog window does not outlive the visible activity.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Receives the logout response, clears the stored user data and cache
     * and returns to the main screen.
     */
    private class LogOutCallback implements ValueConsumer<ApiBase> {

        @Override
        public void accept(ApiBase apiResponse) {

            DialogHelper.hideProgressDialog(progressDialog);

            AppPreferences.clearAllPreferences(LogOutActivity.this);
            CacheCleaner.clearCache(LogOutActivity.this);
            goToMainActivity();
        }
    }

    @Override
    public void onBackPressed() {
        DialogHelper.hideProgressDialog(progressDialog);
        AppPreferences.clearAllPreferences(this);
        goToMainActivity();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // On a recoverable error, the returned dialog lets the user install or enable Play
                // Services; the method still returns false.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    private SharedPreferences getRegistrationPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. The file is named after CaptureActivity's simple name,
        // which is where the registration id is kept.
        return getSharedPreferences(CaptureActivity.class.getSimpleName(),
                0);
    }

    private void goToMainActivity(){
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK combined with CLEAR_TASK removes the existing back stack, so Back from
        // MainActivity cannot return to this or earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
