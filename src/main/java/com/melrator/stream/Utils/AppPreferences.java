/*
 * Keeps the app's settings and session data in Android SharedPreferences, mostly the default file,
 * with a few values in files named after CaptureActivity, "DialogPreferences" and
 * "AppPreferences". Most accessors read the static prefs field, which only the constructor
 * assigns, so getInstance must have run once before them. Setters use commit, so each value is on
 * disk when the setter returns. The user profile, OAuth token and Twitter token each go through a
 * save method and a matching getter that rebuilds the object from string keys.
 * migrateTwitterSession moves a Twitter token from an older file into these keys.
 */
package com.melrator.stream.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Model.OAuthTokenResponse;
import com.melrator.stream.Model.User;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Calendar;

public class AppPreferences {

    private final static String LOGGED_IN_PROFILE_PIC = "loggedInProfilePic";

    private final static String USER_ROLE = "userRole";

    /**
     * Keys for saved spinner positions; saveSpinnerIndex and getSpinnerIndex choose one by
     * fragment number 0, 1 or 2.
     */
    private final static String STREAM_SPINNER = "streamSpinnerIndex";

    private final static String REEL_SPINNER = "reelSpinnerIndex";

    private final static String LEADERBOARD_SPINNER = "leaderboardSpinnerIndex";

    /**
     * Created lazily by getInstance; its only effect is running the constructor that fills prefs.
     */
    private static AppPreferences instance = null;

    /**
     * Shared by all static accessors that use the default store; null until the first getInstance
     * call, so such a call made earlier throws NullPointerException.
     */
    private static SharedPreferences prefs;

    protected AppPreferences() {
        // The application context is used instead of a caller's context, so the same default file
        // is opened whichever component creates the instance.
        prefs = PreferenceManager.getDefaultSharedPreferences(StreamApplication.getAppContext());
    }

    /**
     * Builds the single instance on first use; later calls return it without reopening prefs.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public static boolean isDeviceTokenSent() {
        return prefs.getBoolean("deviceTokenSent", false);
    }

    public static void setDeviceTokenSent(boolean isDeviceTokenSent) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("deviceTokenSent", isDeviceTokenSent);
        // commit writes synchronously and returns a success flag, which this setter and the others
        // below ignore.
        sharedPreferencesEditor.commit();
    }

    /**
     * Wipes the whole default store, so isUserLoggedIn returns false afterwards. It also wipes the
     * CaptureActivity-named file that holds registration_id. Values in the "DialogPreferences",
     * "AppPreferences" and "social_networks" files are left in place.
     */
    public static void clearAllPreferences(Context context) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();

