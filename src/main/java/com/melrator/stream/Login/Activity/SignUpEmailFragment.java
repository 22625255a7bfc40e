/*
 * Registers an email-based account from a username, email and password, then moves on to suggested
 * users. The form is either filled in by the user or prefilled from arguments given to
 * newInstanceWithCredentials, and in that case onCreateView submits it at once. attemptSignUp
 * builds a User with collectUser and adds the stored device registration id when there is one. It
 * then runs the password and email validators, shows a progress dialog and calls fetchUser.
 * SignUpCallback gets the reply; on success it stores the OAuth token and user in AppPreferences
 * and replaces this screen with SuggestedUsersFragment, and on error it shows an alert. onAttach
 * must run before onCreateView, because every later step uses hostActivity.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Login.LoginHelper;
import com.melrator.stream.Login.validation.EmailValidator;
import com.melrator.stream.Login.validation.PasswordValidator;
import com.melrator.stream.Login.validation.UsernameValidator;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.ValueConsumer;

import java.util.ArrayList;
import java.util.List;

public class SignUpEmailFragment extends LoginHelper {

    private EditText usernameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private Button submitButton;
    /**
     * Created in onCreateView and shown just before the request; hidden again by both branches of
     * SignUpCallback and by the ApiException catch in attemptSignUp.
     */
    private ProgressDialog progressDialog = null;
    private AppCompatActivity hostActivity;
    /**
     * These three hold only the argument values copied in onCreateView, with "" for any missing
     * key; the request itself reads the EditTexts.
     */
    String email;
    String username;
    String password;
    private EditText retypePasswordInput;
    /**
     * Kept on the fragment instance rather than the view, so a recreated view (for example when
     * coming back from the back stack) does not submit the prefilled credentials a second time.
     */
    private boolean signUpStarted = false;

    public static SignUpEmailFragment newInstance(){
        return new SignUpEmailFragment();
    }

    /**
     * The bundle keys must match the ones onCreateView reads, and any non-null arguments make that
     * method start sign-up automatically.
     */
    public static SignUpEmailFragment newInstanceWithCredentials(String username,String password, String email){
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("password", password);
        args.putString("email", email);

        SignUpEmailFragment fragment = new SignUpEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_sign_up_email, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Depends on hostActivity, which onAttach has already set.
            hostActivity.setSupportActionBar(toolbar);
            hostActivity.getSupportActionBar().setTitle("Sign Up");
        }

        Context context = inflater.getContext();

        progressDialog = DialogHelper.createProgressDialog(context, "Signing up for Stre.am...");
        // Stops an outside tap from dismissing the dialog while the request runs.
        progressDialog.setCanceledOnTouchOutside(false);

        usernameInput = (EditText)rootView.findViewById(R.id.signUpUserNameInput);
        // Only the username is checked as the user types; password and email are checked when the
        // form is submitted.
        usernameInput.addTextChangedListener(new UsernameValidator(usernameInput, context));

        emailInput = (EditText)rootView.findViewById(R.id.signUpEmailInput);
        passwordInput = (EditText)rootView.findViewById(R.id.signUpPasswordInput);
        retypePasswordInput = (EditText)rootView.findViewById(R.id.signUpRetypePasswordInput);
        submitButton = (Button)rootView.findViewById(R.id.signUpSubmitButton);

        submitButton.setOnClickListener(new SubmitClickListener());

        Bundle args = getArguments();
        if (args != null) {
            username = args.getString("username", "");
            password = args.getString("password", "");
            email = args.getString("email", "");

            usernameInput.setText(username);
            passwordInput.setText(password);
            // The retype field gets the same password so that the match check in PasswordValidator
            // passes on the automatic submit.
            retypePasswordInput.setText(password);
            emailInput.setText(email);

            if(!signUpStarted) {
                signUpStarted = true;
                attemptSignUp();
            }

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        trackScreen("Sign UP Email Fragment", hostActivity);
    }

    /**
     * Each call is a full attempt and nothing prevents a second call. A null from collectUser ends
     * it silently, since collectUser has already shown a toast. The validators are combined with
     * &&, so when the password check fails the email check never runs.
     */
    private void attemptSignUp()
    {
        User user = collectUser();
        if (user == null) {
            return;
        }
        String registrationId = getRegistrationId();

        // The preference defaults to "", so an empty id means none was stored, and in that case
        // the user is sent with no device token list.
        if( !registrationId.isEmpty()) {
            List<String> deviceTokens = new ArrayList<>();
            deviceTokens.add(registrationId);
            user.setAndroidDeviceTokens(deviceTokens);
        }

        PasswordValidator passwordValidator = new PasswordValidator(passwordInput, retypePasswordInput);
        EmailValidator emailValidator = new EmailValidator(emailInput);

        boolean passwordAndEmailValidated = passwordValidator.validate() && emailValidator.validate();

        if( passwordAndEmailValidated ) {
            try {

                progressDialog.show();

                UserApi userService = new UserApiImpl();
                // The reply comes back asynchronously through SignUpCallback. An ApiException
                // thrown here means the call itself could not be made, so the dialog is hidden and
                // a generic error is shown.
                userService.fetchUser(user, hostActivity, new SignUpCallback());

            } catch (ApiException e) {

                DialogHelper.hideProgressDialog(progressDialog);
                android.support.v7.app.AlertDialog.Builder error = DialogHelper.createAlertDialog(hostActivity, "Error", "An error occurring contacting stream-api.", new DismissClickListener());
                error.show();
            }
        }
    }

    /**
     * Only the space character is rejected, and values are not trimmed: "jo smith" gives a toast
     * and null, while "josmith " also fails, because of its trailing space.
     */
    private User collectUser() {
        final User user = new User();

        if(usernameInput.getText().toString().contains(" ")){
            Toast.makeText(hostActivity, R.string.username_chars, Toast.LENGTH_SHORT).show();
            return null;
        }else {
            user.setUsername(usernameInput.getText().toString());
            user.setPassword(passwordInput.getText().toString());
            user.setEmail(emailInput.getText().toString());
        }
        return user;
    }

    /**
     * The id is found only if it was written under the same "registration_id" key in the
     * preferences file named after CaptureActivity's simple name.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getAppPreferences(hostActivity);
        String registrationId = prefs.getString("registration_id", "");
        return registrationId;
    }

    private SharedPreferences getAppPreferences(Context context) {
        return hostActivity.getSharedPreferences(CaptureActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int id = item.getItemId();

        switch (id){
            // The toolbar's up arrow is handled as a back press by the host activity.
            case android.R.id.home:
                hostActivity.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Handles the fetchUser reply, which is either a UserAuthResponse or an error that castOrThrow
     * turns into an ApiException.
     */
    private class SignUpCallback implements ValueConsumer<ApiBase> {

        @Override
        public void accept(ApiBase result) {
            UserAuthResponse userResponse;

            try {
                userResponse = (UserAuthResponse)AuthResponseFactory.castOrThrow(result, UserAuthResponse.class);
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());

                String errorMessage = e.getMessage();

                // Each level is null-checked, so an error without an API error object or code
                // keeps the exception message; only the "USER_BANNED" code is replaced with the
                // localized banned message.
                if(e.getApiError() != null && e.getApiError().getErrorCode() != null && e.getApiError().getErrorCode().equals("USER_BANNED"))
                    errorMessage = getResources().getString(R.string.user_banned_message);

                DialogHelper.hideProgressDialog(progressDialog);
                android.support.v7.app.AlertDialog.Builder successDialog = DialogHelper.createAlertDialog(hostActivity, "Error", errorMessage, new DismissClickListener());
                successDialog.show();

                return;
            }

            trackEvent("Login/Sign Up Activity", "Sign Up Email Success", hostActivity);

            //Always save the OAuth token first.
            AppPreferences.saveOAuthToken(userResponse.getOauth());
            AppPreferences.saveUser(userResponse.getUser());

            // Marks the device as sent once the account is stored.
            AppPreferences.setDeviceSent(true);

            DialogHelper.hideProgressDialog(progressDialog);

            // SocialSuggestionsFragment uses the same "PopularSuggestionsFragment" string when it
            // opens this screen.
            SuggestedUsersFragment popularSuggestionsFragment = new SuggestedUsersFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // replace plus addToBackStack means a back press from the suggestions screen brings
            // this form back.
            transaction.replace(R.id.container, popularSuggestionsFragment, "PopularSuggestionsFragment");
            transaction.addToBackStack("PopularSuggestionsFragment");
            transaction.commit();
        }
    }

    /**
     * Each tap runs a new attemptSignUp, with the same validation as the automatic submit.
     */
    private class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            attemptSignUp();
        }
    }

    /**
     * This runs before onCreateView, which relies on hostActivity. A host that is not an AppCompatActivity throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (AppCompatActivity)activity;
    }
}
