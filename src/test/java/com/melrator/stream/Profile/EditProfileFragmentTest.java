/*
 * Robolectric tests for the drawer's edit-profile screen and its password and delete flows, run
 * against the in-process BackendServer. Each test adds a user, signs in (with a password, or with
 * signInSocialOnly for a password-less account), opens EditProfileFragment and drives its fields,
 * the save menu action, the change-password or add-password screen, or account deletion. Results
 * are checked on the server's user record, on toasts and dialogs, on field errors and on what
 * AppPreferences holds afterwards. signInSocialOnly is package-visible, so
 * AccountSettingsFragmentTest uses it as well.
 */
package com.melrator.stream.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.OAuthTokenResponse;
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
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Drawer "Edit profile": profile fields, password (change or add), delete account. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest extends AppTestBase {

    /**
     * Replaced on every openEditProfile() call, and top() always reads the latest one.
     */
    private MainActivity activity;

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Builds a fresh activity on every call. A second call after going back therefore shows the
     * form filled again from stored data, not the old views.
     */
    private View openEditProfile() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_edit_profile, 0);
        MainLooper.waitUntil("edit profile", () -> top() instanceof EditProfileFragment);
        return top().getView();
    }

    /**
     * Casts the view to EditText, so an id that names another widget type throws
     * ClassCastException.
     */
    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Signs in as a social sign-in leaves the app: a session and the user, with no password. */
    static void signInSocialOnly(BackendServer.User user) {
        RuntimeEnvironment.getApplication();
        // Issues a token pair for the user directly on the server, skipping the password login
        // that an account without a password cannot use.
        BackendServer.Token token = server.issueToken(user.id);
        OAuthTokenResponse oauth = new OAuthTokenResponse();
        oauth.setAccessToken(token.accessToken);
        oauth.setRefreshToken(token.refreshToken);
        oauth.setTokenType("bearer");
        // The token is stored before getSelf is called. toBlocking().first() waits for the first
        // result, so the user is saved before the method returns.
        AppPreferences.saveOAuthToken(oauth);
        AppPreferences.saveUser(ServiceClient.getInstance().getUserService()
                .getSelf(StreamApiCallbacks.getAuthorizationHeader()).toBlocking().first().getUser());
    }

    @Test
    public void savesTheFormOnTheServerAndShowsItBack() {
        BackendServer.User me = server.addUser("ep_editor", "secret", 0);
        signIn("ep_editor", "secret");
        View screen = openEditProfile();
        // The expected email is the username plus @example.test, as the server seeds new users.
        assertEquals("ep_editor", text(screen, R.id.value_username));
        assertEquals("ep_editor@example.test", text(screen, R.id.value_email));

        type(screen, R.id.value_fullname, "Edith Editor");
        type(screen, R.id.value_location, "Lisbon");
        type(screen, R.id.value_bio, "Sunsets and trams");
        // clickMenuItem returns true only when the save item exists and the click was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.edit_profile_action_save));
        // The toast marks the end of the save, so the server fields are read only after it.
        MainLooper.waitUntil("saved", () -> "User profile updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Edith Editor", me.displayName);
        assertEquals("Lisbon", me.location);
        assertEquals("Sunsets and trams", me.aboutMe);

        activity.onBackPressed();
        // A new activity and form, so matching values show that the edits were kept and loaded
        // again.
        View again = openEditProfile();
        assertEquals("Edith Editor", text(again, R.id.value_fullname));
        assertEquals("Lisbon", text(again, R.id.value_location));
        assertEquals("Sunsets and trams", text(again, R.id.value_bio));
    }

    @Test
    public void changesThePasswordAfterCheckingTheOldOne() {
        BackendServer.User me = server.addUser("ep_changer", "secret", 0);
        signIn("ep_changer", "secret");
        View screen = openEditProfile();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.label_change_password).getVisibility());
        screen.findViewById(R.id.label_change_password).performClick();
        MainLooper.waitUntil("change password", () -> top() instanceof ChangePasswordFragment);
        View form = top().getView();

        // better1 passes the local rules, so only the server's check of the current password can
        // refuse this attempt.
        type(form, R.id.currentPasswordInput, "wrong1");
        type(form, R.id.passwordInput, "better1");
        type(form, R.id.confirmPasswordInput, "better1");
        form.findViewById(R.id.changePasswordSubmitButton).performClick();
        MainLooper.waitUntil("refused", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The current password is wrong"));
        // The refusal left the stored password as it was.
        assertEquals("secret", me.password);
        // Closes the refusal dialog so the same form can be sent again. The new and confirm fields
        // still hold better1.
        ShadowDialog.getLatestDialog().dismiss();

        type(form, R.id.currentPasswordInput, "secret");
        form.findViewById(R.id.changePasswordSubmitButton).performClick();
        MainLooper.waitUntil("changed", () -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("better1", me.password);
        // After a successful change the app returns to EditProfileFragment on its own.
        MainLooper.waitUntil("back on edit profile", () -> top() instanceof EditProfileFragment);
    }

    @Test
    public void newPasswordFollowsTheSignUpRules() {
        BackendServer.User me = server.addUser("ep_rules", "secret", 0);
        signIn("ep_rules", "secret");
        openEditProfile().findViewById(R.id.label_change_password).performClick();
        MainLooper.waitUntil("change password", () -> top() instanceof ChangePasswordFragment);
        View form = top().getView();
        type(form, R.id.currentPasswordInput, "secret");

        // "short" has five characters, one below the six the rule requires.
        type(form, R.id.passwordInput, "short");
        type(form, R.id.confirmPasswordInput, "short");
        form.findViewById(R.id.changePasswordSubmitButton).performClick();
        // The field error is set during the click itself, so it is read without waiting.
        assertEquals("Password must be at least 6 characters.", ((EditText) form.findViewById(R.id.passwordInput)).getError().toString());

        type(form, R.id.passwordInput, "longer1");
        // Both values are seven characters and pass the length rule, so only the mismatch check
        // fails.
        type(form, R.id.confirmPasswordInput, "longer2");
        form.findViewById(R.id.changePasswordSubmitButton).performClick();
        assertEquals("Password does not match.", ((EditText) form.findViewById(R.id.confirmPasswordInput)).getError().toString());
        // Gives any request that might have gone out time to land. The password must still be
        // "secret".
        MainLooper.settle(100);
        assertEquals("secret", me.password);
    }

    @Test
    public void socialOnlyAccountAddsAPassword() {
        // A null password makes the account social-only, with Twitter id 7300 as its way in.
        BackendServer.User me = server.addUser("ep_social", null, 0);
        me.twitterId = "7300";
        me.socialProviders.add("TWITTER");
        signInSocialOnly(me);
        View screen = openEditProfile();
        // A password-less account sees the add-password entry in place of change-password.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.label_password).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.label_change_password).getVisibility());

        screen.findViewById(R.id.label_password).performClick();
        MainLooper.waitUntil("add password", () -> top() instanceof AddPasswordFragment);
        View form = top().getView();
        type(form, R.id.passwordInput, "first1");
        type(form, R.id.confirmPasswordInput, "first1");
        form.findViewById(R.id.addPasswordSubmitButton).performClick();
        // Adding the password needs no current password. The server record holds first1 once the
        // request lands.
        MainLooper.waitUntil("password added", () -> "first1".equals(me.password));
        MainLooper.waitUntil("back on edit profile", () -> top() instanceof EditProfileFragment);
        // The stored session user is updated as well, so getHasPassword is true without signing in
        // again.
        assertTrue(AppPreferences.getUser().getHasPassword());
    }

    @Test
    public void deletesTheAccountAndLogsOut() {
        BackendServer.User me = server.addUser("ep_leaver", "secret", 0);
        signIn("ep_leaver", "secret");
        View screen = openEditProfile();

        screen.findViewById(R.id.delete_account).performClick();
        // Gives the confirmation dialog time to appear before it is read as the latest dialog.
        MainLooper.settle(50);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // server.user(id) returning null means the record was removed.
        MainLooper.waitUntil("gone on the server", () -> server.user(me.id) == null);
        // Deletion restarts MainActivity, and the test catches the intent that was started instead
        // of following it.
        MainLooper.waitUntil("main screen restarted", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(AppPreferences.isUserLoggedIn());
        assertNull(AppPreferences.getOAuthToken());

        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Building MainActivity from that intent should show the Account Deleted dialog, and the
        // drawer should offer login again.
        MainActivity after = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(shownText(told.getWindow().getDecorView(), "Account Deleted"));
        NavigationView nav = (NavigationView) after.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_login));
    }
}
