/*
 * Runs the login and sign-up screens and turns a Facebook, Twitter or Google+ sign-in into an app
 * OAuth token. The "reason" intent extra picks the first fragment, and the fragments then call
 * back into this activity: setCurrentScreen sets currentFragment, and loginWithSocialNetwork and
 * signInWithGoogle start a network login. Finished network logins reach
 * onRequestSocialPersonSuccess (ASNE and Twitter) or requestSocialToken (Google+), which send the
 * identity to the server. Server answers arrive as Otto events: a UserAuthResponse saves the
 * session and restarts into MainActivity, and an ErrorEvent shows a dialog or opens
 * ConfirmEmailFragment, depending on currentFragment. Bus events are received only between
 * onResume and onPause.
 */
package com.melrator.stream.Login.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.github.gorbin.asne.core.persons.SocialPerson;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.melrator.stream.Api.ApiError;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Api.TokenApi;
import com.melrator.stream.Api.GoogleAuthHelper;
import com.melrator.stream.Api.impl.ApiServiceImpl;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Common.ApiConfig;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.DeviceToken;
import com.melrator.stream.Model.ErrorEvent;
import com.melrator.stream.Model.SocialUser;
import com.melrator.stream.Model.SocialUserAuthResponse;
import com.melrator.stream.Model.TwitterPerson;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.DeviceIdUtils;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.OffsetListener;
import com.melrator.stream.callback2.RefreshCallback;
import com.melrator.stream.callback2.TokenCallback;
import com.melrator.stream.callback2.ValueConsumer;
import com.melrator.stream.callback.SocialLoginCallback;
import com.melrator.stream.callback.VideoControls;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.Iterator;