        SharedPreferences settings = context.getSharedPreferences(CaptureActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Stores every field as a string, with booleans via toString and counts via String.valueOf, so
     * getUser can parse them back. Optional fields are written only when non-null, which keeps any
     * older stored value instead of clearing it.
     */
    public static void saveUser(User user) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();     // Add user to shared preferences
        sharedPreferencesEditor.putString("username", user.getUsername());
        sharedPreferencesEditor.putString("userEmail", user.getEmail());
        sharedPreferencesEditor.putString("userId", user.getId());
        sharedPreferencesEditor.putString("userCreated", user.getCreated());
        sharedPreferencesEditor.putString("userUpdated", user.getUpdated());
        sharedPreferencesEditor.putString("userDisplayName", user.getDisplayName());
        if (user.getPassword() != null) {
            sharedPreferencesEditor.putString("userPassword", user.getPassword());
        }
        if (user.getIsVerified() != null) {
            sharedPreferencesEditor.putString("userIsVerified", user.getIsVerified().toString());
        }
        if (user.getIsSuper() != null) {
            sharedPreferencesEditor.putString("userIsSuper", user.getIsSuper().toString());
        }
        if (user.isModerator() != null) {
            sharedPreferencesEditor.putString("userIsModerator", user.isModerator().toString());
        }
        if (user.getHasPassword() != null) {
            sharedPreferencesEditor.putString("userHasPassword", user.getHasPassword().toString());
        }
        // Unlike the guarded fields, these two are converted without a null check, so the User
        // must carry both notification settings.
        sharedPreferencesEditor.putString("userSendPushNotifications", user.isStreamPushNotificationsEnabled().toString());
        sharedPreferencesEditor.putString("userSendEmailNotifications", user.getSendEmailNotifications().toString());
        if (user.isSubscribePushNotificationsEnabled() != null) {
            sharedPreferencesEditor.putString("userSendPushSubscribeNotifications", user.isSubscribePushNotificationsEnabled().toString());
        }
        if (user.getSendEmailSubscribeNotifications() != null) {
            sharedPreferencesEditor.putString("userSendEmailSubscribeNotifications", user.getSendEmailSubscribeNotifications().toString());
        }
        if (user.getIsSessionUserSubscribed() != null) {
            sharedPreferencesEditor.putString("userIsSessionUserSubscribed", user.getIsSessionUserSubscribed().toString());
        }
        sharedPreferencesEditor.putString("userSubscribedToCount", String.valueOf(user.getSubscribedToCount()));
        sharedPreferencesEditor.putString("userSubscribedByCount", String.valueOf(user.getSubscribedByCount()));
        if (user.getFbId() != null) {
            sharedPreferencesEditor.putString("userFbId", user.getFbId());
        }
        if (user.getTwitterId() != null) {
            sharedPreferencesEditor.putString("userTwitterId", user.getTwitterId());
        }
        if (user.getGoogleId() != null) {
            sharedPreferencesEditor.putString("userGoogleId", user.getGoogleId());
        }
        // These three are put even when null; putString with a null value removes the key, and
        // getUser then reads null.
        sharedPreferencesEditor.putString("userAboutMe", user.getAboutMe());
        sharedPreferencesEditor.putString("userLocation", user.getLocation());
        sharedPreferencesEditor.putString("userProfilePicUrl", user.getProfilePicUrl());
        sharedPreferencesEditor.commit();
    }

    /**
     * Rebuilds a User from the keys saveUser writes. Missing keys give null strings, false flags
     * and zero counts, so after clearAllPreferences it returns an empty User, not null.
     */
    public static User getUser() {
        String username = prefs.getString("username", null);
        String email = prefs.getString("userEmail", null);
        String id = prefs.getString("userId", null);
        String created = prefs.getString("userCreated", null);
        String updated = prefs.getString("userUpdated", null);
        String displayName = prefs.getString("userDisplayName", null);
        String password = prefs.getString("userPassword", null);
        // Boolean.valueOf gives true only for the text "true", ignoring case, so a missing key
        // reads as false.
        Boolean isVerified = Boolean.valueOf(prefs.getString("userIsVerified", "false"));
        Boolean isSuper = Boolean.valueOf(prefs.getString("userIsSuper", "false"));
        Boolean hasPassword = Boolean.valueOf(prefs.getString("userHasPassword", "false"));
        Boolean sendPushNotifications = Boolean.valueOf(prefs.getString("userSendPushNotifications", "false"));
        Boolean sendEmailNotifications = Boolean.valueOf(prefs.getString("userSendEmailNotifications", "false"));
        Boolean sendPushSubscribeNotifications = Boolean.valueOf(prefs.getString("userSendPushSubscribeNotifications", "false"));
        Boolean sendEmailSubscribeNotifications = Boolean.valueOf(prefs.getString("userSendEmailSubscribeNotifications", "false"));
        // A null default still gives false, because Boolean.valueOf(null) is false.
        Boolean isSessionUserSubscribed = Boolean.valueOf(prefs.getString("userIsSessionUserSubscribed", null));
        // saveUser writes these with String.valueOf, so they parse; a non-numeric stored value
        // would throw NumberFormatException.
        int subscribedToCount = Integer.parseInt(prefs.getString("userSubscribedToCount", "0"));
        int subscribedByCount = Integer.parseInt(prefs.getString("userSubscribedByCount", "0"));
        String fbId = prefs.getString("userFbId", null);
        String twitterId = prefs.getString("userTwitterId", null);
        String googleId = prefs.getString("userGoogleId", null);
        String aboutMe = prefs.getString("userAboutMe", null);
        String location = prefs.getString("userLocation", null);
        String profilePicUrl = prefs.getString("userProfilePicUrl", null);

        User user = new User();
        user.setUsername(username);
        user.setEmail(email);
        user.setId(id);
        user.setCreated(created);
        user.setUpdated(updated);
        user.setDisplayName(displayName);
        user.setPassword(password);
        user.setIsVerified(isVerified);
        user.setIsSuper(isSuper);
        user.setHasPassword(hasPassword);
        user.setStreamPushNotificationsEnabled(sendPushNotifications);
        user.setSendEmailNotifications(sendEmailNotifications);
        user.setSubscribePushNotificationsEnabled(sendPushSubscribeNotifications);
        user.setSendEmailSubscribeNotifications(sendEmailSubscribeNotifications);
        user.setIsSessionUserSubscribed(isSessionUserSubscribed);
        user.setSubscribedToCount(subscribedToCount);
        user.setSubscribedByCount(subscribedByCount);
        user.setFbId(fbId);
        user.setTwitterId(twitterId);
        user.setGoogleId(googleId);
        user.setAboutMe(aboutMe);
        user.setLocation(location);
        user.setProfilePicUrl(profilePicUrl);

        return user;
    }

