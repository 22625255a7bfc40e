/*
 * Robolectric tests run the app against the in-process BackendServer held in AppTestBase's server
 * field. Each test registers users with its own names, signs in, then changes the server's token
 * table or the user. It checks the stored OAuth token, the intent that relaunches MainActivity and
 * the dialog shown. getSelf makes an authorized call directly. waitForRestart picks up the
 * relaunch, and assertDialogShows checks the newest dialog.
 */
package com.melrator.stream.ApiRetrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Stay signed in: AuthInterceptor refreshes an expired access token through TokenClient. */
@RunWith(RobolectricTestRunner.class)
public class AuthInterceptorTest extends AppTestBase {

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() {
        BackendServer.User streamer = server.addUser("stay_streamer", "secret", 0);
        // The most watched, so they head the list whatever other tests left on the shared server.
        BackendServer.Stream before = server.createLiveStream(streamer.id, "Live before");
        before.viewers = 1_000_000;
        server.addUser("stay_viewer", "secret", 0);
        signIn("stay_viewer", "secret");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        MainLooper.waitUntil("the first list", () -> shownText(screen, "Live before") != null);
        MainLooper.settle(500);

        // Kept so that, after the refresh, the stored token can be compared with the one that
        // expired.
        String expired = AppPreferences.getOAuthToken().getAccessToken();
        server.expireToken(expired);
        BackendServer.Stream after = server.createLiveStream(streamer.id, "Still signed in");
        after.viewers = 2_000_000;
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(0).select();

        // Selecting the tab reloads the list while the stored token is expired, so the new stream
        // only shows if the refreshed, retried call succeeded.
        MainLooper.waitUntil("the reloaded list", () -> shownText(screen, "Still signed in") != null);
        String fresh = AppPreferences.getOAuthToken().getAccessToken();
        assertNotEquals(expired, fresh);
        assertTrue(server.tokens.containsKey(fresh));
        // The refresh replaced the token on the server: the new one is known there and the old one
        // is gone.
        assertFalse(server.tokens.containsKey(expired));
        assertTrue(AppPreferences.getOAuthRefreshTimestamp() > 0);
        // Marks both streams as not live on the shared server, where other tests would otherwise
        // still see them.
        before.rtmpLive = after.rtmpLive = false;
    }

    @Test
    public void refreshRefusedAsBannedClearsAllAndShowsTheBannedDialog() {
        BackendServer.User user = server.addUser("stay_banned", "secret", 0);
        signIn("stay_banned", "secret");
        server.expireToken(AppPreferences.getOAuthToken().getAccessToken());
        // The ban is set after the token expired, so only the refresh attempt runs into it.
        user.banned = true;

        Robolectric.buildActivity(MainActivity.class).setup();

        Intent restart = waitForRestart();
        assertTrue(restart.getBooleanExtra("BANNED", false));
        assertNull(AppPreferences.getOAuthToken());
        assertFalse(AppPreferences.isUserLoggedIn());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertDialogShows(again.getString(R.string.user_banned_message));
    }

    @Test
    public void repeatedRefreshFailuresLogOutWithTokenError() {
        server.addUser("stay_revoked", "secret", 0);
        signIn("stay_revoked", "secret");
        assertNotNull(getSelf());
        // The token is removed outright instead of expired, so refreshing it cannot succeed.
        server.tokens.remove(AppPreferences.getOAuthToken().getAccessToken());

        for (int call = 1; call <= 11; call++) {
            // Checked before each call, so this proves no relaunch after the first ten failures.
            // The relaunch is expected after the eleventh.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            getSelf();
        }

        Intent restart = waitForRestart();
        assertTrue(restart.getBooleanExtra("TOKEN_ERROR", false));
        assertNull(AppPreferences.getOAuthToken());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertDialogShows("An unknown error has occurred with your sign in token. Please log back in.");
    }

    @Test
    public void unauthorizedCallWithoutTokenLeavesLaterRefreshesWorking() {
        // Before any sign-in there is no token, so the authorized call fails and getSelf returns
        // null. The test then requires a later refresh to work regardless.
        assertNull(getSelf());
        server.addUser("stay_later", "secret", 0);
        signIn("stay_later", "secret");
        server.expireToken(AppPreferences.getOAuthToken().getAccessToken());

        assertNotNull(getSelf());
    }

    /** The signed-in user as GET /v1/user/self answers it through the app's client, or null on an error. */
    private static Object getSelf() {
        try {
            // toBlocking().first() waits on the test thread for the first item. An error surfaces
            // as a RuntimeException, caught below.
            return ServiceClient.getInstance().getUserService()
                    .getSelf(StreamApiCallbacks.getAuthorizationHeader()).toBlocking().first();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Intent waitForRestart() {
        MainLooper.waitUntil("the restart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so later peeks see only newer launches.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        return restart;
    }

    private static void assertDialogShows(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(shownText(dialog.getWindow().getDecorView(), message));
    }
}
