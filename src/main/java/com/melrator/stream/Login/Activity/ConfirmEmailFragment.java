/*
 * Final step of a social sign-up: it shows the username and email taken from the social provider,
 * lets the user correct them, and connects the social account. onAttach captures the host
 * activity, onCreate reads the SocialUserAuthResponse from the arguments, and onCreateView fills
 * the inputs from it. On submit, the edited values and any stored push registration id are written
 * into that same response object, which is then sent to connectSocialAccount. SignUpCallback
 * either shows an error dialog or saves the returned token and user and replaces this screen with
 * SocialSuggestionsFragment. The progress dialog is shown before the request and hidden on every
 * outcome.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.TokenApi;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.ApiServiceImpl;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.SocialUser;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.ValueConsumer;
import com.melrator.stream.Login.validation.EmailValidator;
import com.melrator.stream.Login.validation.UsernameValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user edit the username and email from a social sign-in and connects the social account.
 * It then stores the returned token and user and shows SocialSuggestionsFragment.
 */
public class ConfirmEmailFragment extends Fragment {

    private android.support.v7.app.AppCompatActivity activity;
    private Button submitButton;
    private EditText usernameInput;
    private EditText emailInput;
    private TokenApi userApi = new ApiServiceImpl();
    private UserApi accountApi = new UserApiImpl();
    private ProgressDialog progressDialog = null;
    /**
     * Set by updateSocialUser on each submit; it points into socialUserAuthResponse, so edits to
     * it travel with the request.
     */
    private SocialUser socialUser;
    /**
     * This default instance is replaced in onCreate whenever arguments are present; a missing
     * "socialUserInfo" key there yields null.
     */
    private SocialUserAuthResponse socialUserAuthResponse = new SocialUserAuthResponse();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            socialUserAuthResponse = (SocialUserAuthResponse) args.getSerializable("socialUserInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_confirm_email, container, false);
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);

        if (toolbar != null) {
            // activity is set in onAttach, which runs before onCreateView, so it is available
            // here.
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Confirm User Information");
        }

        Context context = inflater.getContext();
        progressDialog = DialogHelper.createProgressDialog(context, "Creating account...");
        // Taps outside the dialog do not dismiss it while the request runs.
        progressDialog.setCanceledOnTouchOutside(false);


        usernameInput = (EditText)rootView.findViewById(R.id.confirmUserNameInput);
        emailInput = (EditText)rootView.findViewById(R.id.confirmEmailInput);
        emailInput.setText(socialUserAuthResponse.getSocialUser().getEmail());
        usernameInput.setText(socialUserAuthResponse.getSocialUser().getUsername());

        // The username is checked as it is typed; the email is only checked on submit.
        usernameInput.addTextChangedListener(new UsernameValidator(usernameInput, context));
        submitButton = (Button)rootView.findViewById(R.id.confirmEmailSubmitButton);
        submitButton.setOnClickListener(new ConfirmEmailSubmitListener());

