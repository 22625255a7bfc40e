/*
 * Presents the login choices (Facebook, Google, Twitter, email, sign-up and password recovery) and
 * starts the chosen one. Email, sign-up and forgot-password screens are added over R.id.container
 * with back-stack entries. Social logins go through the host: Facebook via
 * OffsetListener.loginWithSocialNetwork, Google via VideoControls.signInWithGoogle, and Twitter
 * via the custom button, whose callback saves the token and calls the host's onLoginSuccess.
 * onAttach must run first, because it captures the activity and the two host interfaces that
 * onCreateView and the login helpers use. When built by newInstanceForNetwork, onCreateView starts
 * that network's login once, without a tap.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melrator.stream.R;
import com.melrator.stream.Login.LoginHelper;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Views.TwitterLoginButtonCustom;
import com.melrator.stream.callback.VideoControls;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.OffsetListener;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class SignInFragment extends LoginHelper {

    protected android.support.v7.app.AppCompatActivity activity;

    private AlertDialog errorDialog;
    VideoControls videoControls;
    OffsetListener offsetListener;
    /**
     * Guards the argument-driven automatic login so it starts at most once per fragment instance,
     * even when onCreateView runs again after the view is rebuilt.
     */
    private boolean socialArgumentHandled = false;
    private ProgressDialog progressDialog = null;

    protected ImageView facebookButton;
    protected ImageView googleButton;
    protected TwitterLoginButtonCustom twitterButton;
    protected Button   emailButton;
    protected Button   signUpButton;
    protected Button forgotPasswordButton;


    /**
     * Dispatches on the view ID; only the Facebook image uses this listener, and any other ID is
     * ignored.
     */
    View.OnClickListener facebookClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.facebook_log_in:
                    loginWithFacebook();
                    break;
                default:
                    break;
            }
        }
    };

    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();
        return fragment;
    }

    /**
     * The ID is read back in onCreateView, where the mapping shows which values start a login.
     */
    public static SignInFragment newInstanceForNetwork(int socialNetworkId) {

        Bundle b = new Bundle();
        b.putInt("socialNetworkId", socialNetworkId);

        SignInFragment fragment = new SignInFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // When no view has been built yet, so twitterButton is still null, a detached button with
        // the same callback is made so the Twitter result is still delivered and handled.
        if (twitterButton == null) {
            twitterButton = new TwitterLoginButtonCustom(activity);
            setupTwitterCallback();
        }

        // Every request code is passed to the Twitter button, whatever screen started the request.
        twitterButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_sign_in, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Log In");
        }

        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.materialStreamGreenDark));
        }

        errorDialog = DialogHelper.createAlertDialogWithButton(activity, "Error", "Connection error occurred.", "Dismiss", new DismissClickListener()).create();

        progressDialog = DialogHelper.createProgressDialog(activity, "Logging in...");
        progressDialog.setCanceledOnTouchOutside(false);

        facebookButton = (ImageView) rootView.findViewById(R.id.facebook_log_in);
        twitterButton = (TwitterLoginButtonCustom) rootView.findViewById(R.id.twitter_log_in);
        googleButton = (ImageView) rootView.findViewById(R.id.google_log_in);
        emailButton = (Button) rootView.findViewById(R.id.email_log_in);
        signUpButton = (Button) rootView.findViewById(R.id.sign_up);
        forgotPasswordButton = (Button) rootView.findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new ForgotPasswordClickListener());

        emailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                // add rather than replace keeps this screen underneath, and the back-stack entry
                // lets Back or Up return to it.
                fragmentManager.beginTransaction().add(R.id.container, SignInEmailFragment.newInstance()).addToBackStack("SignInEmailFragment").commit();
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().add(R.id.container, SocialSignUpFragment.newInstance()).addToBackStack("SignUpFragment").commit();
            }
        });

        // Reports the current screen to the host through OffsetListener.
        offsetListener.setCurrentScreen(16);

        facebookButton.setOnClickListener(facebookClickListener);
        googleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loginWithGoogle();
            }
        });


        // The inflated Twitter button replaces any detached one made in onActivityResult, so its
        // callback is attached again here.
        setupTwitterCallback();

        Bundle b = getArguments();
        if (b != null) {
            // getInt returns 0 when the key is absent, and 0 matches none of the branches below.
            Integer socialNetworkId = b.getInt("socialNetworkId");

            if(!socialArgumentHandled) {
                socialArgumentHandled = true;
                if (socialNetworkId != null) {
                    // 1 = Twitter, 3 = Google, 4 = Facebook
                    if (socialNetworkId == 1) {
                        loginWithTwitter();
                    } else if (socialNetworkId == 3) {
                        loginWithGoogle();
                    } else if (socialNetworkId == 4) {
                        loginWithFacebook();
                    }
                }
            }
        }

        return rootView;
    }

    private void setupTwitterCallback() {
        twitterButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // Skipped when the fragment is detached or its activity is finishing, so no login
                // success reaches a closing screen.
                if (activity != null && !activity.isFinishing()) {
                    // The token is read from the session manager's active session rather than from
                    // result, and saved before the host is told.
                    AppPreferences.saveTwitterAuthToken(((TwitterSession) Twitter.getSessionManager().getActiveSession()).getAuthToken());
                    // The host must be an AuthenticateDelegateActivity here; 1 is the same code
                    // onCreateView uses for Twitter.
                    AuthenticateDelegateActivity activity = (AuthenticateDelegateActivity) SignInFragment.this.activity;
                    activity.onLoginSuccess(1);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // Logs out so that no partial Twitter session remains after a failed login.
                Twitter.logOut();
                Log.e(getClass().toString(), "Error signing up with Twitter.", exception);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        trackScreen("Sign In Fragment", activity);
    }


    @Override
    public void onStop() {

        super.onStop();

    }

    private void loginWithFacebook() {

        // When the system setting ALWAYS_FINISH_ACTIVITIES reads 1, the inherited
        // showActivitiesDialog is shown instead of starting the login.
        if(Settings.System.getInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
            showActivitiesDialog(activity);
        }
        else {
           final Handler h = new Handler();
            // Polls on the creating thread's looper: the runnable reposts itself every 100 ms
            // until the host reports its social networks ready, then asks for network 4, which
            // onCreateView maps to Facebook. There is no retry limit.
            h.post(new Runnable() {
                @Override
                public void run() {
                    if(offsetListener.areSocialNetworksReady()) {
                        offsetListener.loginWithSocialNetwork(4);
                    }
                    else {
                        h.postDelayed(this, 100);
                    }

                }
            });
     }
    }


    private void loginWithGoogle() {
        // Google login is started through the host's VideoControls.signInWithGoogle. Nothing happens when
        // the host gave none.
        if (videoControls != null) {
            videoControls.signInWithGoogle();
        }
    }

    private void loginWithTwitter() {
        /* Waits until the offset listener is enabled, then triggers the Twitter button */
         final Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    if(offsetListener.areSocialNetworksReady()) {
                        // callOnClick runs the button's own click handling, starting the Twitter
                        // flow as if it were tapped; the polling works as in loginWithFacebook.
                        twitterButton.callOnClick();
                    }
                    else {
                        h.postDelayed(this, 100);
                    }

                }
            });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (android.support.v7.app.AppCompatActivity) activity;

        // This cast has no catch, so the host must implement VideoControls, while OffsetListener
        // below is optional.
        videoControls = (VideoControls) activity;
        try {
            offsetListener = (OffsetListener) activity;
        } catch (final ClassCastException e) {
            // Ignored: the host does not implement OffsetListener.
        }

    }



    private class ForgotPasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            FragmentManager fragmentManager = getFragmentManager();
            // Follows the same pattern as the email and sign-up buttons: added over this screen
            // with a back-stack entry.
            fragmentManager.beginTransaction().add(R.id.container, ForgotPasswordFragment.newInstance()).addToBackStack("ForgotPasswordFragment").commit();
        }
    }
}
