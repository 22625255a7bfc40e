/*
 * Screen for requesting a password reset by email. onCreateView installs the toolbar and wires the
 * submit button. A click shows a progress dialog and calls findUserByName with the typed email,
 * and ResetCallback turns the response into a dialog. A NOT_FOUND error code shows the not-found
 * message, and any other parsed response shows the success message; both of those dialogs send the
 * user back when dismissed. An ApiException from parsing shows a generic error and leaves the user
 * on this screen.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melrator.stream.Api.ApiError;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.TokenApi;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.Api.impl.ApiServiceImpl;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.ValueConsumer;

public class ForgotPasswordFragment extends Fragment {

    private EditText emailInput;
    private Button submitButton;
    /**
     * Set in onAttach and used for the toolbar, dialogs, keyboard and back navigation.
     */
    private android.support.v7.app.AppCompatActivity activity;
    private ProgressDialog progressDialog = null;
    private UserApi accountApi = new UserApiImpl();
    private TokenApi userApi = new ApiServiceImpl();


    /**
     * Takes no arguments; the fragment reads none.
     */
    public static ForgotPasswordFragment newInstance() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_forgot_password, container, false);
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);

        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Forgot Password");
        }

        progressDialog = DialogHelper.createProgressDialog(inflater.getContext(), "Sending reset request...");
        // Taps outside do not dismiss the progress dialog.
        progressDialog.setCanceledOnTouchOutside(false);
        submitButton = (Button)rootView.findViewById(R.id.forgotPasswordSubmitButton);
        emailInput = (EditText)rootView.findViewById(R.id.forgotPasswordEmailInput);

        submitButton.setOnClickListener(new ForgotPasswordSubmitListener());

        return rootView;
    }


    private class ForgotPasswordSubmitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The email text is sent as typed, with no validation.
            try
            {
                progressDialog.show();
                accountApi.findUserByName(getEmailText(), activity, new ResetCallback());
            } catch (ApiException exception) {

                // Hides the progress dialog when the request cannot be started; server responses
                // reach ResetCallback instead.
                DialogHelper.hideProgressDialog(progressDialog);
                android.support.v7.app.AlertDialog.Builder errorDialog = DialogHelper.createAlertDialog(
                        activity,
                        "Error",
                        "An error occurring contacting stream-api.",
                        new DismissClickListener());
                errorDialog.show();
            }

            // Runs after both the started and the failed path.
            hideKeyboard(v);
        }
    }

    private class ResetCallback implements ValueConsumer<ApiBase> {

        @Override
        public void accept(ApiBase apiResponse) {

            // Hidden first, before any of the three dialogs below is shown.
            DialogHelper.hideProgressDialog(progressDialog);

            try {
                // castOrThrow returns the response as an ApiError or throws ApiException; a
                // returned ApiError may still have a null code.
                ApiError parsedResponse = (ApiError) AuthResponseFactory.castOrThrow(apiResponse, ApiError.class);

                // Only the exact code "NOT_FOUND" selects the not-found message; a null or any
                // other code is treated as success.
                if (parsedResponse.getErrorCode() != null && parsedResponse.getErrorCode().equals("NOT_FOUND")) {
                    android.support.v7.app.AlertDialog.Builder successDialog = DialogHelper.createAlertDialog(
                            activity,
                            "Error",
                            getResources().getString(R.string.forgot_password_email_not_found),
                            new DismissListener());
                    successDialog.show();
                } else {
                    android.support.v7.app.AlertDialog.Builder successDialog = DialogHelper.createAlertDialog(
                            activity,
                            "Success",
                            getResources().getString(R.string.forgot_password_success),
                            new DismissListener());
                    successDialog.show();
                }

            } catch (ApiException e) {
                //something went wrong with the request
                Log.e(LogLevel.ERROR.toString(), e.getMessage());

                // Uses DismissClickListener rather than DismissListener, so this dialog does not
                // navigate back.
                android.support.v7.app.AlertDialog.Builder errorDialog = DialogHelper.createAlertDialog(
                        activity,
                        "Error",
                        "An error occurred while resetting the password.",
                        new DismissClickListener());
                errorDialog.show();
            }
        }
    }

    /**
     * Used by both result dialogs: pressing the button leaves the screen through the activity's
     * back handling.
     */
    private class DismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.onBackPressed();
        }
    }

    private String getEmailText() {
        return emailInput.getText().toString();
    }

    private void hideKeyboard(View v) {
        //close keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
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
