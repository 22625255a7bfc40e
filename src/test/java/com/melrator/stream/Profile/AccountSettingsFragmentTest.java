/*
 * Robolectric tests for the drawer's linked-social-accounts screen, run against the in-process
 * BackendServer. Each test adds users to the server, sets a system property that describes the
 * social account for the link flow, signs in, opens the screen through the drawer menu and clicks
 * its buttons. The Twitter, Facebook and Google tests share one order: link, open the friend
 * finder, go back, then unlink. Each step polls with MainLooper.waitUntil until the server's user
 * record (provider id and socialProviders) and the buttons' visibility or label match. The
 * properties are JVM-wide, so clearAccounts removes them after every test.
 */
package com.melrator.stream.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;
import com.melrator.stream.testing.PlayServicesDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Drawer "Linked social accounts": link, find friends and unlink through the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFragmentTest extends AppTestBase {

    /**
     * Built by openLinkedAccounts(), and top() reads fragments from it, so a test must open the
     * screen before calling top().
     */
    private MainActivity activity;

    /**
     * System properties outlive a single test in the same JVM, so all three are cleared after
     * every test. Otherwise one test's account string could reach another test's link flow.
     */
    @After
    public void clearAccounts() {
        System.clearProperty("stubs.twitter.account");
        System.clearProperty("stubs.facebook.account");
        System.clearProperty("stubs.google.account");
    }

    /**
     * Adds the user with password "secret" and role 0, then signs in with them. The activity is
     * built only after sign-in, so MainActivity starts with the session already stored.
     */
    private View openLinkedAccounts(String username) {
        server.addUser(username, "secret", 0);
        signIn(username, "secret");
        return openLinkedAccounts();
    }

    /**
     * For callers that set up the session themselves, such as the password-less sign-in in
     * unlinkingTheOnlyWayInIsRefusedWithANotice.
     */
    private View openLinkedAccounts() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Fires the drawer item through its menu directly, without opening the drawer or tapping a
        // view.
        nav.getMenu().performIdentifierAction(R.id.nav_link_social, 0);
        // The fragment arrives through an asynchronous transaction, so the test waits until the
        // add_twitter view exists.
        MainLooper.waitUntil("linked accounts screen", () -> activity.findViewById(R.id.add_twitter) != null);
        // getRootView returns the window's root. Later findViewById calls on the returned view
        // then search the whole window, and they still find this screen's buttons after
        // FindUsersFragment is popped again.
        View screen = activity.findViewById(R.id.add_twitter).getRootView();
        // Gives pending main-looper work a short time to finish before any button is clicked.
        MainLooper.settle(100);
        return screen;
    }

    @Test
    public void twitterLinksFindsFriendsAndUnlinks() {
        // The friend gets twitterId 7001, which is in the property's friends list, so the friend
        // finder is expected to list as_tw_friend. No server user has 7002.
        BackendServer.User friend = server.addUser("as_tw_friend", "secret", 0);
        friend.twitterId = "7001";
        friend.socialProviders.add("TWITTER");
        // The expected server twitterId of 7000 after linking comes from the id in this string.
        System.setProperty("stubs.twitter.account", "id=7000;screenName=as_tw;name=As Tw;friends=7001,7002");
        View screen = openLinkedAccounts("as_twitter");
        BackendServer.User me = server.user("as_twitter");

        screen.findViewById(R.id.add_twitter).performClick();
        // Linking is judged on the server record: the user's twitterId must become 7000, and
        // TWITTER must be in socialProviders.
        MainLooper.waitUntil("twitter linked on the server", () -> "7000".equals(me.twitterId));
        assertTrue(me.socialProviders.contains("TWITTER"));
        // Twitter has separate connect and unlink buttons that swap visibility. Facebook and
        // Google instead change the label of one button.
        MainLooper.waitUntil("unlink shown", () -> screen.findViewById(R.id.remove_twitter).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.add_twitter).getVisibility());

        screen.findViewById(R.id.find_twitter).performClick();
        MainLooper.waitUntil("twitter friends", () -> top() instanceof FindUsersFragment
                && shownText(top().getView(), "as_tw_friend") != null);

        // Back pops FindUsersFragment, and the test waits for AccountSettingsFragment before
        // reusing the screen's buttons.
        activity.onBackPressed();
        MainLooper.waitUntil("back on linked accounts", () -> top() instanceof AccountSettingsFragment);
        screen.findViewById(R.id.remove_twitter).performClick();
        MainLooper.waitUntil("twitter unlinked on the server", () -> !me.socialProviders.contains("TWITTER"));
        MainLooper.waitUntil("connect shown", () -> screen.findViewById(R.id.add_twitter).getVisibility() == View.VISIBLE);
    }

    @Test
    public void facebookLinksFindsFriendsAndUnlinks() {
        BackendServer.User friend = server.addUser("as_fb_friend", "secret", 0);
        friend.fbId = "fb8001";
        friend.socialProviders.add("FACEBOOK");
        // The facebook id fb8000 here is what the server's fbId must become. The friend fb8001 is
        // the one seeded above.
        System.setProperty("stubs.facebook.account", "id=fb8000;name=As Fb;email=asfb@example.test;friends=fb8001");
        View screen = openLinkedAccounts("as_facebook");
        BackendServer.User me = server.user("as_facebook");

        screen.findViewById(R.id.add_facebook).performClick();
        MainLooper.waitUntil("facebook linked on the server", () -> "fb8000".equals(me.fbId));
        // One button serves both actions, so state is read from its label. contentEquals compares
        // against the CharSequence that getText returns.
        MainLooper.waitUntil("unlink shown", () -> "Unlink".contentEquals(((Button) screen.findViewById(R.id.add_facebook)).getText()));

        screen.findViewById(R.id.find_facebook).performClick();
        MainLooper.waitUntil("facebook friends", () -> top() instanceof FindUsersFragment
                && shownText(top().getView(), "as_fb_friend") != null);

        activity.onBackPressed();
        MainLooper.waitUntil("back on linked accounts", () -> top() instanceof AccountSettingsFragment);
        // The same add_facebook button now unlinks, because its label reads Unlink.
        screen.findViewById(R.id.add_facebook).performClick();
        MainLooper.waitUntil("facebook unlinked on the server", () -> !me.socialProviders.contains("FACEBOOK"));
        MainLooper.waitUntil("connect shown", () -> "Connect".contentEquals(((Button) screen.findViewById(R.id.add_facebook)).getText()));
    }

    @Test
    public void googleLinksFindsFriendsAndUnlinks() throws Exception {
        BackendServer.User friend = server.addUser("as_g_friend", "secret", 0);
        friend.googleId = "g9001";
        friend.socialProviders.add("GOOGLE");
        // Installed before openLinkedAccounts builds the activity.
        PlayServicesDevice.install();
        View screen = openLinkedAccounts("as_google");
        BackendServer.User me = server.user("as_google");
        // The account is chosen on the sign-in screen that the button starts.
        System.setProperty("stubs.google.account", "id=g9000;name=As G;email=asg@example.test;friends=g9001");

        screen.findViewById(R.id.add_google).performClick();
        MainLooper.waitUntil("google linked on the server", () -> "g9000".equals(me.googleId));
        MainLooper.waitUntil("unlink shown", () -> "Unlink".contentEquals(((Button) screen.findViewById(R.id.add_google)).getText()));

        screen.findViewById(R.id.find_google).performClick();
        MainLooper.waitUntil("google friends", () -> top() instanceof FindUsersFragment
                && shownText(top().getView(), "as_g_friend") != null);

        activity.onBackPressed();
        MainLooper.waitUntil("back on linked accounts", () -> top() instanceof AccountSettingsFragment);
        // As with Facebook, the one add_google button toggles, and this click unlinks.
        screen.findViewById(R.id.add_google).performClick();
        MainLooper.waitUntil("google unlinked on the server", () -> !me.socialProviders.contains("GOOGLE"));
        MainLooper.waitUntil("connect shown", () -> "Connect".contentEquals(((Button) screen.findViewById(R.id.add_google)).getText()));
    }

    private Fragment top() {
        // The fragment currently in the main container. Waits use it to tell when a click or back
        // press has changed the screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void unlinkingTheOnlyWayInIsRefusedWithANotice() {
        // A null password gives an account whose only way in is the Twitter link already on the
        // server, with id 7400.
        BackendServer.User me = server.addUser("as_only_tw", null, 0);
        me.twitterId = "7400";
        me.socialProviders.add("TWITTER");
        System.setProperty("stubs.twitter.account", "id=7400;screenName=as_only_tw");
        // Stores a session for a user without a password, the same way a social sign-in leaves it.
        EditProfileFragmentTest.signInSocialOnly(me);
        View screen = openLinkedAccounts();
        // The click runs the link flow for the id the server already holds. The test only waits
        // for the unlink button to become visible.
        screen.findViewById(R.id.add_twitter).performClick();
        MainLooper.waitUntil("unlink shown", () -> screen.findViewById(R.id.remove_twitter).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.remove_twitter).performClick();
        // The refusal is expected as a dialog showing Unlink Notice, and TWITTER must stay in
        // socialProviders afterwards.
        MainLooper.waitUntil("notice", () -> ShadowDialog.getLatestDialog() != null
                && shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Unlink Notice") != null);
        assertTrue(me.socialProviders.contains("TWITTER"));
    }
}
