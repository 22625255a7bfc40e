/*
 * Base activity that runs push registration, one-time device uploads and the rating prompt, and
 * drives Google+ sign-in, with Facebook handled through a SocialNetworkManager fragment.
 * signInWithGoogle sets signInRequested and connects the GoogleApiClient. A failed connect starts
 * a resolution activity, and its result comes back to onActivityResult, which connects again.
 * onConnected then fetches an access token, builds a SocialUser and passes it to socialCallback.
 * The Google methods use the client that onCreate builds only when Play services are available,
 * and socialCallback must be set first for any results to be delivered.
 */
package com.melrator.stream;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.melrator.stream.Api.GoogleAuthHelper;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.ApiRetrofit.device.DeviceIdHolder;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Common.ApiConfig;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Location.LocationService;
import com.melrator.stream.Model.AccessToken;
import com.melrator.stream.Model.DeviceToken;
import com.melrator.stream.Model.DeviceTokenList;
import com.melrator.stream.Model.SocialUser;
import com.melrator.stream.Model.UserUpdateResponse;
import com.melrator.stream.Profile.AccountSettingsFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DeviceIdUtils;
import com.melrator.stream.Utils.RateDialogFragment;
import com.melrator.stream.callback.SocialLoginCallback;
import com.melrator.stream.callback.VideoControls;
import com.melrator.stream.callback2.TokenCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GooglePlusActivity
		extends AppCompatActivity
				implements
					GoogleApiClient.ConnectionCallbacks,
					GoogleApiClient.OnConnectionFailedListener,
					VideoControls {

	/**
	 * Set to the activity itself in onCreate; the anonymous callbacks and the AsyncTask use it for
	 * preferences, dialogs and toasts.
	 */
	protected Context context;

	// progress dialog
	private ProgressDialog progressDialog;

	/**
	 * Push registration id; empty when nothing is stored or the stored id belongs to another app
	 * version.
	 */
	public String registrationId;
	protected GoogleCloudMessaging gcm;
	/**
	 * Read once in onCreate; it gates the device uploads, sendRegistrationToServer and the rating
	 * prompt.
	 */
	protected boolean loggedIn;

	// Google stuff
	private GoogleApiClient googleApiClient;
	/**
	 * When false, googleApiClient is never built and stays null.
	 */
	boolean playServicesAvailable;
	/**
	 * True while a resolution activity started by onConnectionFailed is pending, so a second
	 * failure cannot start another.
	 */
	private boolean intentInProgress = false;
	/**
	 * Marks a connect started by signInWithGoogle; only then does onConnected fetch a token and
	 * onConnectionFailed show UI.
	 */
	private boolean signInRequested = false;

	// Social network stuff
	SocialNetworkManager socialNetwork;
	/**
	 * Every notification sent to it uses network id 3 for Google+, and each call checks it for
	 * null.
	 */
	SocialLoginCallback socialCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps run in order: record login state, retry the token upload, set up push and the
		// Google client, upload the device id, migrate Twitter, then rebuild the social manager
		// fragment.
		super.onCreate(savedInstanceState);
		context = this;

		playServicesAvailable = checkPlayServices();

		loggedIn = AppPreferences.isUserLoggedIn();

		// Records that a logged-in session has been seen on this install.
		if (loggedIn && !AppPreferences.isPreviousLogin(context)) {
			AppPreferences.setPreviousLogin(true, context);
		}

		// Retries a token upload that has not been confirmed; sendRegistrationToServer skips an
		// empty id.
		if (!AppPreferences.isDeviceTokenSent() && loggedIn) {
			registrationId = getRegistrationId(context);
			sendRegistrationToServer();
		}

		if (playServicesAvailable) {
			gcm = GoogleCloudMessaging.getInstance(this);

			registrationId = getRegistrationId(context);
			// An empty id, whether missing or outdated, leads to a new registration, which stores
			// and uploads the id itself.
			if (registrationId.isEmpty()) {
				registerInBackground();
			}

			// build Google API client for Google+ login
			googleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
					.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
					.addApi(Plus.API)
					.addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
					.build();
		}

		// Uploads the device UUID once; only success sets the flag, so a failure means the next
		// onCreate tries again.
		if (!AppPreferences.isDeviceSent() && loggedIn) {
			UUID deviceCode = DeviceIdUtils.deviceUuid(this);
			if (deviceCode != null) {
				ServiceClient.getInstance()
						.getUserService()
						.addDeviceId(StreamApiCallbacks.getAuthorizationHeader(), AppPreferences.getUser().getId(),
								new DeviceIdHolder(deviceCode.toString()), new Callback<UserUpdateResponse>() {

									@Override
									public void success(UserUpdateResponse userUpdateResponse, Response response) {
										handleUserUpdate(userUpdateResponse, response);
									}

									public void handleUserUpdate(UserUpdateResponse userUpdateResponse, Response result) {
										AppPreferences.setDeviceSent(true);
									}

									@Override
									public void failure(RetrofitError error) {

									}
								});
			}
		}
		// Runs the Twitter session migration until the preference says it is done.
		if (!AppPreferences.isTwitterUpgradedToFabric()) {
			AppPreferences.migrateTwitterSession();
		}

		// try to find fragment with SocialNetworkManager (needed for configuration
		// change)
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(SocialNetworkManager.class.getName());
		// Removes a SocialNetworkManager left over from before a configuration change and executes
		// the removal at once, so the lookup below finds nothing and a new manager is built for
		// this activity.
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			getSupportFragmentManager().executePendingTransactions();
			socialNetwork = null;
		}

		socialNetwork = (SocialNetworkManager) getSupportFragmentManager().findFragmentByTag(SocialNetworkManager.class.getName());
		if (socialNetwork == null) {
			socialNetwork = new SocialNetworkManager();

			FacebookSocialNetwork fbNetwork = new FacebookSocialNetwork(socialNetwork, this,
					ApiConfig.FACEBOOK_PERMISSIONS);
			socialNetwork.addSocialNetwork(fbNetwork);
			// executePendingTransactions attaches the fragment right away, so it is in place
			// before any result reaches onActivityResult.
			getSupportFragmentManager().beginTransaction().add(socialNetwork, SocialNetworkManager.class.getName()).commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This connect leaves signInRequested false, so a failure shows no UI and a success only
		// reports the login state.
		if (playServicesAvailable && googleApiClient != null) {
			googleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts LocationService only when the last recorded start is stale.
		if (AppPreferences.isLocationUpdateStale()) {
			Intent locationServiceIntent = new Intent(this, LocationService.class);
			startService(locationServiceIntent);
			// The start time is recorded so isLocationUpdateStale can space out later service
			// starts.
			AppPreferences.setLastLocationUpdate(System.currentTimeMillis());
		}

		// Track the resume time and show the rating prompt when it is due
		AppPreferences.recordAppOpened(System.currentTimeMillis());
		// Shown once per install: logged in, chat interaction reached, and either the
		// simultaneous-days goal or a streamer interaction with at least 5 likes. For example, 4
		// likes and no day goal shows nothing. The flag is set before show so a later resume does
		// not repeat it.
		if (!AppPreferences.isRateDialogShown(this) && loggedIn && AppPreferences.isChatInteractionAchieved()) {
			if (AppPreferences.isSimultaneousDaysAchieved() || (AppPreferences.isStreamerInteractionAchieved()
					&& AppPreferences.getLikesTriggerCount() >= 5)) {
				AppPreferences.setRateDialogShown(true, this);
				RateDialogFragment rateDialog = RateDialogFragment.newInstance();
				rateDialog.show(getSupportFragmentManager(), RateDialogFragment.class.getName());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		Log.d("Google+", "onActivityResult:" + requestCode + ":" + responseCode + ":" + intent);

		// 800813 is the request code passed to startResolutionForResult. A cancel clears
		// signInRequested, so the reconnect below stays silent. On RESULT_OK the reconnect uses
		// the account the user chose.
		if (requestCode == 800813) {
			if (responseCode != RESULT_OK) {
				signInRequested = false;
				dismissProgressDialog();
			}
			intentInProgress = false;
			googleApiClient.connect();
		} else {
			// Any other result, such as the Facebook login, is forwarded to the social manager
			// fragment and to AccountSettingsFragment when each is attached.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(SocialNetworkManager.class.getName());
			Fragment fragment2 = getSupportFragmentManager().findFragmentByTag(AccountSettingsFragment.class
					.getName());
			if (fragment != null) {
				fragment.onActivityResult(requestCode, responseCode, intent);
			}
			if (fragment2 != null) {
				fragment2.onActivityResult(requestCode, responseCode, intent);
			}
		}
	}

	/**
	 * Returns true only for SUCCESS. A recoverable error shows the Play services dialog with
	 * request code 9000, whose result takes the fragment-forwarding branch of onActivityResult.
	 */
	protected boolean checkPlayServices() {
		boolean labs = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000)
						.show();
			}
		} else {
			labs = true;
		}
		return labs;
	}

	/**
	 * Returns "" when no id is stored or when the stored version code differs from the installed
	 * one. For example, an id saved under version 12 and read under version 13 gives "". The
	 * MIN_VALUE default makes a missing version differ from any ordinary version code.
	 */
	protected String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.d(LogLevel.DEBUG.toString(), "Registration not found.");
			return "";
		}
		// Check if app was updated;
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.d(LogLevel.DEBUG.toString(), "App version changed.");
			return "";
		}
		return registrationId;
	}

	protected void registerInBackground() {
		// gcm.register blocks, so it runs off the main thread. The id is stored before it is
		// uploaded. On IOException nothing is stored, so the next onCreate registers again.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					registrationId = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + registrationId;
					storeRegistrationId(context, registrationId);
					sendRegistrationToServer();
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				onRegistrationResult(msg);
			}

			protected void onRegistrationResult(String result) {

			}

		}.execute(null, null, null);
	}

	/**
	 * The version code saved with the id lets getRegistrationId discard it after an app update;
	 * commit writes synchronously.
	 */
	protected void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.d(LogLevel.DEBUG.toString(), "Saving registration id on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	/**
	 * Shared by getRegistrationId and storeRegistrationId so both read and write the same store.
	 */
	protected SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences(CaptureActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns the installed versionCode and turns a lookup failure into an unchecked exception.
	 */
	protected static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	protected void sendRegistrationToServer() {
		// Uploads only when logged in and an id exists; the response goes to the shared
		// userUpdateCallback.
		if (loggedIn && this.registrationId != null && this.registrationId.length() > 0) {
			ServiceClient.getInstance().getUserService().addDeviceToken(
					StreamApiCallbacks.getAuthorizationHeader(), AppPreferences.getUser().getId(),
					new DeviceTokenList(new DeviceToken(this.registrationId)),
					StreamApiCallbacks.userUpdateCallback());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * signInRequested is cleared right after the token request starts, so a later reconnect, such
	 * as the one from onStart, fetches no token.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// The access token is fetched only for a sign-in started by signInWithGoogle. The callback is told
		// the connection is live on every connect.
		if (signInRequested) {
			GoogleAuthHelper.requestAccessToken(googleApiClient, this, new TokenCallback() {
				@Override
				public void onTokenReceived(AccessToken token) {
					Log.v("Google+", "Access Request Complete");
					// The SocialUser is built and delivered only if the client is still connected
					// and a current person exists.
					if (googleApiClient.isConnected() && Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
						Person currentUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
						String accountName = Plus.AccountApi.getAccountName(googleApiClient);

						SocialUser user = new SocialUser();
						if (!TextUtils.isEmpty(accountName)) {
							user.setEmail(accountName);
						}
						if (currentUser.hasImage() && currentUser.getImage().hasUrl() && currentUser.getImage().getUrl() != null) {
							// Asks for a larger avatar by rewriting the size parameter, so
							// "...photo.jpg?sz=50" becomes "...photo.jpg?sz=200"; a URL without
							// that exact text is left unchanged.
							String profile = currentUser.getImage().getUrl().replace("?sz=50", "?sz=200");
							user.setProfile_picture(profile);
						}
						user.setSocial_id(currentUser.getId());
						if (!TextUtils.isEmpty(currentUser.getDisplayName())) {
							user.setDisplayName(currentUser.getDisplayName());
						}
						// 3 identifies Google+ to the social callback
						notifyCallback(3, user, token);
					}
				}

				@Override
				public void onTokenCleared() {
					Log.v("Google+", "Access Request Failed");
				}
			});
		}
		if (socialCallback != null) {
			// Reported on every connect, including the silent one from onStart.
			socialCallback.onLoginStateChanged(3, true);
		}
		signInRequested = false;
		dismissProgressDialog();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("Google+", "onConnectionFailed:" + result);
		// This allows only one resolution at a time, and only after signInWithGoogle set signInRequested.
		// The silent connect from onStart fails without showing any UI.
		if (!intentInProgress && signInRequested) {
			if (result.hasResolution()) {
				try {
					// intentInProgress is set only once the resolution has started. If the send
					// fails, the client reconnects so the next failure can try again.
					result.startResolutionForResult(this, 800813);
					intentInProgress = true;
				} catch (IntentSender.SendIntentException e) {
					Log.e("Google+", "Could not resolve ConnectionResult.", e);
					intentInProgress = false;
					googleApiClient.connect();
				}
			} else {
				Log.v("Google+", "Connection Error: " + result.toString());
				// Nothing can resolve the failure, so the sign-in attempt ends and the dialog
				// closes.
				signInRequested = false;
				dismissProgressDialog();
			}
		}
	}

	/**
	 * Clearing the default account and disconnecting makes the next connect ask the user for an
	 * account. If a connect is already running, signInRequested stays unset and that connect's
	 * onConnected closes the dialog.
	 */
	@Override
	public void signInWithGoogle() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Connecting to Google...");
		progressDialog.show();

		if (googleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(googleApiClient);
			googleApiClient.disconnect();
		}

		if (!googleApiClient.isConnecting()) {
			signInRequested = true;
			googleApiClient.connect();
		} else {
			Log.v("Google+", "Please wait");
		}
	}

	/**
	 * Acts only while connected; signInRequested is reset only in that case.
	 */
	@Override
	public void signOutOfGoogle() {
		if (googleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(googleApiClient);
			googleApiClient.disconnect();
			signInRequested = false;
		}
	}

	@Override
	public void loadGoogleFriends() {
		// Friends can be loaded only while connected. Otherwise this falls back to signOutOfGoogle.
		if (googleApiClient.isConnected()) {
			// Starts paging with a null token and one list that every page appends to.
			ArrayList<String> allContacts = new ArrayList<String>();
			loadFriendsPage(null, allContacts);
		} else {
			signOutOfGoogle();
		}
	}

	// Collects the ids of visible Google+ people page by page
	private void loadFriendsPage(String pageToken, final ArrayList<String> ids) {
		// Status code 0 is success. Each page appends its ids and requests the next, and the
		// callback gets the full list only after the last page. On an error, the ids gathered so
		// far are dropped and the user sees a toast. The buffer is released in finally even if a
		// callback throws.
		Plus.PeopleApi.loadVisible(googleApiClient, pageToken).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
			@Override
			public void onResult(People.LoadPeopleResult peopleData) {
				if (peopleData.getStatus().getStatusCode() == 0) {
					PersonBuffer people = peopleData.getPersonBuffer();
					try {
						for (Person p : people) {
							ids.add(p.getId());
						}

						String nextPageToken = peopleData.getNextPageToken();
						if (nextPageToken != null) {
							loadFriendsPage(nextPageToken, ids);
						} else {
							if (socialCallback != null) {
								socialCallback.onFriendsLoaded(3,
										ids, true, false);
							}
						}
					} finally {
						people.release();
					}
				} else {
					Toast.makeText(context, "Error getting list of friends from Google+. You may need to relink your account.", Toast.LENGTH_LONG).show();
					if (socialCallback != null) {
						socialCallback.onLoginCancelled();
					}
				}
			}
		});
	}

	@Override
	public boolean isGoogleConnected() {
		// Returns false instead of failing when Play services were unavailable and no client
		// exists.
		return googleApiClient != null && googleApiClient.isConnected();
	}

	@Override
	public void setSocialCallback(SocialLoginCallback socialCallback) {
		this.socialCallback = socialCallback;
	}

	/**
	 * Does nothing when no callback has been set.
	 */
	private void notifyCallback(int socialNetworkId, SocialUser socialUser, AccessToken accessToken) {
		if (socialCallback != null) {
			socialCallback.onLoginSuccess(socialNetworkId, socialUser, accessToken);
		}
	}

	/**
	 * Does nothing when no dialog is showing, so both sign-in paths can call it more than once.
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
