/*
 * Lets a signed-in user change their password by entering the current password, a new one and a
 * confirmation, and sends them through UserApiImpl.changePassword. onAttach stores the host
 * activity, and onCreateView then sets up the toolbar with an up arrow, the progress dialog, the
 * stored user and ChangePasswordSubmitListener. The listener validates only the new and
 * confirmation fields, shows the progress dialog and passes ChangePasswordCallback to the API. The
 * callback hides the dialog and then either shows an error alert, with a special message for one
 * server reply, or saves the returned user and pops the back stack. The up arrow and the
 * options-menu overrides route home to the activity's back handling.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrator.stream.Api.ApiError;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Login.validation.PasswordValidator;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.NewPassword;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserUpdateResponse;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.ValueConsumer;

public class ChangePasswordFragment extends TrackingFragment {

    /**
     * Assigned in onAttach with a cast, so any host other than an AppCompatActivity throws
     * ClassCastException before the view is built.
     */
    private AppCompatActivity activity;
    private ProgressDialog progressDialog;

    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button submitButton;
    /**
     * Loaded once per view creation and sent with each change request.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_change_password, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Change Password");
            // Shows the up arrow; selecting it arrives as android.R.id.home in
            // onOptionsItemSelected.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment at all.
        setHasOptionsMenu(true);

        this.progressDialog = DialogHelper.createProgressDialog(inflater.getContext(), "Updating password");
        // Turned off so a tap outside cannot hide the dialog while the request is pending; only
        // the callback or the synchronous catch hides it.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.user = AppPreferences.getUser();

        this.submitButton = (Button)rootView.findViewById(R.id.changePasswordSubmitButton);
        this.submitButton.setOnClickListener(new ChangePasswordSubmitListener());

        this.currentPasswordInput = (EditText)rootView.findViewById(R.id.currentPasswordInput);
        this.newPasswordInput = (EditText)rootView.findViewById(R.id.passwordInput);
        this.confirmPasswordInput = (EditText)rootView.findViewById(R.id.confirmPasswordInput);

        return rootView;
    }

    /**
     * Each password is copied only when getText returns a non-null Editable; otherwise that field
     * of NewPassword stays at whatever its constructor leaves.
     */
    private NewPassword buildNewPassword() {
        NewPassword newPassword = new NewPassword();
        Editable passwordEditable = this.newPasswordInput.getText();

        if(passwordEditable != null) {
            newPassword.setNewPassword(passwordEditable.toString());
        }

        Editable currentPasswordEditable = this.currentPasswordInput.getText();

        if(currentPasswordEditable != null) {
            newPassword.setCurrentPassword(this.currentPasswordInput.getText().toString());
        }

        return newPassword;
    }

    private void hideKeyboard(View v) {
        // Asks the input method service to hide the keyboard that is bound to the clicked view's
        // window.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the items of menu_blank to the options menu before the superclass adds its own.
        inflater.inflate(R.menu.menu_blank, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home behaves like the back button; returning true marks the item as handled, and
                // every other item goes to the superclass.
                activity.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the API result: castOrThrow yields a UserUpdateResponse or throws ApiException, and
     * the catch branch ends the method after showing its alert.
     */
    private class ChangePasswordCallback implements ValueConsumer<ApiBase> {
        @Override
        public void accept(ApiBase result) {
            UserUpdateResponse userResponse;

            try {
                userResponse = (UserUpdateResponse) AuthResponseFactory.castOrThrow(result, UserUpdateResponse.class);
            }
            catch (ApiException e) {
                // The error is logged under the tag given by LogLevel.ERROR before the progress
                // dialog is hidden and the alert is built.
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                DialogHelper.hideProgressDialog(progressDialog);

                AlertDialog.Builder errorDialog;

                ApiError apiError = e.getApiError();

                // getApiError can be null, so it is checked first. Every failure, including a
                // missing ApiError, shows the exception's own message, except an error message
                // equal, ignoring case, to this exact server text, which shows the fixed
                // verification notice below.
                if(apiError == null || !apiError.getErrorMessage().equalsIgnoreCase("User email must be verified in order to update password. A new verification email has been sent.")) {
                    errorDialog = DialogHelper.createAlertDialog(activity, "Error", e.getMessage(), new DismissClickListener());
                }
                else {
                    errorDialog = DialogHelper.createAlertDialog(activity, "Error", "Passwords cannot be updated until the user email has been verified.  A verification email was sent upon signing up.", new DismissClickListener());
                }

                errorDialog.show();

                return;
            }

            // Hidden before the toast so the dialog is gone when the success message appears.
            DialogHelper.hideProgressDialog(progressDialog);
            Toast.makeText(activity, "Password changed successfully", Toast.LENGTH_SHORT).show();

            //Save updated user
            AppPreferences.saveUser(userResponse.getUser());

            // Returns to the previous screen only on success; on error the form stays filled in so
            // the user can retry.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Builds the request before validation, but sends it only when the new and confirmation fields
     * pass; the current password field is not checked here.
     */
    class ChangePasswordSubmitListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            NewPassword newPassword = buildNewPassword();

            PasswordValidator passwordValidator = new PasswordValidator(newPasswordInput, confirmPasswordInput);
            boolean isValidated = passwordValidator.validate();

            if(isValidated) {
                try {
                    progressDialog.show();
                    UserApi userService = new UserApiImpl();
                    userService.changePassword(newPassword, user, activity, new ChangePasswordCallback());
                } catch (ApiException e) {
                    DialogHelper.hideProgressDialog(progressDialog);
                    final AlertDialog.Builder error = DialogHelper.createAlertDialog(activity, "Error",
                            "An error occurring contacting stream-api.", new DismissClickListener());
                    error.show();
                }

                // Runs after every validated submit, even when changePassword threw.
                hideKeyboard(view);
            }
        }
    }
}
