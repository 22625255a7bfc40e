/*
 * Shows which social accounts (Twitter, Facebook, Google) are linked to the signed-in user's
 * server account, links and unlinks them, and opens friend finding for each linked one. On view
 * creation it wires the buttons, registers itself on the social network manager's networks and
 * loads the detailed user profile. That profile, combined with each local SDK session, decides
 * each row's state through onLoginStateChanged. Linking runs a provider login, builds a SocialUser
 * and AccessToken, and posts them to the token service in onLoginSuccess, while unlinking posts
 * the provider name to removeSocialToken; both store the server's reply as the current user and
 * OAuth token. All Rx requests share one CompositeSubscription, and all flows share one progress
 * dialog.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.gorbin.asne.core.persons.SocialPerson;
import com.github.gorbin.asne.facebook.FacebookPerson;
import com.melrator.stream.Api.ApiError;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.TwitterFriendsClient;
import com.melrator.stream.ApiRetrofit.AbstractCallback;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.Model.DetailedUserList;
import com.melrator.stream.Model.SocialUser;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.TypedJsonString;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.SocialNetworkUtils;
import com.melrator.stream.Views.TwitterLoginButtonConnect;
import com.melrator.stream.callback.SocialLoginCallback;
import com.melrator.stream.callback.VideoControls;
import com.melrator.stream.callback2.DismissClickListener;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Registers as the social network library's login, person and friends listener and as a
 * SocialLoginCallback, so results from the library, the Twitter button and the host activity all
 * land on the same methods. Network ids used throughout are 1 for Twitter, 3 for Google and 4 for
 * Facebook, matching the provider names chosen in onLoginSuccess.
 */
