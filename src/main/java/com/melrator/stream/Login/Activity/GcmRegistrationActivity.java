package com.melrator.stream.Login.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Common.LogLevel;

import java.io.IOException;

/* Base activity with helpers that register the device on GCM services and store the registration ID.*/
public class GcmRegistrationActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * SignInEmailFragment reads the registration ID under this same key, so renaming it breaks
     * that lookup.
     */
    protected static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    protected static final String GOOGLE_PROJECT_ID = "YOUR_GCM_SENDER_ID";

    protected GoogleCloudMessaging gcm;
    protected String registrationId;
    protected Context context;

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display the Play Services error dialog when the error is
     * recoverable, otherwise finish the activity.
     */
    protected boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            // Both failure branches return false, so callers skip registration even while the
            // resolution dialog is still open.
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    protected String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.d(LogLevel.DEBUG.toString(), "Registration not found.");
            registrationId = "";
            return registrationId;
        }
        // Check if app was updated; if so, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, which a real versionCode can never
        // equal, so an ID saved without a version counts as absent.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d(LogLevel.DEBUG.toString(), "App version changed.");
            registrationId = "";
            return registrationId;
        }
        return registrationId;
    }

    /**
     * Registers the application with Google Cloud Messaging services.
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    protected void registerInBackground() {
        // Any failure only ends up in the result message. Nothing is retried, and no error reaches
        // the caller.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        // Uses the context field, which must be assigned before this task runs.
                        // The same field is used to store the ID below.
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // register blocks on the network, which is why it runs in doInBackground. On
                    // IOException the registrationId field keeps its previous value and nothing is
                    // stored.
                    registrationId = gcm.register(GOOGLE_PROJECT_ID);
                    msg = "Device registered, registration ID=" + registrationId;
                    // Persist the regID.
                    storeRegistrationId(context, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // onPostExecute runs on the main thread, after doInBackground has finished.
                onRegistered(msg);
            }

            protected void onRegistered(String msg) {
                // The result message is not used.
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    protected void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.d(LogLevel.DEBUG.toString(), "Saving registration id on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // The ID and the version go in one commit, so they are always saved as a pair. commit
        // writes synchronously, here on the task's worker thread.
        editor.commit();
    }

    /**
     * Gets the generated Preferences instance for the app.
     */
    protected SharedPreferences getGcmPreferences(Context context) {
        // The context parameter is ignored. The file is named by CaptureActivity's simple name,
        // and SignInEmailFragment opens the same file, so the two names must stay in step.
        return getSharedPreferences(CaptureActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Gets the current versionCode of the application.
     *
     * @return the versionCode
     */
    protected static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapped in an unchecked exception, so callers need no handler for a lookup of the
            // app's own package.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