public class AuthenticateDelegateActivity extends GcmRegistrationActivity
    implements com.github.gorbin.asne.core.listener.OnLoginCompleteListener, com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener,
    com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
    com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, VideoControls, RefreshCallback, OffsetListener {

  /**
   * Static, so it outlives this instance; onCreate and onResume look it up again by its fragment
   * tag, and onDestroy clears it only while it is still the fragment attached here.
   */
  public static com.github.gorbin.asne.core.SocialNetworkManager socialNetworkManager;

  /**
   * Sends the social link request in onRequestSocialPersonSuccess; its results come back through
   * AuthCallback.
   */
  private TokenApi apiService = new ApiServiceImpl();

  /**
   * Holds this same activity once onCreate runs; it is the Facebook network's activity, the
   * analytics source and the liveness check in the Twitter callback.
   */
  android.support.v7.app.AppCompatActivity activity;
  android.support.v7.app.AlertDialog errorDialog;
  ProgressDialog progressDialog;

  /**
   * This field, socialToken and socialNetworkIdValue are written by each AuthCallback constructor
   * (socialToken always as null) and read by postErrorResponse when an ErrorEvent carries no
   * response.
   */
  SocialPerson socialPerson;
  com.github.gorbin.asne.core.AccessToken socialToken;
  int socialNetworkIdValue;

  /**
   * Copied from the launch extras in onCreate; username decides between the social and email
   * sign-up screens when reason is 0.
   */
  String username;
  String password;
  String email;
  /**
   * getInt returns 0 for a missing key, so once an extras bundle exists reason and socialNetworkId
   * are never null, and a missing "reason" takes the sign-up branch.
   */
  Integer reason;
  Integer socialNetworkId;

  private ProgressDialog twitterProgressDialog;
  /**
   * Stays 0 until a fragment calls setCurrentScreen; onRequestSocialPersonSuccess,
   * postErrorResponse and requestSocialToken act only on the values 15 and 16.
   */
  private int currentFragment = 0;
  private boolean socialNetworksReady = false;

  // Google+ state
  private boolean googleResolutionPending = false;
  /**
   * True from signInWithGoogle's connect until onConnected or an unresolvable failure. onStart
   * also connects the client, so this flag keeps onConnected from requesting a token and
   * onConnectionFailed from opening resolution UI unless the user asked to sign in;
   * googleResolutionPending blocks a second resolution while one is on screen.
   */
  private boolean googleConnecting = false;
  private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
  private ProgressDialog googleProgressDialog;

  // Dialogs
  private android.support.v7.app.AlertDialog bannedDialog;

  /**
   * -1 means no action; onRetry passes only values of 0 or more on to MainActivity under the same
   * "ACTION" key.
   */
  private int pendingAction = -1;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container_only);
    context = this;
    activity = this;

    // Create error dialog
    errorDialog = DialogHelper.createAlertDialogWithButton(context, "Error",
        "Connection error occurred.", "Dismiss", new DismissClickListener()).create();

    // Create ProgressDialog
    progressDialog = DialogHelper.createProgressDialog(context, "Logging in...");
    progressDialog.setCanceledOnTouchOutside(false);

    // Shown by loginWithSocialNetwork for network 1 and closed in onRequestSocialPersonSuccess or
    // onError; not cancelable, so the user cannot dismiss it.
    twitterProgressDialog = new ProgressDialog(this);
    twitterProgressDialog.setMessage("Connecting to Twitter");
    twitterProgressDialog.setCancelable(false);

    // Get Our Application's GCM Registration if possible
    boolean playServices = checkPlayServices();
    // With Play services present, the stored GCM registration id is read and, when empty, a
    // background registration starts; registrationId is later sent with the link and token
    // requests.
    if(playServices) {
      gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
      registrationId = getRegistrationId(context);

      if (registrationId.isEmpty()) {
        registerInBackground();
      }
    }

    // Initialize ASNE manager
    Fragment fragment =
        getSupportFragmentManager().findFragmentByTag(com.github.gorbin.asne.core.SocialNetworkManager.class.getName());

    // A manager left by an earlier instance is removed, and executePendingTransactions applies the
    // removal at once so the lookup below finds nothing and a fresh manager is built for this
    // activity.
    if (fragment != null) {
      getSupportFragmentManager().beginTransaction().remove(fragment).commit();
      getSupportFragmentManager().executePendingTransactions();
      socialNetworkManager = null;
      socialNetworksReady = false;
    }
    socialNetworkManager = (com.github.gorbin.asne.core.SocialNetworkManager) getSupportFragmentManager().findFragmentByTag(
        com.github.gorbin.asne.core.SocialNetworkManager.class.getName());
    if (socialNetworkManager == null) {
      socialNetworkManager = new com.github.gorbin.asne.core.SocialNetworkManager();
      com.github.gorbin.asne.facebook.FacebookSocialNetwork fbNetwork =
          new com.github.gorbin.asne.facebook.FacebookSocialNetwork(socialNetworkManager, activity,
              ApiConfig.FACEBOOK_PERMISSIONS);
      socialNetworkManager.addSocialNetwork(fbNetwork);

      // commit is asynchronous, so the manager is not yet attached when the listener below is set.
      getSupportFragmentManager().beginTransaction().add(socialNetworkManager, com.github.gorbin.asne.core.SocialNetworkManager.class.getName()).commit();
      // Every network gets this activity as its listener before socialNetworksReady turns true.
      // areSocialNetworksReady reports false until then.
      socialNetworkManager.setOnInitializationCompleteListener(new com.github.gorbin.asne.core.SocialNetworkManager.OnInitializationCompleteListener() {
        @Override public void onSocialNetworkManagerInitialized() {
          for (com.github.gorbin.asne.core.SocialNetwork n : socialNetworkManager.getInitializedSocialNetworks()) {
            n.setOnLoginCompleteListener(AuthenticateDelegateActivity.this);
            n.setOnRequestSocialPersonCompleteListener((com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener) AuthenticateDelegateActivity.this);
          }
          socialNetworksReady = true;
        }
      });
    }

    // Built here but connected only in onStart and disconnected in onPause; it asks for the Plus
    // API with the plus.login scope.
    googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
        .addConnectionCallbacks((com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks) this)
        .addOnConnectionFailedListener((com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener) this)
        .addApi(com.google.android.gms.plus.Plus.API)
        .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
        .build();

    // getInt defaults to 0 for "reason" and "socialNetworkId" and to -1 for "ACTION" when the keys
    // are missing.
    Bundle args = getIntent().getExtras();
    if(args != null) {
      username = args.getString("username");
      password = args.getString("password");
      email = args.getString("email");
      reason = args.getInt("reason");
      socialNetworkId = args.getInt("socialNetworkId");

      pendingAction = args.getInt("ACTION", -1);
    }

    // reason 1 opens SignInFragment for the network, 0 opens sign-up (social when no username,
    // else the email form prefilled, e.g. username "a" gives SignUpEmailFragment), 2 adds
    // ForgotPasswordFragment, anything else or no extras opens the home fragment. Each goes on the
    // back stack, which onBackPressed counts.
    if (reason != null && reason == 1) {
      android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction().replace(R.id.container,
          SignInFragment.newInstanceForNetwork(socialNetworkId),
          "AUTH_FRAGMENT_TAG").addToBackStack("SignInFragment").commit();
    } else if (reason != null && reason == 0) {
      if (username == null) {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
            .replace(R.id.container, SocialSignUpFragment.newInstanceWithNetwork(socialNetworkId),
                "AUTH_FRAGMENT_TAG")
            .addToBackStack("SignUpFragment")
            .commit();
      } else {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
            .replace(R.id.container, SignUpEmailFragment.newInstanceWithCredentials(username, password, email),
                "AUTH_FRAGMENT_TAG")
            .addToBackStack("SignUpEmailFragment")
            .commit();
      }
    } else if (reason != null && reason == 2) {
      android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction()
          .add(R.id.container, ForgotPasswordFragment.newInstance())
          .addToBackStack("ForgotPasswordFragment")
          .commit();
    } else {
      android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction().replace(R.id.container, AuthenticateDelegateFragment.newInstance(),
          "AUTH_FRAGMENT_TAG").addToBackStack("StreamHomeFragment").commit();
    }
  }

  @Override protected void onStart() {
    super.onStart();

    // Connect to the Google+ Client
    if(googleApiClient != null && checkPlayServices()) {
      googleApiClient.connect();
    }
  }

  @Override protected void onPause() {
    super.onPause();

    // Disconnect Google+ Client
    if(googleApiClient != null && checkPlayServices()) {
      googleApiClient.disconnect();
    }

    // After this, ErrorEvent and UserAuthResponse posts are not delivered to this activity until
    // onResume registers it again.
    OttoBusProvider.unregister(this);
  }

  @Override protected void onResume() {
    super.onResume();
    OttoBusProvider.register(this);

    // An "EXIT" extra closes the activity as soon as it resumes.
    if (getIntent().getBooleanExtra("EXIT", false)) {
      finish();
    }

    // Rebuilds the manager the same way onCreate does if its fragment is no longer found, for
    // example after onDestroy cleared the static field.
    socialNetworkManager = (com.github.gorbin.asne.core.SocialNetworkManager) getSupportFragmentManager().findFragmentByTag(
        com.github.gorbin.asne.core.SocialNetworkManager.class.getName());
    if (socialNetworkManager == null) {
      socialNetworkManager = new com.github.gorbin.asne.core.SocialNetworkManager();
      com.github.gorbin.asne.facebook.FacebookSocialNetwork fbNetwork =
          new com.github.gorbin.asne.facebook.FacebookSocialNetwork(socialNetworkManager, activity,
              ApiConfig.FACEBOOK_PERMISSIONS);
      socialNetworkManager.addSocialNetwork(fbNetwork);

      getSupportFragmentManager().beginTransaction().add(socialNetworkManager, com.github.gorbin.asne.core.SocialNetworkManager.class.getName()).commit();
      socialNetworkManager.setOnInitializationCompleteListener(new com.github.gorbin.asne.core.SocialNetworkManager.OnInitializationCompleteListener() {
        @Override public void onSocialNetworkManagerInitialized() {
          for (com.github.gorbin.asne.core.SocialNetwork n : socialNetworkManager.getInitializedSocialNetworks()) {
            n.setOnLoginCompleteListener(AuthenticateDelegateActivity.this);
            n.setOnRequestSocialPersonCompleteListener((com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener) AuthenticateDelegateActivity.this);
          }
          socialNetworksReady = true;
        }
      });
    }
  }

  @Override protected void onStop() {
    super.onStop();
    // Closes the error and banned dialogs when the activity leaves the screen; other dialogs built
    // from builders are not held in fields.
    if (errorDialog != null && errorDialog.isShowing()) {
      errorDialog.dismiss();
    }
    if (bannedDialog != null && bannedDialog.isShowing()) {
      bannedDialog.dismiss();
    }
  }

  @Override public void onBackPressed() {
    int size = getSupportFragmentManager().getBackStackEntryCount();
    SocialSuggestionsFragment socialSuggestionsFragment =
        (SocialSuggestionsFragment) getSupportFragmentManager().findFragmentByTag("SocialSuggestionsFragment");
    SuggestedUsersFragment popularSuggestionsFragment =
        (SuggestedUsersFragment) getSupportFragmentManager().findFragmentByTag("PopularSuggestionsFragment");

    // With a suggestions screen visible, back leaves for MainActivity through onRetry. Every
    // starting fragment was put on the back stack, so a count of 1 means only that fragment
    // remains and the activity finishes rather than popping to an empty container.
    if ((socialSuggestionsFragment != null && socialSuggestionsFragment.isVisible()) || (
        popularSuggestionsFragment != null
            && popularSuggestionsFragment.isVisible())) {
      onRetry();
    } else if (size > 1) {
      super.onBackPressed();
    } else {
      finish();
    }
  }

  @Override public void onLoginSuccess(int networkId) {
    Log.v("Login Success", "True");
    // Network 1 is handled with the Twitter SDK: the verified account is copied into a
    // TwitterPerson and passed straight to onRequestSocialPersonSuccess. Other networks ask ASNE
    // for the person, which answers through the listener set at initialization.
    if (networkId == 1) {
      //Twitter
      final TwitterPerson person = new TwitterPerson();
      com.twitter.sdk.android.Twitter.getApiClient().getAccountService().verifyCredentials(true, false,
          new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.User>() {
        @Override public void success(
            com.twitter.sdk.android.core.Result<com.twitter.sdk.android.core.models.User> result) {
          // The Twitter callback is asynchronous, so the person is used only if the activity has
          // not started finishing.
          if (activity != null && !activity.isFinishing()) {
            person.name = result.data.name;
            person.id = Long.toString(result.data.id);
            person.avatarURL = result.data.profileImageUrl;
            person.profileURL = result.data.url;
            person.location = result.data.location;
            person.screenName = result.data.screenName;

            ((AuthenticateDelegateActivity) activity).onRequestSocialPersonSuccess(1, person);
          }
        }

        @Override public void failure(TwitterException exception) {
          // A failure is only logged here.
          Log.e(this.getClass().toString(), "Error signing up with Twitter.", exception);
        }
      });
    } else {
      com.github.gorbin.asne.core.SocialNetwork n = socialNetworkManager.getSocialNetwork(networkId);
      n.requestSocialPerson(null);
    }
  }

  /**
   * Receives the server answer to a social link request. The constructor also stores the network,
   * person and a null token in the activity's fields, so postErrorResponse can rebuild the request
   * when an error event lacks it. accept posts a UserAuthResponse to the bus (handled by
   * onUserTokenResponseEvent) or an ErrorEvent (handled by postErrorResponse).
   */
  private class AuthCallback implements ValueConsumer<ApiBase> {
    SocialUserAuthResponse response;

    public AuthCallback(int socialNetworkId, SocialPerson person,
        SocialUserAuthResponse socialUserInfo) {
      socialNetworkIdValue = socialNetworkId;
      socialPerson = person;
      socialToken = null;
      response = socialUserInfo;
    }

    @Override public void accept(ApiBase val) {

      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      try {
        UserAuthResponse tokenResponse =
            (UserAuthResponse) AuthResponseFactory.castOrThrow(val, UserAuthResponse.class);
        OttoBusProvider.getInstance().post(tokenResponse);
      } catch (ApiException e) {
        Log.e(LogLevel.ERROR.toString(), e.getMessage());
        String errorCode = "";

        ApiError error = e.getApiError();
        // Without an ApiError the code stays "", which postErrorResponse sends to the generic
        // "Sign in failed" dialog.
        if (error != null) errorCode = error.getErrorCode();

        OttoBusProvider.getInstance()
            .post(new ErrorEvent(errorCode, e.getMessage(), response));
      }
    }
  }

  @Override public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
    if (twitterProgressDialog != null && twitterProgressDialog.isShowing()) {
      twitterProgressDialog.dismiss();
    }

    Log.v("Go To confirm screen", Integer.toString(socialNetworkID));
    // Only the values 15 and 16 set by setCurrentScreen lead anywhere; any other value makes this
    // callback do nothing. Both branches send the same link request. Only 16 shows progressDialog
    // and hides it again on a synchronous ApiException.
    if (currentFragment == 15) {
      SocialUserAuthResponse response;
      // Network 1 builds the request from the TwitterPerson alone; other networks build it from
      // their ASNE network and the person, with no token.
      if (socialNetworkID == 1) {
        response = AuthResponseFactory.buildTwitterAuthResponse(socialPerson);
      } else {
        response = AuthResponseFactory.buildAuthResponseForNetwork(
            socialNetworkManager.getSocialNetwork(socialNetworkID), socialPerson, null);
      }
      try {
        // The device's registrationId is sent with the link request, and AuthCallback keeps the
        // response so it travels on in any ErrorEvent.
        apiService.linkSocialAccount(response,
            ((AuthenticateDelegateActivity) context).registrationId, context,
            new AuthCallback(socialNetworkID, socialPerson, response));
      } catch (ApiException e) {
        e.printStackTrace();
      }
    } else if (currentFragment == 16) {
      if (progressDialog != null) progressDialog.show();
      SocialUserAuthResponse response;

      if (socialNetworkID == 1) {
        response = AuthResponseFactory.buildTwitterAuthResponse(socialPerson);
      } else {
        response = AuthResponseFactory.buildAuthResponseForNetwork(
            socialNetworkManager.getSocialNetwork(socialNetworkID), socialPerson, null);
      }
      try {
        apiService.linkSocialAccount(response,
            ((AuthenticateDelegateActivity) context).registrationId, context,
            new AuthCallback(socialNetworkID, socialPerson, response));
      } catch (ApiException e) {
        e.printStackTrace();
        progressDialog.dismiss();
      }
    }
  }

  @Override public void onError(int networkId, String error, String data, Object details) {
    if(twitterProgressDialog != null && twitterProgressDialog.isShowing()) {
      twitterProgressDialog.dismiss();
    }
    // Logs the message, or "Error" when data is null.
    if (data != null) {
      Log.v("Error", data);
    } else {
      Log.v("Error", "Error");
    }

    if (data != null) {
      // Only host-resolution and network failures found in the message text show errorDialog;
      // every other login error, and a null message, is only logged.
      if ((data.contains("Unable to resolve host") || data.contains("net::ERR_NAME_NOT_RESOLVED")
          || data.contains("NETWORK_ERROR"))) {
        DialogHelper.showDialogSafely(errorDialog);
      }
    }
  }

  @Override public void loginWithSocialNetwork(int socialNetworkId) {
    com.github.gorbin.asne.core.SocialNetwork n = socialNetworkManager.getSocialNetwork(socialNetworkId);
    // An already connected network is logged out first, so requestLogin always starts a new login.
    if (n.isConnected()) {
      n.logout();
    }
    // Twitter, network 1, shows its progress dialog until onRequestSocialPersonSuccess or onError
    // closes it.
    if (socialNetworkId == 1) {
      twitterProgressDialog.show();
    }
    n.requestLogin();
  }

  @Override public void setCurrentScreen(int screenId) {
    // Records the value that the social callbacks and requestSocialToken branch on; fragments are
    // expected to call it when they appear.
    currentFragment = screenId;
  }

  /**
   * Handles ErrorEvents posted by AuthCallback. NO_SUCH_USER leads to account creation,
   * USER_BANNED shows a fixed message, and every other code, an empty one included, shows the
   * server's message.
   */
  @com.squareup.otto.Subscribe public void postErrorResponse(ErrorEvent event) {

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    String errorCode = event.getErrorCode();
    String errorMessage = event.getErrorMessage();
    SocialUserAuthResponse response = event.getSocialUserAuthResponse();

    if (errorCode != null && errorCode.equals("NO_SUCH_USER")) {
      // Screen 16 asks first in a continue dialog. Screen 15 opens ConfirmEmailFragment directly.
      // Any other screen gets no reaction beyond the closed progress dialog.
      if (currentFragment == 16) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder;
        // Prefers the request carried by the event; without it the listener rebuilds one from the
        // fields the last AuthCallback stored.
        if (response != null) {
          dialogBuilder = DialogHelper.createContinueDialog(context, "Create an Account",
              "Looks like you don't have an account so we'll create one for you. " +
                  "By creating an account, you agree to the terms at legal.example ",
              new ConfirmEmailClickListener(response));
        } else {
          dialogBuilder = DialogHelper.createContinueDialog(context, "Create an Account",
              "Looks like you don't have an account so we'll create one for you. " +
                  "By creating an account, you agree to the terms at legal.example ",
              new ConfirmEmailClickListener(socialNetworkIdValue, socialPerson, socialToken));
        }
        dialogBuilder.show();
      } else if (currentFragment == 15) {
        trackAnalyticsEvent("Login/Sign Up Activity", "Sign Up Social Success", activity);

        ConfirmEmailFragment confirmEmailFragment = new ConfirmEmailFragment();
        Bundle args = new Bundle();
        // The request is passed as a Serializable argument under "socialUserInfo" and may be null
        // when the event had none.
        args.putSerializable("socialUserInfo", response);
        confirmEmailFragment.setArguments(args);

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added on top of the current fragment with a back stack entry, so back returns to the
        // screen below.
        transaction.add(R.id.container, confirmEmailFragment);
        transaction.addToBackStack("ConfirmEmailFragment");
        transaction.commit();
      }
    } else if (errorCode != null && errorCode.equals("WRONG_SOCIAL_PROVIDER")) {
      android.support.v7.app.AlertDialog.Builder dialogBuilder;
      dialogBuilder = DialogHelper.createAlertDialog(context, "Sign in failed",
          errorMessage,
          new DismissClickListener());
      dialogBuilder.show();
    } else if (errorCode != null && errorCode.equals("USER_BANNED")) {
      // Not cancelable, so only the Dismiss button closes it; keeping it in bannedDialog lets
      // onStop close it too.
      final android.support.v7.app.AlertDialog.Builder bannedDialogBuilder =
          new android.support.v7.app.AlertDialog.Builder(context);
      bannedDialogBuilder.setTitle(R.string.user_banned_title);
      bannedDialogBuilder.setMessage(R.string.user_banned_message);
      bannedDialogBuilder.setCancelable(false);
      bannedDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      bannedDialog = bannedDialogBuilder.create();
      bannedDialog.show();
    } else {
      android.support.v7.app.AlertDialog.Builder dialogBuilder;
      dialogBuilder = DialogHelper.createAlertDialog(context, "Sign in failed",
          errorMessage,
          new DismissClickListener());
      dialogBuilder.show();
    }
  }

  @com.squareup.otto.Subscribe public void onUserTokenResponseEvent(UserAuthResponse tokenResponse) {

    // Handles the UserAuthResponse posted by AuthCallback. It saves the token and user and marks
    // the device as sent before leaving for MainActivity.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    trackAnalyticsEvent("Login/Sign Up Activity", "Login Social Success", activity);

    AppPreferences.saveOAuthToken(tokenResponse.getOauth());
    AppPreferences.saveUser(tokenResponse.getUser());
    AppPreferences.setDeviceSent(true);

    // Role 1 wins when isSuper and isModerator are both true, because it is tested first; a user
    // who is neither, or a null user, leaves the stored role unchanged.
    if (tokenResponse.getUser() != null
        && tokenResponse.getUser().getIsSuper() != null
        && tokenResponse.getUser().getIsSuper()) {
      AppPreferences.setUserRole(1);
    } else if (tokenResponse.getUser() != null
        && tokenResponse.getUser().isModerator() != null
        && tokenResponse.getUser().isModerator()) {
      AppPreferences.setUserRole(2);
    }

    onRetry();
  }

  /**
   * Google+ Methods
   */

  @Override public void onConnectionFailed(ConnectionResult connectionResult) {
    // Try to resolve the failure only while a sign in was requested
    Log.e("Google+", "onConnectionFailed:" + connectionResult);

    // Resolution is tried only during a user-started sign-in and when none is already under way.
    // startResolutionForResult opens the resolution screen, whose result returns to
    // onActivityResult under request code 800813.
    if (!googleResolutionPending && googleConnecting) {
      if (connectionResult.hasResolution()) {
        try {
          connectionResult.startResolutionForResult(this, 800813);
          googleResolutionPending = true;
        } catch (IntentSender.SendIntentException e) {
          Log.e("Google+", "Could not resolve ConnectionResult.", e);
          googleResolutionPending = false;
          googleApiClient.connect();
        }
      } else {
        Log.v("Google+", "Connection Error: " + connectionResult.toString());

        // Without a resolution the sign-in ends: the flag is cleared and the Google dialog closed.
        googleConnecting = false;
        dismissGoogleDialog();
      }
    }
  }

  @Override public void onConnected(Bundle bundle) {

    Log.d("Google+", "onConnected:" + bundle);

    // The token is requested only for a sign-in the user started; a connection from onStart just
    // falls through to the cleanup below.
    if (googleConnecting) {
      GoogleAuthHelper.requestAccessToken(googleApiClient, this, new TokenCallback() {
        @Override public void onTokenReceived(AccessToken token) {
          Log.v("Google+", "Access Request Complete");

          // The token arrives asynchronously, so the client is checked again; it may have been
          // disconnected in onPause, and a null current person ends the flow silently.
          if (googleApiClient.isConnected()) {
            if (com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
              com.google.android.gms.plus.model.people.Person person =
                  com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(googleApiClient);
              String email = com.google.android.gms.plus.Plus.AccountApi.getAccountName(googleApiClient);
              SocialUser googleUser = new SocialUser();

              if (!TextUtils.isEmpty(email)) {
                googleUser.setEmail(email);
              }

              // The avatar URL is rewritten to ask for size 200 instead of 50, e.g.
              // "...photo.jpg?sz=50" becomes "...photo.jpg?sz=200"; other URLs pass through
              // unchanged.
              if (person.hasImage() && person.getImage().hasUrl()
                  && person.getImage().getUrl() != null) {
                googleUser.setProfile_picture(
                    person.getImage().getUrl().replace("?sz=50", "?sz=200"));
              }
              googleUser.setSocial_id(person.getId());

              if (!TextUtils.isEmpty(person.getDisplayName())) {
                googleUser.setDisplayName(person.getDisplayName());
              }

              // Google+ is network 3 for requestSocialToken, which handles only that id.
              requestSocialToken(3, googleUser, token);
            }
          }
        }

        @Override public void onTokenCleared() {
          Log.v("Google+", "Access Request Failed");
        }
      });
    }

    // Runs right after the token request starts, not when it finishes, so the Google dialog closes
    // while the token exchange may still be running.
    googleConnecting = false;
    dismissGoogleDialog();
  }

  @Override public void onConnectionSuspended(int i) {
    Log.v("Connection Suspended", String.valueOf(i));
  }

  @Override public void signInWithGoogle() {
    // Each sign-in creates a new dialog; dismissGoogleDialog closes it and drops the reference.
    googleProgressDialog = new ProgressDialog(this.context);
    googleProgressDialog.setMessage("Connecting to Google...");
    googleProgressDialog.show();

    // Clearing the default account and disconnecting makes the next connect ask the user to pick
    // an account again.
    if (googleApiClient.isConnected()) {
      com.google.android.gms.plus.Plus.AccountApi.clearDefaultAccount(googleApiClient);
      googleApiClient.disconnect();
    }

    // A connection already in progress is left running and the request is only logged.
    if (!googleApiClient.isConnecting()) {
      googleConnecting = true;
      googleApiClient.connect();
    } else {
      Log.v("Google+", "Please wait");
    }
  }

  @Override public void signOutOfGoogle() {
    if (googleApiClient.isConnected()) {
      com.google.android.gms.plus.Plus.AccountApi.clearDefaultAccount(googleApiClient);
      googleApiClient.disconnect();

      googleConnecting = false;
    }
  }

  /**
   * Starts paging from the first page (null token) with an empty list, and only while the client
   * is connected.
   */
  @Override public void loadGoogleFriends() {
    if (googleApiClient.isConnected()) {
      ArrayList<String> googleFriends = new ArrayList<>();
      loadGooglePlusFriends(null, googleFriends);
    }
  }

  /**
   * Loads the ids of the user's Google+ people page by page and hands them
   * to the social suggestions fragment once all pages are read.
   *
   * @param pageToken The token of the page to load, or null for the first page
   * @param googleFriends The ids collected so far
   */
  private void loadGooglePlusFriends(final String pageToken,
      final ArrayList<String> googleFriends) {

    // Loads one page of visible people and recurses with the next page token, adding every id to
    // the same list. Status code 0 is success. When the pages end, or a page fails, the ids
    // gathered so far go to the suggestions fragment, but only if it is visible. Example: pages of
    // 100 and 40 people give one recursive call, then 140 ids.
    com.google.android.gms.plus.Plus.PeopleApi.loadVisible(googleApiClient, pageToken)
        .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.plus.People.LoadPeopleResult>() {
      @Override public void onResult(com.google.android.gms.plus.People.LoadPeopleResult people) {
        if (people.getStatus().getStatusCode() == 0) {
          com.google.android.gms.plus.model.people.PersonBuffer personBuffer = people.getPersonBuffer();
          try {
            for (Iterator iterator = personBuffer.iterator(); iterator.hasNext();) {
              com.google.android.gms.plus.model.people.Person person =
                  (com.google.android.gms.plus.model.people.Person) iterator.next();
              // Ids are copied out as strings because Person objects from the buffer stop being
              // usable once it is released below.
              googleFriends.add(person.getId());
            }
            // Always check for nextPage if we received a successful request
            String nextPage = people.getNextPageToken();
            if (nextPage != null) {
              loadGooglePlusFriends(nextPage, googleFriends);
            } else {
              // Throw the people back to the controller
              SocialSuggestionsFragment socialSuggestionsFragment =
                  (SocialSuggestionsFragment) getSupportFragmentManager()
                      .findFragmentByTag("SocialSuggestionsFragment");
              if (socialSuggestionsFragment != null && socialSuggestionsFragment.isVisible()) {
                socialSuggestionsFragment.fetchSocialUsers(googleFriends);
              }
            }
          } finally {
            // The buffer is released even if collecting or delivering throws.
            personBuffer.release();
          }
        } else {
          // Throw the people back to the controller
          SocialSuggestionsFragment socialSuggestionsFragment =
              (SocialSuggestionsFragment) getSupportFragmentManager()
                  .findFragmentByTag("SocialSuggestionsFragment");
          if (socialSuggestionsFragment != null && socialSuggestionsFragment.isVisible()) {
            socialSuggestionsFragment.fetchSocialUsers(googleFriends);
          }
        }
      }
    });
  }

  @Override
  public void setSocialCallback(SocialLoginCallback socialLoginCallback) {
    // This method is intentionally left empty
  }

  /**
   * Handles the result of the Google+ error resolution and forwards any other
   * result to the social network manager and the login fragment.
   *
   * @param requestCode An int representing the request code for the return
   * @param resultCode An int representing what type of result happened
   * @param data An intent returned with the result
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Log.d("Google+", "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

    // 800813 is the request code passed to startResolutionForResult. A failed resolution ends the
    // sign-in; either way the client connects again, and with googleConnecting cleared that
    // connection requests no token.
    if (requestCode == 800813) {
      // If the error resolution was not successful we should not resolve further.
      if (resultCode != RESULT_OK) {
        googleConnecting = false;
        dismissGoogleDialog();
      }

      googleResolutionPending = false;
      googleApiClient.connect();
    } else {

      // Other results, such as the Facebook login activity's, are forwarded to the ASNE manager
      // fragment and to the current auth fragment so their flows can finish.
      Fragment fragmentSocialNetworks =
          getSupportFragmentManager().findFragmentByTag(com.github.gorbin.asne.core.SocialNetworkManager.class.getName());
      Fragment fragmentLogin = getSupportFragmentManager().findFragmentByTag("AUTH_FRAGMENT_TAG");
      // Forward the result to the social network manager and the login fragment
      if (fragmentSocialNetworks != null) {
        fragmentSocialNetworks.onActivityResult(requestCode, resultCode, data);
      }
      if (fragmentLogin != null) {
        fragmentLogin.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override public boolean isGoogleConnected() {
    return this.googleApiClient != null && this.googleApiClient.isConnected();
  }

  /**
   * Exchanges the Google+ account data and access token for a Stream token.
   *
   * @param socialNetworkId The ID of the network the user signed in with
   * @param socialUser The user data read from the network
   * @param tokenResult The access token obtained from the network
   */
  private void requestSocialToken(final int socialNetworkId,
      final SocialUser socialUser, final AccessToken tokenResult) {

    // Shows the login progress only on screen 16; on screen 15 no dialog appears.
    if (currentFragment == 16
        && progressDialog != null) {
      progressDialog.show();
    }

    // Only Google+, network 3, is exchanged here; any other id does nothing after the optional
    // progress dialog.
    if (socialNetworkId == 3) {

      final SocialUserAuthResponse authResponse =
          AuthResponseFactory.buildAuthResponseFromToken(socialNetworkId, socialUser, tokenResult);

      // Sends the provider name, token, token secret and social id with the device token JSON
      // built from registrationId and this device's UUID; the answer goes to the callback built
      // around authResponse.
      ServiceClient.getInstance()
          .getUnauthenticatedTokenService()
          .obtainSocialToken(
              authResponse.getSocialTokenResponse().getProviderName(),
              authResponse.getSocialTokenResponse().getToken(),
              authResponse.getSocialTokenResponse().getTokenSecret(),
              authResponse.getSocialUser().getSocial_id(),
              new DeviceToken(registrationId).toJson(),
              DeviceIdUtils.deviceUuidString(this.context),
              StreamApiCallbacks.socialUserAuthCallback(authResponse));
    }
  }

  public void dismissGoogleDialog() {
    // The reference is dropped after dismissal, so further calls do nothing until signInWithGoogle
    // creates a new dialog.
    if (googleProgressDialog != null && googleProgressDialog.isShowing()) {
      googleProgressDialog.dismiss();
      googleProgressDialog = null;
    }
  }

  @Override protected void onDestroy() {
    // The static manager is cleared only when it is the fragment attached to this activity, so a
    // manager created by another instance is kept.
    if (socialNetworkManager != null && socialNetworkManager == getSupportFragmentManager().findFragmentByTag(
        com.github.gorbin.asne.core.SocialNetworkManager.class.getName())) {
      socialNetworkManager = null;
    }
    super.onDestroy();
  }

  @Override public boolean areSocialNetworksReady() {
    return socialNetworksReady;
  }

  @Override public void onRetry() {
    // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task, and finishAffinity
    // closes this activity and the ones below it in the task; any pendingAction is passed along.
    Intent intent = new Intent(activity, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if (pendingAction >= 0) {
      intent.putExtra("ACTION", pendingAction);
    }
    finishAffinity();
    startActivity(intent);
  }

  /**
   * Sends an analytics event to our Google Analytics tracker.
   *
   * @param category A string representing the category of the event that happened
   * @param action A string representing the event that happened
   * @param activity The Activity where this method is being called from,
   * required in order to get the 'Application' so we can get the tracker
   */
  public void trackAnalyticsEvent(String category, String action,
      android.support.v7.app.AppCompatActivity activity) {

    // A null activity sends nothing; otherwise the cast requires the application object to be a
    // StreamApplication.
    if(activity != null) {
      com.google.android.gms.analytics.Tracker t = ((StreamApplication) activity.getApplication())
          .getTracker(StreamApplication.TrackerId.APP_TRACKER);
      t.send
          (new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
  }

  // Opens the confirm email screen when the dialog's positive button is pressed
  private class ConfirmEmailClickListener implements DialogInterface.OnClickListener {

    /**
     * The request handed to ConfirmEmailFragment; it is built either from an ASNE network, person
     * and token, or taken whole from an ErrorEvent.
     */
    SocialUserAuthResponse response;

    ConfirmEmailClickListener(int socialNetworkId, SocialPerson person,
        com.github.gorbin.asne.core.AccessToken token) {
      // Rebuilds the request from the network stored by the last AuthCallback; the token is null
      // on the path postErrorResponse uses.
      response = AuthResponseFactory.buildAuthResponseForNetwork(
          socialNetworkManager.getSocialNetwork(socialNetworkId), person, token);
    }

    ConfirmEmailClickListener(SocialUserAuthResponse response) {
      this.response = response;
    }

    @Override public void onClick(DialogInterface dialogInterface, int arg) {

      Log.v("arg", Integer.toString(arg));

      // Only the positive button opens the confirm email screen; any other button just closes the
      // dialog.
      if (arg == DialogInterface.BUTTON_POSITIVE) {

        ConfirmEmailFragment confirmEmailFragment = new ConfirmEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable("socialUserInfo", response);
        confirmEmailFragment.setArguments(args);

        if (getFragmentManager() == null) {
          Log.v("Error occured", "True");
        } else {
          // Added on top of the container with a back stack entry, like the direct screen 15 path
          // in postErrorResponse.
          android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.add(R.id.container, confirmEmailFragment);
          transaction.addToBackStack("ConfirmEmailFragment");
          transaction.commit();
        }
      } else {
        dialogInterface.dismiss();
      }
    }
  }
}