        return rootView;
    }

    private class ConfirmEmailSubmitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The keyboard is hidden after the request starts, whatever its outcome.
            submitRegistration();
            hideKeyboard(v);
        }
    }

    private void submitRegistration() {

        // Copies the input text into the social user first, so the validation and request below
        // use the edited values.
        updateSocialUser();
        boolean isValidated = true;

        EmailValidator emailValidator = new EmailValidator(emailInput);
        isValidated = emailValidator.validate();

        if (isValidated) {

            String registrationId = getRegistrationId();
            // An empty id means none is stored, and the social user's device token list is left as
            // it was.
            if (!registrationId.isEmpty()) {
                List<String> deviceTokens = new ArrayList<>();
                deviceTokens.add(registrationId);
                socialUser.setAndroidDeviceTokens(deviceTokens);
            }

            try
            {
                // Shown before the call so that the callback or the catch block below can hide it.
                progressDialog.show();
                accountApi.connectSocialAccount(socialUserAuthResponse, activity, new SignUpCallback());
            } catch (ApiException exception) {

                // Catches failures thrown while starting the request; errors returned by the
                // server reach SignUpCallback instead.
                DialogHelper.hideProgressDialog(progressDialog);
                android.support.v7.app.AlertDialog.Builder errorDialog = DialogHelper.createAlertDialog(
                        activity,
                        "Error",
                        "An error occurring contacting stream-api.",
                        new DismissClickListener());
                errorDialog.show();
            }
        }
    }

    private class SignUpCallback implements ValueConsumer<ApiBase> {

        @Override
        public void accept(ApiBase apiResponse) {
            UserAuthResponse tokenResponse;

            try {
                // castOrThrow either returns the response as a UserAuthResponse or throws
                // ApiException, which carries any server error.
                tokenResponse = (UserAuthResponse) AuthResponseFactory.castOrThrow(apiResponse, UserAuthResponse.class);
            } catch (ApiException e) {

                //something went wrong with the request
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                DialogHelper.hideProgressDialog(progressDialog);
                String errorMsg = "An error occurred.";

                // Message precedence: the generic text is replaced by the server's message when
                // one is present, and that is replaced again by the banned-user string when the
                // code is "USER_BANNED". A banned response without a message therefore keeps the
                // generic text.
                if (e.getApiError() != null && e.getApiError().getErrorMessage() != null){
                    errorMsg = e.getApiError().getErrorMessage();
                    if (e.getApiError().getErrorCode() != null && e.getApiError().getErrorCode().equals("USER_BANNED")) {
                        errorMsg = getResources().getString(R.string.user_banned_message);
                    }
                }

                android.support.v7.app.AlertDialog.Builder successDialog = DialogHelper.createAlertDialog(
                        activity,
                        "Sign up failed",
                        errorMsg,
                        new DismissClickListener());
                successDialog.show();
                return;
            }

            AppPreferences.saveOAuthToken(tokenResponse.getOauth());
            AppPreferences.saveUser(tokenResponse.getUser());
            // Marks the device token as sent, since it went out with the connection request above.
            AppPreferences.setDeviceSent(true);

            DialogHelper.hideProgressDialog(progressDialog);

            SocialSuggestionsFragment socialSuggestionsFragment = new SocialSuggestionsFragment();

            Bundle args = new Bundle();
            // Passes the social provider name to the next screen under the key "provider".
            args.putString("provider", socialUserAuthResponse.getSocialTokenResponse().getProviderName());
            socialSuggestionsFragment.setArguments(args);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Replaces this fragment in R.id.container; adding the transaction to the back stack
            // lets Back return here.
            transaction.replace(R.id.container, socialSuggestionsFragment, "SocialSuggestionsFragment");
            transaction.addToBackStack("SocialSuggestionsFragment");
            transaction.commit();
        }
    }

    private void updateSocialUser() {
        // Does nothing when the response or its social user is null.
        if (socialUserAuthResponse != null) {
            socialUser = socialUserAuthResponse.getSocialUser();
            if (socialUser != null) {
                socialUser.setUsername(usernameInput.getText().toString());
                socialUser.setEmail(emailInput.getText().toString());
            }
        }
    }


    private void hideKeyboard(View v) {
        //close keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private String getRegistrationId() {
        String registrationId = getRegistrationPrefs(activity).getString("registration_id", "");
        return registrationId;
    }

    /**
     * Reads the private preferences file named after CaptureActivity's simple name from the
     * attached activity. LogOutActivity reads the registration id from the same file.
     */
    private SharedPreferences getRegistrationPrefs(Context context) {
        return activity.getSharedPreferences(CaptureActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The toolbar's Up button behaves like Back.
            case android.R.id.home:
                activity.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AppCompatActivity; any other activity fails this cast.
        this.activity = (android.support.v7.app.AppCompatActivity) activity;
    }
}
