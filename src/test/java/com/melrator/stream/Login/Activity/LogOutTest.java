/*
 * Runs a full session and then logs out. The user signs in through AuthenticateDelegateActivity
 * after push registration, MainActivity is built from the intent it starts, and the drawer's
 * log-out item starts LogOutActivity, which restarts MainActivity. The push token and access token
 * are captured while signed in, so after log-out the test can check that the backend dropped both
 * and that the local session was cleared.
 */
package com.melrator.stream.Login.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;
import com.melrator.stream.testing.PlayServicesDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Log out from the drawer: LogOutActivity ends the session on the server and clears the app. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest extends AppTestBase {

    @Test
    public void logOutDropsTheDeviceTokenClearsTheAppAndRestartsLoggedOut() throws Exception {
        BackendServer.User user = server.addUser("leaving", "secret", 0);
        // Gives the device a push registration. The test waits for its id before signing in, so
        // the login can send it to the backend.
        PlayServicesDevice.install();
        AuthenticateDelegateActivity login = Robolectric.buildActivity(AuthenticateDelegateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AuthenticateDelegateActivity.class).putExtra("reason", 1)).setup().get();
        MainLooper.waitUntil("the push registration", () -> AppPreferences.getRegistrationId(login) != null);
        login.findViewById(R.id.email_log_in).performClick();
        MainLooper.settle(100);
        ((EditText) login.findViewById(R.id.signInUserNameInput)).setText("leaving");
        ((EditText) login.findViewById(R.id.signInPasswordInput)).setText("secret");
        login.findViewById(R.id.signInSubmitButton).performClick();
        MainLooper.waitUntil("MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        String pushToken = AppPreferences.getRegistrationId(login);
        // After sign-in the backend must hold exactly this one device token for the user.
        assertEquals(java.util.List.of(pushToken), user.androidDeviceTokens);
        // Saved now because log-out clears the local token, and the server's token map is checked
        // for this value afterwards.
        String accessToken = AppPreferences.getOAuthToken().getAccessToken();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        Intent logOut = shadowOf(main).getNextStartedActivity();
        LogOutActivity activity = Robolectric.buildActivity(LogOutActivity.class, logOut).setup().get();

        // LogOutActivity ends by starting another activity, so the test treats that start as the
        // point where the server calls and local clearing are done.
        MainLooper.waitUntil("the restart", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(user.androidDeviceTokens.contains(pushToken));
        assertFalse(server.tokens.containsKey(accessToken));
        assertNull(AppPreferences.getOAuthToken());
        assertFalse(AppPreferences.isUserLoggedIn());
        // The restarted screen must look logged out: the login item is back in the drawer and the
        // header hides the username.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        NavigationView nav = (NavigationView) again.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_login));
        assertEquals(View.GONE, nav.getHeaderView(0).findViewById(R.id.header_username).getVisibility());
    }
}