    /**
     * Builds a full User only to test its id, so login status follows the userId key that saveUser
     * writes and clearAllPreferences removes.
     */
    public static boolean isUserLoggedIn() {
        // get id from user, if not null then user is logged in
        return !(getUser().getId() == null);
    }

    /**
     * Returns null when no access token is stored, even if the other three keys exist; otherwise
     * all four strings are copied, and any of the other three may be null.
     */
    public static OAuthTokenResponse getOAuthToken() {
        OAuthTokenResponse oAuthTokenResponse = new OAuthTokenResponse();

        String accessToken = prefs.getString("oauth_token", null);
        String refreshToken = prefs.getString("oauth_refresh_token", null);
        String tokenType = prefs.getString("oauth_token_type", null);
        String expiration = prefs.getString("oauth_expiration", null);
        if (accessToken == null) {
            oAuthTokenResponse = null;
        } else {
            oAuthTokenResponse.setAccessToken(accessToken);
            oAuthTokenResponse.setRefreshToken(refreshToken);
            oAuthTokenResponse.setExpiration(expiration);
            oAuthTokenResponse.setTokenType(tokenType);
        }
        return oAuthTokenResponse;
    }

    /**
     * 0 until saveOAuthTokenWithTimestamp has run; saveOAuthToken leaves this value unchanged.
     */
    public static long getOAuthRefreshTimestamp() {
        return prefs.getLong("oauth_refresh_timestamp", 0);
    }

