/*
 * Exercises social sign-in by building AuthenticateDelegateActivity straight from an intent that
 * carries a network id. Before that, each test sets a system property describing the account the
 * network returns. Outcomes are read from the backend server, AppPreferences, the next started
 * activity and the latest shown dialog. The After hook clears all three account properties so that
 * one test's account cannot leak into the next. shownDialogWith and startSignIn are shared
 * helpers, and SignUpEmailTest uses shownDialogWith to prove that a dialog was not shown.
 */
package com.melrator.stream.Login.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.melrator.stream.Common.ApiConfig;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;
import com.melrator.stream.testing.PlayServicesDevice;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Social sign-in through the sign-in stand-ins (Twitter 1, Google 3, Facebook 4). */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest extends AppTestBase {

    @After
    public void clearAccounts() {
        System.clearProperty("stubs.twitter.account");
        System.clearProperty("stubs.facebook.account");
        System.clearProperty("stubs.google.account");
    }

    @Test
    public void knownTwitterAccountLogsIn() {
        BackendServer.User known = server.addUser("tw_known", "secret", 0);
        // The server must already link this Twitter id to a user, so that the sign-in is a login
        // rather than a new account.
        known.twitterId = "42";
        // The property's fields are separated by semicolons, and its id matches the twitterId
        // linked above.
        System.setProperty("stubs.twitter.account", "id=42;screenName=tw_known;name=Known");
        AuthenticateDelegateActivity activity = startSignIn(1);

        // peek leaves the intent in place so that the next line can take it and check its target.
        MainLooper.waitUntil("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(known.id, AppPreferences.getUser().getId());
        assertNotNull(AppPreferences.getOAuthToken().getAccessToken());
    }

    @Test
    public void knownGoogleAccountLogsIn() throws Exception {
        BackendServer.User known = server.addUser("g_known", "secret", 0);
        known.googleId = "2001";
        System.setProperty("stubs.google.account", "email=g@example.org;id=2001;name=Gee");
        // Called before startSignIn because the sign-in begins while the activity is being built.
        PlayServicesDevice.install();
        AuthenticateDelegateActivity activity = startSignIn(3);

        MainLooper.waitUntil("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(known.id, AppPreferences.getUser().getId());
    }

    @Test
    public void unknownFacebookAccountConfirmsEmailAndCreatesTheAccount() {
        // No server user carries this Facebook id, so the flow must offer to create an account.
        System.setProperty("stubs.facebook.account", "id=1001;name=Fay Book;email=fay@example.org");
        AuthenticateDelegateActivity activity = startSignIn(4);

        MainLooper.waitUntil("the create-account dialog", () -> shownDialogWith("Create an Account"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirm form replace the dialog before its fields are looked up.
        MainLooper.settle(100);
        EditText username = (EditText) activity.findViewById(R.id.confirmUserNameInput);
        EditText email = (EditText) activity.findViewById(R.id.confirmEmailInput);
        // The email is prefilled from the network account. The test then changes it to prove that
        // the edited value, not the prefilled one, is what gets stored.
        assertEquals("fay@example.org", email.getText().toString());
        username.setText("fay_book");
        email.setText("fay@example.net");
        activity.findViewById(R.id.confirmEmailSubmitButton).performClick();

        // A new account from a social network goes on to the friends screen, tagged
        // SocialSuggestionsFragment.
        MainLooper.waitUntil("the friends screen", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("SocialSuggestionsFragment") != null);
        BackendServer.User created = server.user("fay_book");
        // The created user must be linked to Facebook id 1001 and hold the typed email.
        assertEquals("1001", created.fbId);
        assertEquals("fay@example.net", created.email);
        assertEquals(created.id, AppPreferences.getUser().getId());
    }

    @Test
    public void bannedSocialAccountShowsTheBannedDialog() {
        // This user is linked to Twitter id 43 but banned. The login must stop at the banned
        // dialog without storing a token or starting MainActivity.
        BackendServer.User banned = server.addUser("tw_banned", "secret", 0);
        banned.twitterId = "43";
        banned.banned = true;
        System.setProperty("stubs.twitter.account", "id=43;screenName=tw_banned");
        AuthenticateDelegateActivity activity = startSignIn(1);

        MainLooper.waitUntil("the banned dialog", () -> shownDialogWith(activity.getString(R.string.user_banned_message)));
        assertNull(AppPreferences.getOAuthToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void googleSignInWithTheBackendUnreachableSaysItFailed() throws Exception {
        System.setProperty("stubs.google.account", "email=g_off@example.org;id=2002;name=Gee");
        PlayServicesDevice.install();
        String api = ApiConfig.API_URL;
        // Binding port 0 makes the OS pick a free port. Closing the socket right after leaves a
        // local port with no listener, so requests to the API are refused.
        ServerSocket closed = new ServerSocket(0);
        ApiConfig.API_URL = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        // The finally block restores the shared API_URL even if the wait times out, so later tests
        // reach the backend server again.
        try {
            startSignIn(3);
            MainLooper.waitUntil("the failure dialog", () -> shownDialogWith("Sign in failed"));
        } finally {
            ApiConfig.API_URL = api;
        }
        assertNull(AppPreferences.getOAuthToken());
    }

    static boolean shownDialogWith(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only when the latest dialog is still showing and some view in its window shows the
        // text. A dismissed dialog counts as not shown.
        return dialog != null && dialog.isShowing() && shownText(dialog.getWindow().getDecorView(), text) != null;
    }

    static AuthenticateDelegateActivity startSignIn(int socialNetworkId) {
        // reason 1 is passed as is, and socialNetworkId selects the network as in the tests above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticateDelegateActivity.class)
                .putExtra("reason", 1).putExtra("socialNetworkId", socialNetworkId);
        AuthenticateDelegateActivity activity = Robolectric.buildActivity(AuthenticateDelegateActivity.class, intent).setup().get();
        MainLooper.settle(100);
        return activity;
    }
}
