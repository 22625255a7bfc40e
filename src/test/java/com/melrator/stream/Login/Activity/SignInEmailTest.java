/*
 * Exercises the full-screen email sign-in. openEmailSignIn() starts AuthenticateDelegateActivity
 * with reason 1 and opens the email form, and submit() fills it and presses submit. Each test then
 * checks what AppPreferences stored and which activity, dialog or toast followed. Success, a wrong
 * password, a banned user and a username containing a space are covered.
 */
package com.melrator.stream.Login.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Log in full screen: AuthenticateDelegateActivity reason 1, the sign-in home, then email. */
@RunWith(RobolectricTestRunner.class)
public class SignInEmailTest extends AppTestBase {

    @Test
    public void emailSignInStoresTheSessionAndOpensMain() {
        // Given role 1, unlike the role 0 the other users get, so the assertion on the stored role
        // shows it came from this user.
        BackendServer.User admin = server.addUser("full_user", "secret", 1);
        AuthenticateDelegateActivity activity = openEmailSignIn();
        submit(activity, "full_user", "secret");

        MainLooper.waitUntil("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(admin.id, AppPreferences.getUser().getId());
        assertNotNull(AppPreferences.getOAuthToken().getAccessToken());
        assertEquals(1, AppPreferences.getUserRole());
    }

    @Test
    public void wrongPasswordAndBannedUserAreRefusedWithTheirMessage() {
        server.addUser("full_wrong", "secret", 0);
        server.addUser("full_banned", "secret", 0).banned = true;
        AuthenticateDelegateActivity activity = openEmailSignIn();

        submit(activity, "full_wrong", "nope");
        MainLooper.waitUntil("refused", () -> SocialSignInTest.shownDialogWith("Invalid credentials."));
        // The wrong-password dialog is dismissed before the banned attempt, so it is gone before
        // the second wait looks for the banned message.
        ShadowDialog.getLatestDialog().dismiss();
        submit(activity, "full_banned", "secret");
        MainLooper.waitUntil("banned", () -> SocialSignInTest.shownDialogWith(activity.getString(R.string.user_banned_message)));
        // Neither refusal may leave a token stored or start MainActivity.
        assertNull(AppPreferences.getOAuthToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void usernameWithASpaceIsRefusedWithoutASignInRequest() {
        AuthenticateDelegateActivity activity = openEmailSignIn();
        submit(activity, "full user", "secret");
        // A fixed wait rather than waitUntil, because the test checks that no refusal dialog
        // appears. The space is reported by a toast instead.
        MainLooper.settle(1000);
        assertEquals(activity.getString(R.string.username_chars), ShadowToast.getTextOfLatestToast());
        assertFalse(SocialSignInTest.shownDialogWith("Invalid credentials."));
        assertNull(AppPreferences.getOAuthToken());
    }

    private static AuthenticateDelegateActivity openEmailSignIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticateDelegateActivity.class)
                .putExtra("reason", 1);
        AuthenticateDelegateActivity activity = Robolectric.buildActivity(AuthenticateDelegateActivity.class, intent).setup().get();
        // Each settle gives the posted UI work time to run, first after setup and then after
        // opening the email form, so the sign-in fields exist when submit() looks them up.
        MainLooper.settle(100);
        activity.findViewById(R.id.email_log_in).performClick();
        MainLooper.settle(100);
        return activity;
    }

    /**
     * Fills both fields before the click, since the submit reads whatever text they hold at that
     * moment.
     */
    private static void submit(AuthenticateDelegateActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.signInUserNameInput)).setText(username);
        ((EditText) activity.findViewById(R.id.signInPasswordInput)).setText(password);
        activity.findViewById(R.id.signInSubmitButton).performClick();
    }
}
