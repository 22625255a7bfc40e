/*
 * Shows a form with a password field and a confirmation field, and sends the new password for the
 * stored user through UserApiImpl.changePassword once PasswordValidator accepts both fields.
 * onAttach must run before onCreateView, because onCreateView uses the activity field for the
 * toolbar and later steps use it for dialogs. onCreateView creates the progress dialog, reads the
 * user and wires AddPasswordSubmitListener to the submit button. The listener shows the progress
 * dialog and passes AddPasswordCallback to the API. The callback hides that same dialog, then
 * either shows an error alert or saves the returned user and leaves the screen.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class AddPasswordFragment extends TrackingFragment {

    /**
     * Set in onAttach by a cast to AppCompatActivity, so a host of any other type fails there with
     * ClassCastException; the toolbar, alerts, toasts and keyboard service all go through it.
     */
    protected AppCompatActivity activity;
    private ProgressDialog progressDialog;

    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button submitButton;
    /**
     * Read once in onCreateView and sent with every submit; it is not read again between submits.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_add_password, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // The layout may have no toolbar; in that case the action bar and its title are left as
        // the host set them.
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Add Password");
        }

        // One dialog per view, shown by the submit listener and hidden by the callback; with
        // outside-touch cancel turned off, the user cannot dismiss it by tapping outside while the
        // request runs.
        this.progressDialog = DialogHelper.createProgressDialog(inflater.getContext(), "Updating password");
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.user = AppPreferences.getUser();

        this.submitButton = (Button)rootView.findViewById(R.id.addPasswordSubmitButton);
        this.submitButton.setOnClickListener(new AddPasswordSubmitListener());

        this.passwordInput = (EditText)rootView.findViewById(R.id.passwordInput);
        this.confirmPasswordInput = (EditText)rootView.findViewById(R.id.confirmPasswordInput);

        return rootView;
    }

    /**
     * Copies only the password field; the confirmation field is compared by PasswordValidator and
     * is not sent, and no current password is set.
     */
    private NewPassword buildNewPassword() {
        NewPassword newPassword = new NewPassword();
        newPassword.setNewPassword(this.passwordInput.getText().toString());

        return newPassword;
    }

    private void hideKeyboard(View v) {
        // Hides the soft keyboard using the window token of the clicked view, with no flags.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (AppCompatActivity) activity;
    }

    /**
     * Receives the API result. castOrThrow either returns it as a UserUpdateResponse or throws
     * ApiException, and each branch hides the progress dialog before any other UI.
     */
    private class AddPasswordCallback implements ValueConsumer<ApiBase> {
        @Override
        public void accept(ApiBase result) {
            UserUpdateResponse userResponse;

            try {
                userResponse = (UserUpdateResponse) AuthResponseFactory.castOrThrow(result, UserUpdateResponse.class);
            }
            catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                DialogHelper.hideProgressDialog(progressDialog);
                // The alert shows the exception's own message, and the form stays open so the user
                // can try again.
                AlertDialog.Builder successDialog = DialogHelper.createAlertDialog(activity, "Error", e.getMessage(), new DismissClickListener());
                successDialog.show();
                return;
            }

            DialogHelper.hideProgressDialog(progressDialog);

            Toast.makeText(activity, R.string.password_added, Toast.LENGTH_SHORT).show();

            // Replaces the stored user with the server's copy, so later AppPreferences.getUser
            // calls see the updated account.
            AppPreferences.saveUser(userResponse.getUser());

            // Leaves the form only on success by returning to the previous back-stack entry.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Runs on each tap of the submit button; if validation fails, nothing is sent and the keyboard
     * stays open.
     */
    class AddPasswordSubmitListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            NewPassword newPassword = buildNewPassword();

            PasswordValidator passwordValidator = new PasswordValidator(passwordInput, confirmPasswordInput);
            boolean isValidated = passwordValidator.validate();

            if(isValidated) {
                try {
                    progressDialog.show();
                    UserApi userService = new UserApiImpl();
                    userService.changePassword(newPassword, user, activity, new AddPasswordCallback());
                } catch (ApiException e) {
                    DialogHelper.hideProgressDialog(progressDialog);
                    final AlertDialog.Builder error = DialogHelper.createAlertDialog(activity, "Error",
                            "An error occurring contacting stream-api.", new DismissClickListener());
                    error.show();
                }

                // Reached after every validated submit, whether the request started or the call
                // threw.
                hideKeyboard(view);
            }
        }
    }
}