    /**
     * A null response writes nothing, and the editor is dropped without a commit. The refresh
     * timestamp is not touched, so it keeps the value from the last timed save.
     */
    public static void saveOAuthToken(OAuthTokenResponse oAuthTokenResponse) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        if (oAuthTokenResponse != null) {
            sharedPreferencesEditor.putString("oauth_token", oAuthTokenResponse.getAccessToken());
            sharedPreferencesEditor.putString("oauth_refresh_token", oAuthTokenResponse.getRefreshToken());
            sharedPreferencesEditor.putString("oauth_token_type", oAuthTokenResponse.getTokenType());
            sharedPreferencesEditor.putString("oauth_expiration", oAuthTokenResponse.getExpiration());
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Same four keys as saveOAuthToken plus the refresh time. One commit applies them together, so
     * the token and its timestamp are stored as a single change.
     */
    public static void saveOAuthTokenWithTimestamp(OAuthTokenResponse oAuthTokenResponse, long timestamp) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        if (oAuthTokenResponse != null) {
            sharedPreferencesEditor.putString("oauth_token", oAuthTokenResponse.getAccessToken());
            sharedPreferencesEditor.putString("oauth_refresh_token", oAuthTokenResponse.getRefreshToken());
            sharedPreferencesEditor.putString("oauth_token_type", oAuthTokenResponse.getTokenType());
            sharedPreferencesEditor.putString("oauth_expiration", oAuthTokenResponse.getExpiration());
            sharedPreferencesEditor.putLong("oauth_refresh_timestamp", timestamp);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Reads the CaptureActivity-named file, not prefs, so it works before getInstance and returns
     * null after clearAllPreferences.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(CaptureActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String currentRegistrationId = settings.getString("registration_id", null);
        return currentRegistrationId;
    }

    /**
     * A null token removes both keys, so getTwitterAuthToken then returns null. Otherwise both
     * parts are written in one commit.
     */
    public static void saveTwitterAuthToken(TwitterAuthToken twitterAuthToken) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();     // Add token to shared preferences
        if (twitterAuthToken != null) {
            sharedPreferencesEditor.putString("twitter_oauth_token", twitterAuthToken.token);
            sharedPreferencesEditor.putString("twitter_oauth_secret", twitterAuthToken.secret);
            sharedPreferencesEditor.commit();
        } else {
            sharedPreferencesEditor.remove("twitter_oauth_token");
            sharedPreferencesEditor.remove("twitter_oauth_secret");
            sharedPreferencesEditor.commit();
        }
    }

    public static boolean isGoProFound() {
        boolean goProFound = prefs.getBoolean("goProFound", false);
        return goProFound;
    }

    public static void setGoProFound(boolean found) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("goProFound", found);
        sharedPreferencesEditor.commit();
    }

    /**
     * migrateTwitterSession sets this in each of its outcomes, so it marks the migration as
     * finished.
     */
    public static boolean isTwitterUpgradedToFabric() {
        boolean twitterUpgradedToFabric = prefs.getBoolean("twitterUpgradedToFabric", false);
        return twitterUpgradedToFabric;
    }

    public static void setTwitterUpgradedToFabric() {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("twitterUpgradedToFabric", true);
        sharedPreferencesEditor.commit();
    }

    /*
        Migrate the old Twitter token to the new format.
        The new TwitterSession also contains a Twitter user id.
    */
    public static void migrateTwitterSession() {
        // The old token sits in a separate "social_networks" file under two keys of its own.
        SharedPreferences oldPrefs = StreamApplication.getAppContext().getSharedPreferences("social_networks", Context.MODE_PRIVATE);
        final String oauthToken = oldPrefs.getString
                ("TwitterSocialNetwork.SAVE_STATE_KEY_OAUTH_TOKEN", null);
        final String oauthSecret = oldPrefs.getString
                ("TwitterSocialNetwork.SAVE_STATE_KEY_OAUTH_SECRET", null);

        // Both parts must be present. A lone token or secret counts as nothing to migrate, and
        // those old keys are left as they are.
        if (oauthToken != null && oauthSecret != null) {
            final TwitterAuthToken authToken = new TwitterAuthToken(oauthToken, oauthSecret);

            // remove old prefs
            oldPrefs.edit().remove("TwitterSocialNetwork.SAVE_STATE_KEY_OAUTH_TOKEN").apply();
            // apply writes in the background. The old keys are removed before the network call, so
            // if the process ends before a callback, a later run takes the else branch and marks
            // the migration done there.
            oldPrefs.edit().remove("TwitterSocialNetwork.SAVE_STATE_KEY_OAUTH_SECRET").apply();

            // Interim session with user id 0 and no screen name, used only to authenticate the
            // verifyCredentials request.
            final TwitterSession session = new TwitterSession(authToken, 0, null);

            // save old preferences in new format
            saveTwitterAuthToken(authToken);

            // The request runs asynchronously, so this method returns before the flag is set; only
            // the callbacks set it.
            Twitter.getApiClient(session)
                    .getAccountService()
                    .verifyCredentials(true, true, new Callback<com.twitter.sdk.android.core.models.User>() {
                        @Override
                        public void success(Result<com.twitter.sdk.android.core.models.User> twitterUser) {
                            //upgrade to new twitter session
                            final TwitterSession newSession = new TwitterSession(
                                    authToken, twitterUser.data.id, twitterUser.data.screenName);
                            // The replacement session carries the real id and screen name of the
                            // verified account.
                            Twitter.getSessionManager().setActiveSession(newSession);
                            //mark the migration as done
                            setTwitterUpgradedToFabric();
                        }

                        @Override
                        public void failure(TwitterException e) {
                            //mark the migration as done even though verification failed
                            setTwitterUpgradedToFabric();
                        }
                    });
        } else {
            //no old token, so there is nothing to migrate
            setTwitterUpgradedToFabric();
        }
    }


