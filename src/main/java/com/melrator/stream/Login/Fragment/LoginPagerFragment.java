/*
 * Handles the login tab of the sign-in dialog. When a LoginClickedEvent arrives on the Otto bus,
 * it reads the username and password and sends them to the token service with the push
 * registration id and device UUID. On success it stores the OAuth token, user and role, then
 * restarts into MainActivity; on failure it shows an alert. The fragment is registered on the bus
 * only between onResume and onPause, and the request's subscription lives in a
 * CompositeSubscription tied to the view's lifetime.
 */
package com.melrator.stream.Login.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.ApiRetrofit.AbstractCallback;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.Api.ApiError;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Bus.Otto.Events.LoginClickedEvent;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.DeviceToken;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.ApiErrorParser;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DeviceIdUtils;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.squareup.otto.Subscribe;

public class LoginPagerFragment extends TrackingFragment {

    @Bind(R.id.username_edit_text)
    EditText usernameEditText;

    @Bind(R.id.password_edit_text)
    EditText passwordEditText;

    private rx.subscriptions.CompositeSubscription subscriptions;

    private ProgressDialog progressDialog;

    /**
     * -1 means no follow-up action; only values of 0 or more are forwarded to MainActivity.
     */
    private int action = -1;

    private AppCompatActivity activity;

    public static LoginPagerFragment newInstance(int action) {
        LoginPagerFragment fragment = new LoginPagerFragment();
        Bundle args = new Bundle();
        args.putInt("ACTION", action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to -1 when the ACTION key is absent, matching the field's default.
            action = getArguments().getInt("ACTION", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager_login, container, false);
        ButterKnife.bind(this, rootView);
        // A new container is made for each view, because onDestroyView unsubscribes the old one
        // and nulls it.
        subscriptions = new rx.subscriptions.CompositeSubscription();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering only while resumed means a login click is handled only by a visible
        // fragment. Events posted while paused are not delivered here.
        OttoBusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.unregister(this);
    }

    @Subscribe
    public void loginClickedEvent(LoginClickedEvent loginClickedEvent) {
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        String registrationId = AppPreferences.getRegistrationId(activity);
        String deviceUUID = DeviceIdUtils.deviceUuidString(activity);
        // The request is sent only when both fields are non-empty and the username field has no
        // error set. Otherwise the event is ignored without feedback.
        if (!TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(password)
                && usernameEditText.getError() == null) {

            showProgressDialog();

            // observeOn moves the callbacks to the main thread so they can touch dialogs and
            // views.
            subscriptions.add(ServiceClient.getInstance().getTokenService().login(username, password, new DeviceToken(registrationId).toJson(), deviceUUID)
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new AbstractCallback<UserAuthResponse>() {
                        @Override
                        public void onFailure(Throwable throwable) {
                            // The response can arrive after the fragment has been removed, so the
                            // UI work runs only while it is still added.
                            if (isAdded()) {
                                dismissProgressDialog();

                                ApiError apiError = ApiErrorParser.parseError(throwable);

                                String errorMessage;

                                // Maps errors to messages: USER_BANNED uses a string resource and
                                // AUTHORIZATION_ERROR reports bad credentials. Any other code, a
                                // null code, or an error that cannot be parsed gives the
                                // communication message.
                                if (apiError != null) {
                                    if (apiError.getErrorCode() != null && apiError.getErrorCode().equals("USER_BANNED")) {
                                        errorMessage = getResources().getString(R.string.user_banned_message);
                                    } else if (apiError.getErrorCode() != null && apiError.getErrorCode().equals("AUTHORIZATION_ERROR")) {
                                        errorMessage = "Invalid username or password";
                                    } else {
                                        errorMessage = "Unable to communicate with server.";
                                    }
                                } else {
                                    errorMessage = "Unable to communicate with server.";
                                }
                                AlertDialog.Builder bannedDialog = DialogHelper.createAlertDialog(activity, "Sign in failed", errorMessage, new DismissClickListener());
                                bannedDialog.show();
                            }
                        }

                        @Override
                        public void onSuccess(UserAuthResponse userAuthResponse) {
                            if (isAdded()) {
                                hideKeyboard(usernameEditText.getRootView());

                                AppPreferences.saveOAuthToken(userAuthResponse.getOauth());
                                AppPreferences.saveUser(userAuthResponse.getUser());
                                AppPreferences.setDeviceSent(true);

                                // Super wins over moderator, giving role 1, while moderator alone
                                // gives role 2. For example, isSuper null with isModerator true
                                // sets 2. If neither flag is true, the stored role is left
                                // unchanged.
                                if (userAuthResponse.getUser() != null && userAuthResponse.getUser().getIsSuper() != null && userAuthResponse.getUser().getIsSuper()) {
                                    AppPreferences.setUserRole(1);
                                } else if (userAuthResponse.getUser() != null && userAuthResponse.getUser().isModerator() != null && userAuthResponse.getUser().isModerator()) {
                                    AppPreferences.setUserRole(2);
                                }

                                dismissProgressDialog();

                                trackEvent("Login/Sign Up Dialog", "Login Email Success", activity);

                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                if (action >= 0) {
                                    intent.putExtra("ACTION", action);
                                }

                                // finishAffinity closes this task's existing activities before
                                // MainActivity starts with CLEAR_TOP.
                                activity.finishAffinity();

                                startActivity(intent);
                            }
                        }
                    }));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear unsubscribes a pending login so its callbacks cannot run against a dead view. The
        // container is then closed and dropped.
        subscriptions.clear();
        subscriptions.unsubscribe();
        subscriptions = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void showProgressDialog() {
        // The dialog is created lazily and made non-cancelable so the user cannot dismiss it
        // mid-request.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Logging In...");
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    void dismissProgressDialog() {
        // Assumes showProgressDialog ran first, since progressDialog is dereferenced here. Nulling
        // it afterwards makes the next show build a fresh dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }
}
