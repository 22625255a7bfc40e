/*
 * Signs a user in with a username and password as one step of the login flow. The host must
 * implement RefreshCallback; onAttach keeps it and the activity, and onCreateView then uses that
 * activity for the toolbar and keyboard service, so attachment must come first. A tap on the
 * submit button runs attemptLogin, which reads the fields, takes the GCM registration ID that
 * GcmRegistrationActivity stored, and sends both through the token API. LoginResponseCallback then
 * either shows a failure dialog, or saves the token, user and role and hands control back to the
 * host. onResume closes the host once a session already exists.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.TokenApi;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.ApiServiceImpl;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Login.LoginHelper;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.RefreshCallback;
import com.melrator.stream.callback2.ValueConsumer;

public class SignInEmailFragment extends LoginHelper {
    Button signInButton;
    EditText usernameInput;
    EditText passwordInput;
    private android.support.v7.app.AppCompatActivity activity;
    private ProgressDialog progressDialog = null;
    private UserApi signInApi = new UserApiImpl();
    /**
     * Sends the sign-in request in attemptLogin and answers whether a session exists in onResume.
     */
    private TokenApi authApi = new ApiServiceImpl();
    private InputMethodManager inputMethodManager;
    private RefreshCallback homeListener;


    public static SignInEmailFragment newInstance() {
        SignInEmailFragment fragment = new SignInEmailFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_sign_in_email, container, false);
        // Needed so onOptionsItemSelected receives the toolbar's home (Up) item.
        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // activity is set in onAttach, which runs before this method, so it is already
            // available here.
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Sign In");
        }

        progressDialog = DialogHelper.createProgressDialog(inflater.getContext(), "Logging in...");
        // An outside touch does not dismiss the dialog, so it stays until the response callback or
        // the error path below hides it.
        progressDialog.setCanceledOnTouchOutside(false);
        inputMethodManager = ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE));

        signInButton  = (Button) rootView.findViewById(R.id.signInSubmitButton);
        usernameInput = (EditText) rootView.findViewById(R.id.signInUserNameInput);
        passwordInput = (EditText) rootView.findViewById(R.id.signInPasswordInput);
        signInButton.setOnClickListener(new SubmitClickListener());

        return rootView;
    }

    private class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            attemptLogin();
        }
    }


    /*
    * Collects the credentials from the view and sends them
    * with the registration id to the sign in api.
    * */
    private void attemptLogin()
    {
        // A User is always returned. When the username contains a space, its username and password
        // are left unset, and no request is sent.
        User user = collectCredentials();
        if (usernameInput.getText().toString().contains(" ")) {
            return;
        }
        // Read only after the username check passed; an empty string is sent when no ID was
        // stored.
        String registration_id = getStoredRegistrationId();

        try {
            // Shown before the call, so each exit has to hide it: the catch below when the request
            // cannot be sent, or LoginResponseCallback on either outcome.
            progressDialog.show();
            authApi.registerUser(user,registration_id, activity, new LoginResponseCallback());

        }
        catch (ApiException b_)
        {
            DialogHelper.hideProgressDialog(progressDialog);
            AlertDialog.Builder networkError = DialogHelper.createAlertDialog(activity,"Error","An error occurring contacting stream-api.", new DismissClickListener());
            networkError.show();
        }

    }

    /* Reads the username and password; a username containing spaces is rejected with a toast */
    private User collectCredentials(){

        User  user = new User();

        if(usernameInput.getText().toString().contains(" ")) {
            Toast.makeText(activity, R.string.username_chars, Toast.LENGTH_SHORT).show();
        } else {
            user.setUsername(usernameInput.getText().toString());
            user.setPassword(passwordInput.getText().toString());
        }

        return user;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the device is not registered.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getStoredRegistrationId() {
        String registrationId;
        final SharedPreferences prefs = getPreferences(activity);

        // Unlike GcmRegistrationActivity.getRegistrationId, no app-version check is made here, so
        // an ID stored under an older version code is still returned.
        registrationId = prefs.getString(GcmRegistrationActivity.PROPERTY_REG_ID, "");

        return registrationId;

    }
    /**
     * Ignores its argument and opens the same private preferences file as
     * GcmRegistrationActivity.getGcmPreferences, named after CaptureActivity, which is where
     * storeRegistrationId writes the ID.
     */
    private SharedPreferences getPreferences(Context context) {

        return activity.getSharedPreferences(CaptureActivity.class.getSimpleName(), GcmRegistrationActivity.MODE_PRIVATE);
    }

    /**
     * Receives the result passed back by registerUser and branches on whether it is a
     * UserAuthResponse.
     */
    private class LoginResponseCallback implements ValueConsumer<ApiBase>{

        @Override
        public void accept(ApiBase result) {
            UserAuthResponse loginResponse;
            try {
                // castOrThrow throws ApiException when the result is not of the expected type;
                // that exception carries any API error that the message choice below reads.
                loginResponse = (UserAuthResponse)AuthResponseFactory.castOrThrow(result, UserAuthResponse.class);
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                DialogHelper.hideProgressDialog(progressDialog);
                // The message is refined in order, later checks overriding earlier ones: a null
                // result gives the server message, and an error code of USER_BANNED gives the
                // banned text over either. For example, a non-null result whose error has no code
                // keeps Invalid credentials.
                String message = "Invalid credentials.";
                if (result == null)
                    message = "Unable to communicate with server.";
                if(e.getApiError() != null) {
                    if (e.getApiError().getErrorCode() != null && e.getApiError().getErrorCode().equals("USER_BANNED")) {
                        message = getResources().getString(R.string.user_banned_message);
                    }
                }
                AlertDialog.Builder successDialog = DialogHelper.createAlertDialog(activity, "Sign in failed", message, new DismissClickListener());
                successDialog.show();
                return;
            }
            // Toggles the soft keyboard with both show flags before control goes back to the host.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
            AppPreferences.saveOAuthToken(loginResponse.getOauth());
            AppPreferences.saveUser(loginResponse.getUser());
            // Recorded here because this same request already carried the registration ID along
            // with the credentials.
            AppPreferences.setDeviceSent(true);
            // Super is checked first, so a user flagged as both super and moderator gets role 1; a
            // user with neither flag, or with null flags, leaves the stored role unchanged.
            if(loginResponse.getUser() != null && loginResponse.getUser().getIsSuper() != null && loginResponse.getUser().getIsSuper()){
                AppPreferences.setUserRole(1);
            }
            else if(loginResponse.getUser() != null && loginResponse.getUser().isModerator() != null && loginResponse.getUser().isModerator()){
                AppPreferences.setUserRole(2);
            }
            DialogHelper.hideProgressDialog(progressDialog);
            // Hands control back to the host through the RefreshCallback captured in onAttach.
            homeListener.onRetry();

        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // A user who already holds a session has the host activity closed instead of seeing the
        // form again.
        if(authApi.isLoggedIn()) {
            activity.finish();
        }
        // Reports this screen by name through the inherited trackScreen on each resume.
        trackScreen("Sign In Email Fragment", activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retValue = true;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, which pops this fragment when SignInFragment's email
                // button added it to the back stack.
                activity.onBackPressed();
                break;
            default:
                retValue = super.onOptionsItemSelected(menuItem);
                break;
        }
        return retValue;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires an AppCompatActivity host; the toolbar setup in onCreateView relies on
        // it.
        this.activity = (android.support.v7.app.AppCompatActivity) activity;

        try {
            // The failure is rethrown with a message, so attaching to a host without
            // RefreshCallback fails at once rather than when a login completes.
            homeListener = (RefreshCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HomeListener");
        }
    }

}