    /**
     * Returns a token only when both parts are stored; one part without the other gives null.
     */
    public static TwitterAuthToken getTwitterAuthToken() {
        TwitterAuthToken twitterAuthToken;
        String oauthToken = prefs.getString("twitter_oauth_token", null);
        String oauthSecret = prefs.getString("twitter_oauth_secret", null);
        if (oauthToken != null && oauthSecret != null) {
            twitterAuthToken = new TwitterAuthToken(oauthToken, oauthSecret);
        } else {
            twitterAuthToken = null;
        }
        return twitterAuthToken;
    }

    /**
     * putBoolean takes a primitive, so a null Boolean here and in the Boolean setters below throws
     * NullPointerException on unboxing.
     */
    public static void setPublishLocation(Boolean isEnabled) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("publishLocation", isEnabled);
        sharedPreferencesEditor.commit();
    }

    public static void setSaveToDevice43Plus(Boolean isEnabled) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("saveToDevice43Plus", isEnabled);
        sharedPreferencesEditor.commit();
    }

    public static void setSaveToDeviceCompatible(int level) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putInt("saveToDeviceCompatible", level);
        sharedPreferencesEditor.commit();
    }

    public static void setSaveToDevice(Boolean isEnabled) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("saveToDevice", isEnabled);
        sharedPreferencesEditor.commit();
    }

    public static void setSaveReelToDevice(Boolean isEnabled) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("saveReelToDevice", isEnabled);
        sharedPreferencesEditor.commit();
    }

    /**
     * Writes the same key saveUser uses, so getUser returns the new picture. It is a separate key
     * from the one behind setLoggedInProfilePic.
     */
    public static void setProfilePicUrl(String profilePicUrl){
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putString("userProfilePicUrl", profilePicUrl);
        sharedPreferencesEditor.commit();
    }

    /**
     * Defaults to true, so location is published until it is switched off.
     */
    public static Boolean getPublishLocation() {
        Boolean publishLocation = prefs.getBoolean("publishLocation", true);
        return publishLocation;
    }

    public static Boolean getSaveToDevice43Plus() {
        Boolean saveToDevice = prefs.getBoolean("saveToDevice43Plus", false);
        return saveToDevice;
    }

    /**
     * 0 when no level has been stored.
     */
    public static int getSaveToDeviceCompatible() {
        int compat = prefs.getInt("saveToDeviceCompatible", 0);
        return compat;
    }

    public static boolean getSaveToDevice() {
        boolean saveToDevice = prefs.getBoolean("saveToDevice", false);
        return saveToDevice;
    }

    /**
     * Defaults to true, unlike the saveToDevice flag, which defaults to false.
     */
    public static boolean getSaveReelToDevice() {
        boolean saveToDevice = prefs.getBoolean("saveReelToDevice", true);
        return saveToDevice;
    }

    public static void setFeedBadgeTimestamp(long timestamp) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putLong("feedBadgeTimestamp", timestamp);
        sharedPreferencesEditor.commit();
    }

    public static String getLoggedInProfilePic() {
        String loggedInProfilePic = prefs.getString(LOGGED_IN_PROFILE_PIC, null);
        return loggedInProfilePic;
    }

    public static void setLoggedInProfilePic(String profilePicUrl) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putString(LOGGED_IN_PROFILE_PIC, profilePicUrl);
        sharedPreferencesEditor.commit();
    }

    /**
     * 0 when no role has been stored.
     */
    public static int getUserRole() {
        return prefs.getInt(AppPreferences.USER_ROLE, 0);
    }

    public static void setUserRole(int newRole) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putInt(AppPreferences.USER_ROLE, newRole);
        sharedPreferencesEditor.commit();
    }

    /**
     * Same read as getUserRole, compared with 1; an unset role (0) gives false.
     */
    public static boolean isUserRoleOne() {
        return prefs.getInt(AppPreferences.USER_ROLE, 0) == 1;
    }

    /**
     * Kept under its own key, separate from deviceTokenSent; the two flags are stored and read
     * independently.
     */
    public static boolean isDeviceSent() {
        return prefs.getBoolean("deviceSent", false);
    }

    public static void setDeviceSent(boolean DeviceSent) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("deviceSent", DeviceSent);
        sharedPreferencesEditor.commit();
    }

    /**
     * Twitter autopost defaults to on, Facebook autopost to off.
     */
    public static boolean isAutopostTwitter() {
        return prefs.getBoolean("autopostTwitter", true);
    }

    public static void setAutopostTwitter(boolean autopost) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("autopostTwitter", autopost);
        sharedPreferencesEditor.commit();
    }

    public static boolean isAutopostFacebook() {
        return prefs.getBoolean("autopostFacebook", false);
    }

    public static void setAutopostFacebook(boolean autopost) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("autopostFacebook", autopost);
        sharedPreferencesEditor.commit();
    }

    public static void setPushSoundEnabled(boolean enabled) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("isPushSoundEnabled", enabled);
        sharedPreferencesEditor.commit();
    }

    public static boolean isPushSoundEnabled() {
        return prefs.getBoolean("isPushSoundEnabled", false);
    }

    public static void setPushVibrateEnabled(boolean enabled) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("isPushVibrateEnabled", enabled);
        sharedPreferencesEditor.commit();
    }

    public static boolean isPushVibrateEnabled() {
        return prefs.getBoolean("isPushVibrateEnabled", false);
    }

    public static void setCountry(String countryCode) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putString("country", countryCode);
        sharedPreferencesEditor.commit();
    }

    public static String getCountry() {
        return prefs.getString("country", null);
    }

    public static void setLastLocationUpdate(long milliseconds) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putLong("lastLocationUpdate", milliseconds);
        sharedPreferencesEditor.commit();
    }

    /**
     * Stale once more than 300,000 ms have passed since the last recorded update. With the default
     * -1, the gap always exceeds that, so no recorded update counts as stale. Example: an update
     * at 1,000,000 ms checked at 1,250,000 ms gives 250,000, which is not stale.
     */
    public static boolean isLocationUpdateStale() {
        long currTime = System.currentTimeMillis();
        long lastLocationUpdate = prefs.getLong("lastLocationUpdate", -1);

        // stale after five minutes
        return (currTime - lastLocationUpdate) > 300000L;
    }

    /**
     * Reads the current count and then writes it plus one; with nothing stored the count starts at
     * 0, so the first call stores 1.
     */
    public static void incrementLikesTriggerCount() {
        int ct = getLikesTriggerCount();
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putInt("likesTriggerCt", ct + 1);
        sharedPreferencesEditor.commit();
    }

    public static int getLikesTriggerCount() {
        return prefs.getInt("likesTriggerCt", 0);
    }

    public static void setChatInteractionAchieved(boolean chatInteractionAchieved) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("chatInteractionAchieved", chatInteractionAchieved);
        sharedPreferencesEditor.commit();
    }

    public static boolean isChatInteractionAchieved() {
        return prefs.getBoolean("chatInteractionAchieved", false);
    }

    public static void setSimultaneousDaysAchieved(boolean simultaneousDaysAchieved) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("simultaneousDaysAchieved", simultaneousDaysAchieved);
        sharedPreferencesEditor.commit();
    }

    public static boolean isSimultaneousDaysAchieved() {
        return prefs.getBoolean("simultaneousDaysAchieved", false);
    }

    public static void setStreamerInteractionAchieved(boolean streamerInteractionAchieved) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("streamerInteractionAchieved", streamerInteractionAchieved);
        sharedPreferencesEditor.commit();
    }

    public static boolean isStreamerInteractionAchieved() {
        return prefs.getBoolean("streamerInteractionAchieved", false);
    }

    /**
     * Sets simultaneousDaysAchieved when now falls on the calendar day right after the last
     * recorded open, then records now as the last open. Example: last open on day 62 at 23:50 and
     * now on day 63 at 00:10 match; two opens on day 63 do not, and neither does a two-day gap.
     * This method sets the flag only to true and never clears it.
     */
    public static void recordAppOpened(long now) {
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(now);
        Calendar lastOpenedCal = Calendar.getInstance();
        lastOpenedCal.setTimeInMillis(getLastOpened());
        // The day after the last open, so Dec 31 followed by Jan 1 counts too. It uses the default
        // time zone, and with the default lastOpened of 0 (1970) it never matches.
        lastOpenedCal.add(Calendar.DAY_OF_YEAR, 1);
        if (nowCal.get(Calendar.YEAR) == lastOpenedCal.get(Calendar.YEAR) &&
                nowCal.get(Calendar.DAY_OF_YEAR) - lastOpenedCal.get(Calendar.DAY_OF_YEAR) == 0) {
            setSimultaneousDaysAchieved(true);
        }

        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        // Stored every time, so the next call compares against this open even when it fell on the
        // same day as the previous one.
        sharedPreferencesEditor.putLong("lastOpened", now);
        sharedPreferencesEditor.commit();
    }

    public static long getLastOpened() {
        return prefs.getLong("lastOpened", 0);
    }

    public static void setRateDialogShown(boolean rateDialogShown, Context context) {
        SharedPreferences settings = context.getSharedPreferences("DialogPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = settings.edit();
        sharedPreferencesEditor.putBoolean("rateDialogShown", rateDialogShown);
        sharedPreferencesEditor.commit();
    }

    /**
     * True if either the "DialogPreferences" file or the default store holds rateDialogShown as
     * true. setRateDialogShown writes only the former, and clearAllPreferences clears only the
     * latter.
     */
    public static boolean isRateDialogShown(Context context) {
        return context.getSharedPreferences("DialogPreferences", Context.MODE_PRIVATE).
                getBoolean("rateDialogShown", false) || prefs.getBoolean("rateDialogShown", false);
    }

    /**
     * Kept in "DialogPreferences", which clearAllPreferences does not clear, so the value survives
     * it.
     */
    public static void setPreviousLogin(boolean previousLogin, Context context) {
        SharedPreferences settings = context.getSharedPreferences("DialogPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = settings.edit();
        sharedPreferencesEditor.putBoolean("previousLogin", previousLogin);
        sharedPreferencesEditor.commit();
    }

    public static boolean isPreviousLogin(Context context) {
        return context.getSharedPreferences("DialogPreferences", Context.MODE_PRIVATE).
                getBoolean("previousLogin", false);
    }

    public static void setEventLastShown(long timestamp) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putLong("eventLastShown", timestamp);
        sharedPreferencesEditor.commit();
    }

    /**
     * Returns true when more than four hours (14,400,000 ms) have passed since eventLastShown, and
     * in that case stores now as the new time, so a second call right after returns false. With
     * the default of 0, the first call returns true.
     */
    public static boolean shouldShowEvent() {
        long lastLocationUpdate = prefs.getLong("eventLastShown", 0);
        boolean wasOpenedLessThanFourHrsAgo = System.currentTimeMillis() - lastLocationUpdate > 1000 * 60 * 60 * 4;
        if (wasOpenedLessThanFourHrsAgo) {
            setEventLastShown(System.currentTimeMillis());
        }
        return wasOpenedLessThanFourHrsAgo;
    }

    /**
     * A null eventId removes any stored id, so the flag and the id change together in one commit.
     */
    public static void setInEvent(boolean inEvent, String eventId) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        sharedPreferencesEditor.putBoolean("inEvent", inEvent);
        if(eventId != null) {
            sharedPreferencesEditor.putString("eventId", eventId);
        } else {
            sharedPreferencesEditor.remove("eventId");
        }
        sharedPreferencesEditor.commit();
    }

    public static void setInEventFlag(boolean inEvent) {
        // Passing null also removes any saved event id.
        setInEvent(inEvent, null );
    }

    public static boolean isInEvent() {
        return prefs.getBoolean("inEvent", false);
    }

    public static String getEventId() {
        return prefs.getString("eventId", null);
    }

    /**
     * Stream and reel positions above 1 are stored as 0. Negative positions and all leaderboard
     * values are stored as given. An unknown fragment number still commits an empty edit.
     */
    public static void saveSpinnerIndex(int fragmentNumber, int indexId) {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        if (fragmentNumber == 0) {              // stream
            if (indexId > 1) {
                indexId = 0;
            }
            sharedPreferencesEditor.putInt(STREAM_SPINNER, indexId);
        } else if (fragmentNumber == 1) {       // reel
            if (indexId > 1) {
                indexId = 0;
            }
            sharedPreferencesEditor.putInt(REEL_SPINNER, indexId);
        } else if (fragmentNumber == 2) {       // leaderboard
            sharedPreferencesEditor.putInt(LEADERBOARD_SPINNER, indexId);
        }
        sharedPreferencesEditor.commit();
    }

    /**
     * Out-of-range stored values read back as 0, and so does an unknown fragment number. Example:
     * a stored leaderboard value of 5 returns 0, and a stored stream value of -1 returns 0.
     */
    public static int getSpinnerIndex(int fragmentNumber) {
        int id = 0;
        if (fragmentNumber == 0) {                  // stream
            int streamId = prefs.getInt(STREAM_SPINNER, 0);
            if (streamId >= 0 && streamId <= 1) {      // within range
                id = streamId;
            }
        } else if (fragmentNumber == 1) {           // reel
            int reelId = prefs.getInt(REEL_SPINNER, 0);
            if (reelId >= 0 && reelId <= 1) {     // within range
                id = reelId;
            }
        } else if (fragmentNumber == 2) {           // leaderboard
            int leaderboardId = prefs.getInt(LEADERBOARD_SPINNER, 0);
            if (leaderboardId >= 0 && leaderboardId <= 2) {    // within range
                id = leaderboardId;
            }
        }
        return id;
    }

    /**
     * Uses its own "AppPreferences" file through the application context, not prefs, so it works
     * before getInstance and survives clearAllPreferences.
     */
    public static void setHwAcceleration(boolean enabled) {
        SharedPreferences sharedPreferences = StreamApplication.getAppContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("hwAcceleration", enabled);
        sharedPreferencesEditor.commit();
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean isHwAcceleration() {
        SharedPreferences sharedPreferences = StreamApplication.getAppContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("hwAcceleration", true);
    }
}
