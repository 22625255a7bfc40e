/*
 * Offers sign-up through Twitter, Google, Facebook or email, and can start one of these by itself
 * from a network id passed to newInstanceWithNetwork (1 Twitter, 3 Google, 4 Facebook). Most of
 * the work is done by the host activity. onAttach casts it to AppCompatActivity, VideoControls
 * (Google sign-in) and OffsetListener (readiness check, Facebook login, current screen), and the
 * Twitter path later casts it to AuthenticateDelegateActivity. Facebook and Twitter starts poll a
 * Handler every 100 ms until the host says its social networks are ready. Twitter results reach
 * the Twitter button through onActivityResult. The button's callback then loads profile details
 * and passes a TwitterPerson to the host.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrator.stream.Login.LoginHelper;
import com.melrator.stream.Model.TwitterPerson;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Views.TwitterLoginButtonCustom;
import com.melrator.stream.callback.VideoControls;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.OffsetListener;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class SocialSignUpFragment extends LoginHelper {
    protected ImageView googleButton;
    protected TwitterLoginButtonCustom twitterButton;
    protected ImageView facebookButton;
    protected Button emailButton;
    protected Button termsButton;

    /**
     * Set in onAttach with an unguarded cast, so a host that is not a VideoControls fails to
     * attach.
     */
    VideoControls socialCallbacks;
    /**
     * Stays null when the host does not implement OffsetListener, because onAttach ignores that
     * cast failure.
     */
    OffsetListener socialNetworkClient;

    protected AppCompatActivity hostActivity;
    /**
     * Lets the automatic sign-up run only once per fragment instance, even if onCreateView runs
     * again.
     */
    private boolean autoSignUpHandled = false;
    private android.support.v7.app.AlertDialog errorDialog;


    public static SocialSignUpFragment newInstance() {
        SocialSignUpFragment fragment = new SocialSignUpFragment();

        return fragment;
    }

    /**
     * Only ids 1, 3 and 4 start anything in onCreateView; any other value just shows the buttons.
     */
    public static SocialSignUpFragment newInstanceWithNetwork(Integer socialNetworkId) {
        Bundle args = new Bundle();
        args.putInt("socialNetworkId", socialNetworkId);

        SocialSignUpFragment fragment = new SocialSignUpFragment();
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
        View rootView = inflater.inflate(R.layout.activity_sign_up, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            hostActivity.setSupportActionBar(toolbar);
            hostActivity.getSupportActionBar().setTitle("Sign Up");
        }

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = hostActivity.getWindow();

            // change the status bar color
            window.setStatusBarColor(getResources().getColor(R.color.materialStreamGreenDark));

        }

        errorDialog = DialogHelper.createAlertDialogWithButton(hostActivity, "Error", "Connection error occurred.", "Dismiss", new DismissClickListener()).create();

        facebookButton = (ImageView)rootView.findViewById(R.id.facebook_sign_up);
        twitterButton = (TwitterLoginButtonCustom)rootView.findViewById(R.id.twitter_sign_up);
        googleButton = (ImageView)rootView.findViewById(R.id.google_sign_up);
        emailButton = (Button) rootView.findViewById(R.id.email_sign_up);
        termsButton = (Button)rootView.findViewById(R.id.termsButton);
        termsButton.setOnClickListener(new TermsClickListener());

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                // add rather than replace leaves this fragment's view under the email form, and
                // the back stack entry lets a back press remove the form.
                fragmentManager.beginTransaction().add(R.id.container, SignUpEmailFragment.newInstance()).addToBackStack("SignUpFragment").commit();
            }
        });

        socialNetworkClient.setCurrentScreen(15);

        facebookButton.setOnClickListener(facebookClickListener);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpWithGoogle();
            }
        });

        setupTwitterLogin();

        Bundle args = getArguments();
        if (args != null){
            // getInt returns 0 when the key is absent, and 0 matches none of the ids, so nothing
            // starts.
            Integer socialNetworkId = args.getInt("socialNetworkId");

            if(!autoSignUpHandled) {
                autoSignUpHandled = true;

                if (socialNetworkId != null) {
                    if (socialNetworkId == 1) {
                        signUpWithTwitter();
                    } else if (socialNetworkId == 3) {
                        signUpWithGoogle();
                    } else if (socialNetworkId == 4) {
                        signUpWithFacebook();
                    }
                }
            }
        }


        return rootView;
    }

    /**
     * Two requests run in a chain. The login result gives the token, user id and user name, and
     * verifyCredentials then adds the avatar, profile URL, location and screen name before the
     * person is handed to the host. Each failure is only logged.
     */
    private void setupTwitterLogin(){
        twitterButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(final Result<TwitterSession> result) {

                // The token is saved before the host is checked, so it is kept even when the
                // activity is already finishing.
                AppPreferences.saveTwitterAuthToken(result.data.getAuthToken());

                // The callback can arrive after the activity has started to close; any later UI
                // work and the host hand-off are skipped.
                if(hostActivity == null || hostActivity.isFinishing()){
                    return;
                }

                final TwitterPerson person = new TwitterPerson();
                person.id = Long.toString(result.data.getUserId());
                person.name = result.data.getUserName();

                com.twitter.sdk.android.Twitter.getApiClient().getAccountService().verifyCredentials(true, false, new Callback<com.twitter.sdk.android.core.models.User>() {
                    @Override
                    public void success(Result<com.twitter.sdk.android.core.models.User> result) {
                        if(hostActivity == null || hostActivity.isFinishing()){
                            return;
                        }

                        person.avatarURL = result.data.profileImageUrl;
                        person.profileURL = result.data.url;
                        person.location = result.data.location;
                        person.screenName = result.data.screenName;

                        AuthenticateDelegateActivity activity = (AuthenticateDelegateActivity)hostActivity;
                        // 1 is the Twitter id, the same one newInstanceWithNetwork uses.
                        activity.onRequestSocialPersonSuccess(1, person);
                    }

                    @Override
                    public void failure( TwitterException e) {
                        Log.e(getClass().toString(), "Error signing up with Twitter.", e);
                    }
                });

            }

            @Override
            public void failure( TwitterException exception) {
                Log.e(getClass().toString(), "Error signing up with Twitter.", exception);
            }
        });
    }

    /**
     * The Twitter login button completes its flow only when it gets this result, so the host has
     * to pass activity results on to this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the view and its button were not rebuilt, the result cannot be delivered, so the
        // user gets a toast instead.
        if(twitterButton==null){
            Toast.makeText(hostActivity, "You must turn off \"Don't keep activities\" in developer options in order to sign up with Twitter", Toast.LENGTH_LONG).show();
        }else {
            twitterButton.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Sign UP Fragment", hostActivity);
    }

    View.OnClickListener facebookClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Acts only on the Facebook view; any other view using this listener does nothing.
            switch (v.getId()) {
                case R.id.facebook_sign_up:

                    signUpWithFacebook();
                    break;
                default:
                    break;
            }
        }
    };

    private void signUpWithFacebook(){

        // A value of 1 means the system setting to finish activities as soon as they are left is
        // on; in that case a dialog is shown and Facebook login does not start.
        if(Settings.System.getInt(hostActivity.getContentResolver(),
                Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1){
            showActivitiesDialog(hostActivity);
        }else {
            // Re-posts itself every 100 ms until the host reports areSocialNetworksReady, then calls
            // loginWithSocialNetwork(4). 4 is the Facebook id used by newInstanceWithNetwork.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (socialNetworkClient.areSocialNetworksReady()) {
                        socialNetworkClient.loginWithSocialNetwork(4);
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            });
        }
    }

    /**
     * Google sign-in is run entirely by the host through VideoControls.
     */
    private void signUpWithGoogle(){
       if (socialCallbacks != null){
            socialCallbacks.signInWithGoogle();
        }
    }

    private void signUpWithTwitter(){

        // Same 100 ms retry as Facebook. The Twitter button is clicked only once the host reports
        // areSocialNetworksReady.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (socialNetworkClient.areSocialNetworksReady()) {
                    // callOnClick starts the Twitter button's own login, whose result ends in the
                    // callback set up in setupTwitterLogin.
                    twitterButton.callOnClick();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (AppCompatActivity)activity;
        socialCallbacks = (VideoControls)activity;

        // Only this cast is guarded. A host without OffsetListener still attaches, but the
        // Facebook and Twitter starts need socialNetworkClient.
        try {
            socialNetworkClient = (OffsetListener)activity;
        }catch (ClassCastException e){
            //Do nothing
        }
    }


    class TermsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // ACTION_VIEW with an http Uri opens the terms page in whatever app handles web links.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/terms-of-service/"));
            startActivity(browserIntent);
        }
    }
}