public class AccountSettingsFragment extends TrackingFragment
        implements View.OnClickListener, com.github.gorbin.asne.core.listener.OnLoginCompleteListener, com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener,
        com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener, com.github.gorbin.asne.core.SocialNetworkManager.OnInitializationCompleteListener, SocialLoginCallback {

    /**
     * Set in onAttach, which runs before onCreateView, so toolbar setup and dialog creation can
     * rely on it.
     */
    protected AppCompatActivity activity;
    protected ProgressDialog progressDialog;
    /**
     * Starts as the locally stored user from onCreate and is replaced by each successful profile
     * load, link or unlink reply.
     */
    protected User currentUser;
    /**
     * Stays null until loadUserDetails succeeds; while null, the add_facebook click only shows an
     * error toast.
     */
    protected User linkedUser;
    /**
     * Looked up by tag in onCreateView; when absent, the Facebook buttons get no click listeners
     * and no network listeners are registered.
     */
    protected com.github.gorbin.asne.core.SocialNetworkManager networkFragment;

    protected Button addFacebookButton;
    /**
     * Receives its sign-in callback in onCreateView and needs onActivityResult forwarded to finish
     * the Twitter login flow.
     */
    protected TwitterLoginButtonConnect addTwitterButton;
    /**
     * Normally the Twitter unlink button, but onLoginStateChanged relabels it "Connect" when the
     * system keeps no activities and no Twitter session is valid.
     */
    protected Button removeTwitterButton;
    protected Button addGoogleButton;

    protected Button findFacebookButton;
    protected Button findTwitterButton;
    protected Button findGoogleButton;

    protected View facebookDivider;
    protected View twitterDivider;
    protected View googleDivider;

    /**
     * Shown only while Facebook is logged in without post permission; tapping it offers a fresh
     * Facebook login.
     */
    protected ImageView facebookPostAlert;
    /**
     * These pending flags are set when a link starts. They are cleared when the link request in
     * onLoginSuccess completes or fails, and the Twitter flag also when verifyCredentials
     * fails. While set, they stop loadUserDetails from tearing down a session whose server link
     * hasn't completed yet.
     */
    private boolean twitterSignInPending = false;
    private boolean facebookLinkPending = false;

    /**
     * The host MainActivity seen through VideoControls; it is set in onResume and cleared in
     * onStop and onDetach, so every Google action checks it or runs only while resumed.
     */
    VideoControls googleHelper;

    /**
     * Offers Retry, which reloads the profile through retryListener.
     */
    AlertDialog retryDialog;
    /**
     * Only dismisses; shared by networkListener errors and DNS failures in onError.
     */
    AlertDialog errorDialog;
    /**
     * Created once in onCreate; unsubscribing it in onDestroy stops every pending server request
     * from reaching the views.
     */
    rx.subscriptions.CompositeSubscription subscriptions;

    /**
     * Reruns the whole profile load, which shows the progress dialog again.
     */
    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            loadUserDetails();
        }
    };

    /**
     * Used only by the find_facebook click: fetching the current person first, then friends, so a
     * stale token surfaces here before the friends request. Friend ids arrive in
     * OnGetFriendsIdComplete, because this fragment is the friends listener.
     */
    com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener networkListener = new com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener() {
        public void onRequestSocialPersonSuccess(int networkId, SocialPerson socialPerson) {
            // Its result goes to the friends listener registered in onCreateView, not back to this
            // object.
            networkFragment.getSocialNetwork(networkId).requestGetFriends();
        }

        public void onError(int socialNetworkId, String requestID, final String errorMessage, final Object data) {
            // Skips all UI work while the host activity is finishing, so dismissing dialogs cannot
            // hit a dying window.
            if (!getActivity().isFinishing()) {
                progressDialog.dismiss();

                // An expired or invalid token: log out and request a new login.
                //TODO: HANDLE DIFFERING ERROR MESSAGES FROM FACEBOOK
                if (errorMessage.contains("Error validating access token") || errorMessage.contains("Invalid or expired token") || errorMessage.contains("statusCode=NETWORK_ERROR, resolution=null")) {
                    // Logging out first makes requestLogin start a fresh login instead of reusing
                    // the rejected token; on success the friends request is issued again.
                    networkFragment.getSocialNetwork(socialNetworkId).logout();
                    networkFragment.getSocialNetwork(socialNetworkId).requestLogin(new com.github.gorbin.asne.core.listener.OnLoginCompleteListener() {
                        @Override
                        public void onLoginSuccess(int socialNetworkId) {
                            networkFragment.getSocialNetwork(socialNetworkId).requestGetFriends();
                        }

                        @Override
                        public void onError(int socialNetworkId, String requestID, String errorMessage, Object data) {
                            // A failed re-login marks the row unlinked and cancels any outstanding
                            // requests on that network before telling the user.
                            onLoginStateChanged(socialNetworkId, false);
                            networkFragment.getSocialNetwork(socialNetworkId).cancelAll();

                            progressDialog.dismiss();
                            Toast.makeText(activity, "An error occured, please re-login", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Any other error message leaves the session alone and just shows the
                    // dismiss-only error dialog.
                    DialogHelper.showDialogSafely(errorDialog);
                }

            }
        }
    };

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return a new instance of fragment AccountSettingsFragment.
     */
    public static AccountSettingsFragment newInstance() {
        // The empty argument bundle carries nothing; the fragment reads its user from
        // AppPreferences instead.
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required empty public constructor.
     */
    public AccountSettingsFragment() {

    }

    /**
     * Runs once per retained instance, so the subscriptions and cached user survive configuration
     * changes while views are rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the pending-link flags and in-flight subscriptions across
        // rotation; onCreateView still reruns and rebuilds all views and dialogs.
        setRetainInstance(true);

        // Must exist before onCreateView, because loadUserDetails only runs its request when this
        // is non-null.
        subscriptions = new rx.subscriptions.CompositeSubscription();

        // Gives a user before the server profile arrives.
        currentUser = AppPreferences.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_account_settings, container, false);
        // The layout may lack a toolbar, in which case the host's action bar is left untouched.
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle("Linked Social Accounts");
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setHasOptionsMenu(true);

        // One progress dialog serves profile loading, linking, unlinking and friend searches;
        // outside touches cannot cancel it, so only code paths dismiss it.
        progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.loading_account_settings));
        progressDialog.setCanceledOnTouchOutside(false);

        // Both dialogs are rebuilt with each view so they belong to the current activity window.
        retryDialog = DialogHelper.createAlertDialogWithButton(activity, "Error",
                "Connection error occurred.", "Retry", retryListener).create();
        errorDialog = DialogHelper.createAlertDialogWithButton(activity, "Error",
                "Connection error occurred.", "Dismiss", new DismissClickListener()).create();

        // All buttons are looked up before any listener is set, and onLoginStateChanged later
        // toggles their visibility and text.
        addFacebookButton = (Button) rootView.findViewById(R.id.add_facebook);
        findFacebookButton = (Button) rootView.findViewById(R.id.find_facebook);

        addTwitterButton = (TwitterLoginButtonConnect) rootView.findViewById(R.id.add_twitter);
        removeTwitterButton = (Button) rootView.findViewById(R.id.remove_twitter);
        findTwitterButton = (Button) rootView.findViewById(R.id.find_twitter);

        addGoogleButton = (Button) rootView.findViewById(R.id.add_google);
        findGoogleButton = (Button) rootView.findViewById(R.id.find_google);

        facebookDivider = rootView.findViewById(R.id.fb_divider);
        twitterDivider = rootView.findViewById(R.id.twitter_divider);
        googleDivider = rootView.findViewById(R.id.google_divider);
        facebookPostAlert = (ImageView) rootView.findViewById(R.id.fb_post_alert);

        // Twitter and Google buttons get listeners unconditionally; the Facebook ones wait until
        // the network manager is known to exist.
        removeTwitterButton.setOnClickListener(this);
        findTwitterButton.setOnClickListener(this);
        addGoogleButton.setOnClickListener(this);
        findGoogleButton.setOnClickListener(this);

        // The Twitter button's own callback starts the Twitter link flow, separate from the
        // library listeners used for Facebook.
        addTwitterButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                // Marks a Twitter sign-in in progress so it is not undone while loading user details
                twitterSignInPending = true;
                // Saving the token first lets the verify callback fall back to it if the session's
                // token is null.
                AppPreferences.saveTwitterAuthToken(twitterSessionResult.data.getAuthToken());
                // Verifies the new session to obtain the profile fields; includeEntities is true
                // and skipStatus is false.
                com.twitter.sdk.android.Twitter.getApiClient().getAccountService().verifyCredentials(Boolean.valueOf(true), Boolean.valueOf(false), new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.User>() {
                    @Override
                    public void success(Result<com.twitter.sdk.android.core.models.User> userResult) {
                        // Builds a link only while the activity is alive and the Twitter SDK still
                        // holds an active session.
                        if (activity != null && !activity.isFinishing() && com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession() != null) {
                            SocialUser socialUser = new SocialUser();
                            socialUser.setEmail(userResult.data.email);
                            socialUser.setDisplayName(userResult.data.name);
                            socialUser.setProfile_picture(userResult.data.profileImageUrl);
                            // The numeric Twitter id is sent as a string, which becomes twitterId
                            // in the link request.
                            socialUser.setSocial_id(Long.toString(userResult.data.id));
                            socialUser.setLocation(userResult.data.location);
                            socialUser.setUsername(userResult.data.screenName);

                            TwitterAuthToken authToken = twitterSessionResult.data.getAuthToken();
                            // Falls back to the token saved just above when the session returns
                            // none.
                            if (authToken == null) {
                                authToken = AppPreferences.getTwitterAuthToken();
                            }

                            AccessToken accessToken = new AccessToken(authToken.token, authToken.secret);
                            // Id 1 selects the TWITTER branch of onLoginSuccess, which posts the
                            // link to the server.
                            onLoginSuccess(1, socialUser, accessToken);
                        }
                    }

                    @Override
                    public void failure(TwitterException e) {
                        Log.e(getClass().toString(), "Error signing up with Twitter.", e);
                        // Clearing the flag lets a later profile load log out the unlinked session
                        // again.
                        twitterSignInPending = false;
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                // A failed sign-in only logs, since no pending flag was set yet.
                Log.e(getClass().toString(), "Couldn't login to Twitter.", e);
            }
        });

        ///instantiate network connections
        networkFragment = (com.github.gorbin.asne.core.SocialNetworkManager) getFragmentManager().findFragmentByTag(com.github.gorbin.asne.core.SocialNetworkManager.class.getName());
        //// FOR SOCIAL CONNECTIONS
        if (networkFragment != null) {
            // Every initialized network reports login, person and friends results to this
            // fragment, so Facebook logins continue in onLoginSuccess(int) and friend ids arrive
            // in OnGetFriendsIdComplete.
            for (com.github.gorbin.asne.core.SocialNetwork socialNetwork : networkFragment.getInitializedSocialNetworks()) {
                socialNetwork.setOnLoginCompleteListener((com.github.gorbin.asne.core.listener.OnLoginCompleteListener) this);
                socialNetwork.setOnRequestSocialPersonCompleteListener((com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener) this);
                socialNetwork.setOnRequestGetFriendsCompleteListener((com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener) this);
            }
            // Facebook controls are clickable only when the manager exists, since every Facebook
            // path dereferences it.
            addFacebookButton.setOnClickListener(this);
            findFacebookButton.setOnClickListener(this);
            facebookPostAlert.setOnClickListener(this);
        }

        // Load the user's linked social providers
        loadUserDetails();

        // The profile request started above fills the rows asynchronously after this view is
        // returned.
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be MainActivity; registering here means Google sign-in and friend results
        // reach this fragment only between onResume and onStop.
        googleHelper = (MainActivity) activity;
        googleHelper.setSocialCallback((SocialLoginCallback) this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (googleHelper != null) {
            // Unregistering keeps the activity from calling back into a stopped fragment.
            googleHelper.setSocialCallback(null);
            googleHelper = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops all pending link, unlink and profile requests so none of them touch views after
        // destruction.
        subscriptions.unsubscribe();

        // Dismissing a still-showing dialog avoids leaking its window with the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires an AppCompatActivity host; the cast fails otherwise.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        googleHelper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Twitter login button needs the activity result to complete its OAuth flow; without
        // this its callback never fires.
        addTwitterButton.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates one provider row to linked or unlinked; it does not call the server.
     */
    @Override
    public void onLoginStateChanged(int socialNetworkId, boolean isLoggedIn) {
        /** For setting UI **/
        String connectBtnString = "Unlink";
        // Linked rows read "Unlink" with the find button and divider visible; unlinked rows read
        // "Connect" with both gone. For example, (3, false) hides the Google find button and
        // divider and labels addGoogleButton "Connect".
        int visibility = View.VISIBLE;
        if (!isLoggedIn) {
            connectBtnString = "Connect";
            visibility = View.GONE;
        }

        Log.v("SettingRow", "id:" + socialNetworkId + "connected:" + isLoggedIn);

        // Facebook also toggles the post-permission alert.
        if (socialNetworkId == 4) {
            findFacebookButton.setVisibility(visibility);
            facebookDivider.setVisibility(visibility);

            addFacebookButton.setText(connectBtnString);

            // Requires network 4 to be the Facebook implementation, because postAllowed exists
            // only there.
            com.github.gorbin.asne.facebook.FacebookSocialNetwork fbNetwork = (com.github.gorbin.asne.facebook.FacebookSocialNetwork) networkFragment.getSocialNetwork(4);

            // Example: logged in but without post permission shows the alert; logged out always
            // hides it.
            if (isLoggedIn && !fbNetwork.postAllowed()) {
                facebookPostAlert.setVisibility(View.VISIBLE);
            } else {
                facebookPostAlert.setVisibility(View.GONE);
            }

        } else if (socialNetworkId == 1) {
            //Twitter call apis in internal activities on some devices. If the user
            //has elected to turn on the 'Don't keep activities in the developer options'
            //Twitter login will always fail. So, detect if this option is enabled and
            //disable the flow if it is turned on.
            boolean alwaysFinishActivities = Settings.System.getInt(activity.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
            // A valid session lets the normal layout show even when the developer setting is on.
            boolean hasValidTwitterSession = SocialNetworkUtils.hasValidTwitterSession();
            // With the setting on and no session, add and find are hidden and the remove button
            // becomes "Connect"; its new listener replaces the one set in onCreateView, so for
            // this view it shows the warning instead of unlinking.
            if (alwaysFinishActivities && !hasValidTwitterSession) {
                addTwitterButton.setVisibility(View.GONE);
                findTwitterButton.setVisibility(View.GONE);
                removeTwitterButton.setVisibility(View.VISIBLE);
                removeTwitterButton.setText("Connect");
                removeTwitterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showActivitiesWarning(activity, SocialNetworkUtils.getSocialNetworkName(1));
                    }
                });
            } else {
                // Twitter swaps two separate buttons instead of relabeling one, because adding
                // uses the Twitter SDK login button.
                findTwitterButton.setVisibility(visibility);
                twitterDivider.setVisibility(visibility);

                if (isLoggedIn) {
                    addTwitterButton.setVisibility(View.GONE);
                    removeTwitterButton.setVisibility(View.VISIBLE);
                } else {
                    removeTwitterButton.setVisibility(View.GONE);
                    addTwitterButton.setVisibility(View.VISIBLE);
                }

            }

        } else if (socialNetworkId == 3) {
            // Google mirrors the generic rule: find button and divider follow visibility, and the
            // add button is relabeled.
            findGoogleButton.setVisibility(visibility);
            googleDivider.setVisibility(visibility);

            addGoogleButton.setText(connectBtnString);
        }

    }


    /**
     * Dispatches on the clicked view's id; unknown ids do nothing.
     */
    @Override
    public void onClick(View view) {
        int networkId;
        switch (view.getId()) {
            case R.id.fb_post_alert:
                // Asking first lets the user decline a new Facebook login.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("In order for the Stre.am to work properly, you must grant post permissions for Facebook. Would you like to do this now?")
                        .setTitle("Alert");
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A connected session is logged out before logging in again so the login
                        // prompt runs afresh; the result runs through onLoginSuccess(int), which
                        // links the account again.
                        if (networkFragment.getSocialNetwork(4).isConnected() == false) {
                            networkFragment.getSocialNetwork(4).requestLogin((com.github.gorbin.asne.core.listener.OnLoginCompleteListener) AccountSettingsFragment.this);
                        } else {
                            networkFragment.getSocialNetwork(4).logout();
                            networkFragment.getSocialNetwork(4).requestLogin((com.github.gorbin.asne.core.listener.OnLoginCompleteListener) AccountSettingsFragment.this);
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            // The progress dialog is dismissed by networkListener's error path or by
            // onFriendsLoaded.
            case R.id.find_facebook:
                networkId = 4;
                // Cancels any earlier person request so only one friend search runs at a time.
                networkFragment.getSocialNetwork(networkId).cancelGetCurrentPersonRequest();

                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
                // A null user id asks for the logged-in person; the answer goes to networkListener
                // instead of this fragment.
                networkFragment.getSocialNetwork(networkId).requestSocialPerson(null, networkListener);
                break;
            case R.id.add_facebook:
                //Check if user signed up with facebook.
                networkId = 4;
                // The provider name is compared with the names in linkedUser's socialProviders.
                String networkProvider = SocialNetworkUtils.getSocialNetworkName(networkId);
                // The decision needs the server profile, so nothing happens until loadUserDetails
                // has filled linkedUser.
                if (linkedUser != null) {
                    if (linkedUser.getSocialProviders() != null && linkedUser.getSocialProviders().contains(networkProvider)) {
                        //User has a facebook account linked.
                        //User just has a facebook token, no facebook session. Either that or an error occurred.
                        if (linkedUser.getSocialProviders().contains(networkProvider) && !networkFragment.getSocialNetwork(networkId).isConnected()) {
                            // Facebook login cannot finish when the system destroys activities, so
                            // the warning replaces the login.
                            boolean alwaysFinishActivities = Settings.System.getInt(activity.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
                            if (alwaysFinishActivities) {
                                showActivitiesWarning(activity, SocialNetworkUtils.getSocialNetworkName(4));
                                return;
                            }
                            // Clearing outstanding requests and any pending login keeps only this
                            // login active.
                            networkFragment.getSocialNetwork(networkId).cancelAll();
                            networkFragment.getSocialNetwork(networkId).cancelLoginRequest();
                            networkFragment.getSocialNetwork(networkId).requestLogin((com.github.gorbin.asne.core.listener.OnLoginCompleteListener) this);
                            // Marks the link as in flight so a profile load meanwhile does not log
                            // this session out.
                            facebookLinkPending = true;
                        } else {
                            // A facebook session exists: close it, then unlink the account.
                            if (networkFragment.getSocialNetwork(networkId).isConnected()) {
                                networkFragment.getSocialNetwork(networkId).cancelAll();
                                networkFragment.getSocialNetwork(networkId).cancelLoginRequest();
                                networkFragment.getSocialNetwork(networkId).logout();
                            }

                            // Unlinking reaches the server even when no local session existed.
                            unlinkSocialAccount(4);
                        }

                    } else {
                        // Not linked on the server: same developer-setting check before any login
                        // starts.
                        boolean alwaysFinishActivities = Settings.System.getInt(activity.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
                        if (alwaysFinishActivities) {
                            showActivitiesWarning(activity, SocialNetworkUtils.getSocialNetworkName(4));
                            return;
                        }
                        //User doesn't have a facebook account. Does not have a facebook token
                        if (networkFragment.getSocialNetwork(networkId).isConnected()) {
                            networkFragment.getSocialNetwork(networkId).logout();
                            networkFragment.getSocialNetwork(networkId).cancelLoginRequest();

                            // Logs in only if the logout took effect; a session that survived
                            // logout gives an error toast and no login.
                            if (!networkFragment.getSocialNetwork(networkId).isConnected()) {
                                networkFragment.getSocialNetwork(networkId).requestLogin((com.github.gorbin.asne.core.listener.OnLoginCompleteListener) this);
                                facebookLinkPending = true;
                            } else {
                                Toast.makeText(activity, "An error occurred", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            //Bring up global login manager for facebook.
                            networkFragment.getSocialNetwork(networkId).cancelLoginRequest();
                            // The library's login prompt starts here, and a success continues in
                            // onLoginSuccess(int).
                            networkFragment.getSocialNetwork(networkId).requestLogin((com.github.gorbin.asne.core.listener.OnLoginCompleteListener) this);
                            facebookLinkPending = true;
                        }

                    }
                } else {
                    // Reached when the profile has not loaded, for example after a failed load.
                    Toast.makeText(activity, "Error has occurred", Toast.LENGTH_SHORT).show();
                }
                //If user is connecting, launch facebook login manager, await onLoginStateChange.
                break;

            case R.id.find_twitter:
                // The find button is visible only while Twitter is linked, and findTwitterFriends
                // reads the active session.
                Log.v("Find twitter clicked", "True");
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
                findTwitterFriends();
                break;

            case R.id.remove_twitter:
                // Without a valid session the click does nothing, leaving the server link
                // untouched.
                if (SocialNetworkUtils.hasValidTwitterSession()) {
                    unlinkTwitter();
                }
                break;

            case R.id.find_google:
                // The friend list comes from the host activity; onFriendsLoaded and
                // onLoginCancelled both dismiss this dialog.
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
                googleHelper.loadGoogleFriends();
                break;
            case R.id.add_google:
                // isGoogleConnected() false starts Google sign-in, and true signs out and unlinks. A
                // null googleHelper ignores the click.
                if (googleHelper != null) {
                    if (!googleHelper.isGoogleConnected()) {
                        startGoogleSignIn();
                    } else {
                        signOutGoogle();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoginCancelled() {
        // Checks isShowing so a cancel arriving with no visible dialog does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Clears the saved token and the SDK session, asks the server to unlink, and updates the row
     * immediately without waiting for the reply.
     */
    private void unlinkTwitter() {
        AppPreferences.saveTwitterAuthToken((TwitterAuthToken) null);
        com.twitter.sdk.android.Twitter.logOut();
        unlinkSocialAccount(1);
        onLoginStateChanged(1, false);
    }

    /**
     * Sign-in runs in the host activity; a successful link continues through the
     * SocialLoginCallback registered in onResume.
     */
    private void startGoogleSignIn() {
        googleHelper.signInWithGoogle();
    }

    /**
     * Signs out locally before the server unlink, so the row shows unlinked even if the server
     * call fails; loadUserDetails cleanup and a failed Google link both end up here.
     */
    private void signOutGoogle() {
        Log.v("Google+", "SignedOut");
        googleHelper.signOutOfGoogle();
        unlinkSocialAccount(3);
        onLoginStateChanged(3, false);
    }

    /**
     * Fetches one page of up to 1000 followed-account ids and passes them as strings to the friend
     * search screen.
     */
    public void findTwitterFriends() {
        final ArrayList<String> friendIds = new ArrayList<String>();
        // Uses the active Twitter session's user id, so it must only run while a session exists.
        long userId = ((TwitterSession) com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession()).getUserId();
        TwitterFriendsClient friendsService =
                new TwitterFriendsClient(com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession());
        // Cursor -1 requests the first page and 1000 is the page size; only this first page is
        // fetched.
        friendsService.getFriendsService().show(userId, -1L, 1000, new Callback<TwitterFriendsClient.FriendIdsResponse>() {
            @Override
            public void success(TwitterFriendsClient.FriendIdsResponse friendsIdsResult, Response response) {
                // Ids are converted with String.valueOf, for example 12345 to "12345".
                for (Long friendId : friendsIdsResult.ids) {
                    friendIds.add(String.valueOf(friendId));
                }
                // Show friends with links to Twitter
                if (friendsIdsResult.nextCursor == 0) {
                    showTwitterFriends(friendIds, false);
                } else {
                    // User has more than a thousand friends. Need to display a warning
                    showTwitterFriends(friendIds, true);
                }
            }

            @Override
            public void failure(RetrofitError e) {
                // Skips UI work if the fragment left its activity before the response arrived.
                if (isAdded() && activity != null) {
                    progressDialog.dismiss();
                    // Work around to detect rate limit exceeded
                    if (e.getResponse() != null && e.getResponse().getStatus() == 429) {
                        Toast.makeText(activity,
                                "Rate limit exceeded", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity,
                                "Error getting list of friends from Twitter", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Only pushes the friend screen while attached, since the fragment transaction needs a live
     * fragment manager.
     */
    void showTwitterFriends(ArrayList<String> friendIds, boolean limitExceeded) {
        if (isAdded()) {
            progressDialog.dismiss();
            onFriendsLoaded(1, friendIds, true, limitExceeded);
        }
    }

    /**
     * This replaces the container content with FindUsersFragment and adds it to the back stack, so
     * Back returns here.
     */
    @Override
    public void onFriendsLoaded(int socialNetworkId, ArrayList<String> friendIds, boolean backEnabled, boolean isLimitExceeded) {
        // Dismisses again because some callers, such as OnGetFriendsIdComplete, do not dismiss
        // first.
        progressDialog.dismiss();
        String providerName = SocialNetworkUtils.getSocialNetworkName(socialNetworkId);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The provider name is derived from the id and handed to FindUsersFragment with the ids
        // and both flags.
        transaction.add(R.id.container, FindUsersFragment.newInstance(providerName, friendIds, backEnabled, isLimitExceeded));
        transaction.addToBackStack("FindUsersFragment");
        transaction.commit();
    }

    /**
     * Links a provider account for the stored user. For Twitter id 12345 the body is
     * {"socialProviders":["TWITTER"],"twitterId":"12345"}, sent with the social token and secret.
     * A JSON error returns before any request, and an id other than 1, 3 or 4 sends an empty
     * object.
     */
    @Override
    public void onLoginSuccess(int socialNetworkId, SocialUser socialUser, AccessToken accessToken) {
        JSONObject socialOauthDescription = new JSONObject();
        JSONArray socialProviders = new JSONArray();

        // The factory turns the provider token into the token and secret fields the request needs.
        SocialUserAuthResponse mAuthResponse =
                AuthResponseFactory.buildAuthResponseFromToken(socialNetworkId, socialUser, accessToken);

        if (socialNetworkId == 3) {
            try {
                socialProviders.put("GOOGLE");
                socialOauthDescription.put("socialProviders", socialProviders);
                socialOauthDescription.put("googleId", socialUser.getSocial_id());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } else if (socialNetworkId == 1) {
            try {
                socialProviders.put("TWITTER");
                socialOauthDescription.put("socialProviders", socialProviders);
                socialOauthDescription.put("twitterId", socialUser.getSocial_id());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } else if (socialNetworkId == 4) {
            try {
                socialProviders.put("FACEBOOK");
                socialOauthDescription.put("socialProviders", socialProviders);
                socialOauthDescription.put("fbId", socialUser.getSocial_id());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }

        // Uses the stored user's id and the current authorization header; observing on the main
        // thread lets the subscriber touch views and dialogs.
        subscriptions.add(ServiceClient.getInstance().getTokenService()
                .obtainAdditionalSocialToken(StreamApiCallbacks.getAuthorizationHeader(),
                        mAuthResponse.getSocialTokenResponse().getToken(),
                        mAuthResponse.getSocialTokenResponse().getTokenSecret(),
                        AppPreferences.getUser().getId(),
                        new TypedJsonString(socialOauthDescription.toString()))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<UserAuthResponse>() {
                    @Override
                    public void onCompleted() {
                        // Normal completion ends the in-flight window, so later profile loads may
                        // clean up sessions again.
                        twitterSignInPending = false;
                        facebookLinkPending = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Flags are cleared on error too, so a failed link does not block future
                        // cleanup.
                        twitterSignInPending = false;
                        facebookLinkPending = false;
                        // Only RetrofitError produces a dialog; other errors end silently with the
                        // progress dialog left to other paths.
                        if (e instanceof RetrofitError) {
                            showLinkError((RetrofitError) e);
                        }
                        // Undo the Google sign-in when linking it failed
                        if (socialNetworkId == 3 && googleHelper != null && googleHelper.isGoogleConnected()) {
                            signOutGoogle();
                        }
                    }

                    @Override
                    public void onNext(UserAuthResponse userAuthResponse) {
                        //Callback + Unlock UI
                        AppPreferences.saveOAuthToken(userAuthResponse.getOauth());
                        AppPreferences.saveUser(userAuthResponse.getUser());
                        linkedUser = userAuthResponse.getUser();
                        currentUser = userAuthResponse.getUser();
                        onLoginStateChanged(socialNetworkId, true);
                        DialogHelper.hideProgressDialog(progressDialog);
                        Toast.makeText(activity, R.string.social_link_success, Toast.LENGTH_SHORT).show();
                    }
                })
        );
    }

    /**
     * Removes the given social provider from the user's account.
     *
     * @param networkId of the social network being unlinked from.
     */
    public void unlinkSocialAccount(int networkId) {
        // Builds a body naming only the provider to remove, for example
        // {"socialProviders":["GOOGLE"]}; a JSON error returns before sending, and an id other
        // than 1, 3 or 4 sends an empty object.
        JSONArray socialProviders = new JSONArray();
        JSONObject userData = new JSONObject();

        if (networkId == 3) {
            try {
                socialProviders.put("GOOGLE");
                userData.put("socialProviders", socialProviders);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } else if (networkId == 1) {
            try {
                socialProviders.put("TWITTER");
                userData.put("socialProviders", socialProviders);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } else if (networkId == 4) {
            try {
                socialProviders.put("FACEBOOK");
                userData.put("socialProviders", socialProviders);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        //Disable social provider on settings
        subscriptions.add(ServiceClient.getInstance().getTokenService()
                .removeSocialToken(StreamApiCallbacks.getAuthorizationHeader(),
                        AppPreferences.getUser().getId(),
                        new TypedJsonString(userData.toString()))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<UserAuthResponse>() {
                    // Completion needs no work; all state changes happen in onNext.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only RetrofitError is shown; for example an ERROR_NO_LOGINS reply gives
                        // the "Unlink Notice" dialog.
                        if (e instanceof RetrofitError) {
                            showLinkError((RetrofitError) e);
                        }
                    }

                    @Override
                    public void onNext(UserAuthResponse userAuthResponse) {
                        // Marks the row unlinked, then stores the server's updated user and token
                        // as the new current state.
                        onLoginStateChanged(networkId, false);
                        //Callback + Unlock UI
                        AppPreferences.saveOAuthToken(userAuthResponse.getOauth());
                        AppPreferences.saveUser(userAuthResponse.getUser());
                        linkedUser = userAuthResponse.getUser();
                        currentUser = userAuthResponse.getUser();
                        DialogHelper.hideProgressDialog(progressDialog);
                        Toast.makeText(activity, R.string.social_unlink_success, Toast.LENGTH_SHORT).show();
                    }
                }));
        // Shown after the request is subscribed; onNext or showLinkError hides it.
        progressDialog.setMessage(getString(R.string.logging_out));
        progressDialog.show();
    }

    /**
     * Turns a failed link or unlink into one of four dialogs chosen by the server's error code.
     * Network-kind RetrofitErrors and unparseable bodies leave code and message null, which
     * selects the generic dialog.
     */
    void showLinkError(Exception e) {
        DialogHelper.hideProgressDialog(progressDialog);
        String errorCode = null;
        String errorMessage = null;

        // An ApiException gives an empty code unless both its ApiError and message exist, so
        // partial errors fall to the generic dialog.
        if (e instanceof ApiException) {
            ApiError apiError = ((ApiException) e).getApiError();
            errorCode = "";
            if (apiError != null && e.getMessage() != null) {
                errorCode = apiError.getErrorCode();
                errorMessage = e.getMessage();
            }
        } else if (e instanceof RetrofitError) {
            if (((RetrofitError) e).getKind() != RetrofitError.Kind.NETWORK) {
                RetrofitError retrofitError = (RetrofitError) e;
                try {
                    // Any failure here, such as a null response, a body that is not a
                    // TypedByteArray or a missing field, is swallowed and leaves both values null.
                    String retJson = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                    Log.v("Error retrofit", retJson);
                    // Expects a body like
                    // {"errorMessage":"...","errorCode":"NO_SUCH_USER","success":false}; all three
                    // fields are required.
                    JSONObject jsonObject = new JSONObject(retJson);
                    ApiError apiError = new ApiError(jsonObject.getString("errorMessage"),
                            jsonObject.getString("errorCode"),
                            jsonObject.getBoolean("success"));

                    errorCode = apiError.getErrorCode();
                    errorMessage = apiError.getErrorMessage();
                } catch (Exception retror) {
                    //Fall back no error message.
                }
            }
        }

        // Each named case needs both code and message; for example code NO_SUCH_USER with a null
        // message falls to the generic dialog.
        if (errorCode != null && errorMessage != null && errorCode.equals("NO_SUCH_USER")) {
            AlertDialog.Builder errorDialog = DialogHelper.createAlertDialog(activity,
                    "Account not found", errorMessage,
                    new DismissClickListener());
            errorDialog.show();
        } else if (errorCode != null && errorMessage != null && errorCode.equals("WRONG_SOCIAL_PROVIDER")) {
            AlertDialog.Builder errorDialog = DialogHelper.createAlertDialog(activity,
                    "Sign in failed", errorMessage,
                    new DismissClickListener());
            errorDialog.show();
        } else if (errorCode != null && errorMessage != null && errorCode.equals("ERROR_NO_LOGINS")) {
            // This case ignores the server message and shows fixed text.
            AlertDialog.Builder errorDialog = DialogHelper.createAlertDialog(activity,
                    "Unlink Notice",
                    "This social account has been unlinked from social features on this device. " +
                            "You will still be able to use this account for authentication. To remove the social account " +
                            "entirely, please add a password to your Stre.am account, then unlink the social account.",
                    new DismissClickListener());
            errorDialog.show();
        } else {
            // The message may be null here, giving a dialog with only a title.
            AlertDialog.Builder errorDialog = DialogHelper.createAlertDialog(activity,
                    "Unknown failure occurred", errorMessage,
                    new DismissClickListener());
            errorDialog.show();
        }
    }


    /**
     * First step after a library login: requesting the current person leads to
     * onRequestSocialPersonSuccess, which sends the link.
     */
    @Override
    public void onLoginSuccess(int socialNetworkID) {
        networkFragment.getSocialNetwork(socialNetworkID).requestSocialPerson(null);
    }

    /**
     * Handles errors from the library listeners registered on each network.
     */
    @Override
    public void onError(int socialNetworkId, String requestID, String errorMessage, Object data) {
        if (!getActivity().isFinishing()) {
            progressDialog.dismiss();

            // Only DNS resolution failures show the error dialog; other errors just hide progress.
            if (errorMessage != null && (errorMessage.contains("Unable to resolve host") || errorMessage.contains("net::ERR_NAME_NOT_RESOLVED"))) {
                DialogHelper.showDialogSafely(errorDialog);
            }
        }
    }

    /**
     * Runs after the manager sets up its networks, registering login and person listeners on each
     * one as onCreateView does.
     */
    @Override
    public void onSocialNetworkManagerInitialized() {
        for (com.github.gorbin.asne.core.SocialNetwork socialNetwork : networkFragment.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener((com.github.gorbin.asne.core.listener.OnLoginCompleteListener) this);
            socialNetwork.setOnRequestSocialPersonCompleteListener((com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener) this);
        }
    }

    /**
     * The array arrives as permissions and is passed on as the friend id list; null gives an empty
     * list, so the friend screen still opens.
     */
    @Override
    public void OnGetFriendsIdComplete(int socialNetworkId, String[] permissions) {
        if (!getActivity().isFinishing()) {
            ArrayList<String> finalPermissions = new ArrayList<>();
            if (permissions != null) {
                for (String perm : permissions) {
                    finalPermissions.add(perm);
                }
            }
            onFriendsLoaded(socialNetworkId, finalPermissions, true, false);
        }
    }

    @Override
    public void OnGetFriendsComplete(int socialNetworkId, ArrayList<SocialPerson> socialPersons) {

    }

    /**
     * Completes a library login by turning the person into a SocialUser and forwarding the
     * network's token and secret to onLoginSuccess. The cast requires a FacebookPerson, for its
     * city field, so this path serves network 4.
     */
    @Override
    public void onRequestSocialPersonSuccess(int networkId, SocialPerson socialPerson) {
        com.github.gorbin.asne.core.SocialNetwork socialNetwork = networkFragment.getSocialNetwork(networkId);
        FacebookPerson facebookPerson = (FacebookPerson) socialPerson;

        SocialUser socialUser = new SocialUser();
        socialUser.setEmail(socialPerson.email);
        socialUser.setProfile_picture(socialPerson.profileURL);
        socialUser.setSocial_id(socialPerson.id);
        socialUser.setDisplayName(socialPerson.name);
        socialUser.setLocation(facebookPerson.city);

        AccessToken accessToken = new AccessToken(socialNetwork.getAccessToken().token,
                socialNetwork.getAccessToken().secret);


        onLoginSuccess(networkId, socialUser, accessToken);
    }

    /**
     * Inflates the settings menu; setHasOptionsMenu in onCreateView enables it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_account_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button.
                activity.onBackPressed();
                return true;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The server profile's socialProviders list decides every row here. A provider shows as linked
     * only when the local SDK also holds a session: Twitter by hasValidTwitterSession, Google by
     * googleHelper.isGoogleConnected(), Facebook by f(). After that, a local session whose provider is
     * missing from the profile is ended, unless a link for it is still in flight. With a null or
     * empty provider list, no row is touched and no cleanup runs.
     */
    private void loadUserDetails() {
        // The progress dialog is shown only when a request is actually started.
        if (subscriptions != null) {
            progressDialog.show();
            // Loads the profile of the stored user id with the current authorization header,
            // delivering results on the main thread.
            subscriptions.add(ServiceClient.getInstance().getUserService()
                    .getDetailedUserById(StreamApiCallbacks.getAuthorizationHeader(), AppPreferences.getUser().getId())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new AbstractCallback<DetailedUserList>() {
                        @Override
                        public void onError(Throwable e) {
                            // On failure the retry dialog offers another loadUserDetails call.
                            if (isAdded()) {
                                progressDialog.dismiss();
                                retryDialog.show();
                            }
                        }

                        @Override
                        public void onSuccess(DetailedUserList detailedUserList) {
                            if (isAdded()) {
                                progressDialog.dismiss();
                                // Takes the first user in the reply as both the current and the
                                // linked user.
                                currentUser = detailedUserList.getUser()[0];
                                linkedUser = detailedUserList.getUser()[0];
                                List<String> providers = linkedUser.getSocialProviders();
                                if (providers != null && providers.size() > 0) {
                                    for (String provider : providers) {
                                        // Example: providers ["TWITTER","GOOGLE"] with a valid
                                        // Twitter session and Google disconnected mark Twitter
                                        // linked and give Google (3, false), so it reads
                                        // "Connect".
                                        int socialNetworkId = SocialNetworkUtils.getSocialNetworkId(provider);
                                        if (socialNetworkId == 1 && SocialNetworkUtils.hasValidTwitterSession()) {
                                            onLoginStateChanged(socialNetworkId, true);
                                        } else if (socialNetworkId == 3 && googleHelper != null && googleHelper.isGoogleConnected()) {
                                            onLoginStateChanged(socialNetworkId, true);
                                        } else if (socialNetworkId == 4 && networkFragment.getSocialNetwork(socialNetworkId).isConnected()) {
                                            onLoginStateChanged(socialNetworkId, true);
                                        } else {
                                            onLoginStateChanged(socialNetworkId, false);
                                        }
                                    }
                                    // Clean up if client sdk thinks something is logged in, but the user no longer has it in his profile
                                    if (!providers.contains("FACEBOOK") && networkFragment.getSocialNetwork(4).isConnected() && !facebookLinkPending) {
                                        networkFragment.getSocialNetwork(4).logout();
                                    }
                                    if (!providers.contains("TWITTER") && SocialNetworkUtils.hasValidTwitterSession() && !twitterSignInPending) {
                                        // unlinkTwitter also sends a server unlink and clears the
                                        // saved token.
                                        unlinkTwitter();
                                    }
                                    if (!providers.contains("GOOGLE") && googleHelper != null && googleHelper.isGoogleConnected()) {
                                        // Google has no pending flag, so a signed-in Google
                                        // account missing from the profile is signed out and
                                        // unlinked here.
                                        signOutGoogle();
                                    }
                                }
                            }
                        }
                    })
            );
        }
    }

    /**
     * Warns that a provider's login fails while the system setting destroys activities. The name
     * is lowercased then capitalized, so "FACEBOOK" becomes "Facebook".
     */
    public void showActivitiesWarning(Context context, String access) {
        access = org.apache.commons.lang3.text.WordUtils.capitalize(access.toLowerCase());
        AlertDialog.Builder activitiesDialog = new AlertDialog.Builder(context);
        activitiesDialog.setTitle("Error Occurred");
        activitiesDialog.setMessage(access + " login will not work if " +
                "\"Don't keep activities\" is turned on in the developer options.");
        activitiesDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The OK button only dismisses; nothing else changes.
        activitiesDialog.create().show();
    }
}
