/*
 * Drives email sign-up end to end under Robolectric. Each test opens the drawer's Sign Up tab in
 * MainActivity, submits the dialog form, then builds the AuthenticateDelegateActivity that the
 * dialog's click starts. It then checks what the backend server and AppPreferences hold.
 * signUpFromDrawer and fragment are shared helpers that SuggestedUsersTest and TrackingTest also
 * call, so the fields they fill and the intent they check bind those tests too. MainLooper.settle
 * and waitUntil pump the main looper so the asynchronous backend calls can finish before the
 * asserts run.
 */
package com.melrator.stream.Login.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.melrator.stream.Login.Fragment.LoginSignupDialogFragment;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Sign up with email: the drawer's Sign Up tab hands the form to SignUpEmailFragment. */
@RunWith(RobolectricTestRunner.class)
public class SignUpEmailTest extends AppTestBase {

    @Test
    public void signUpTabCreatesTheAccountAndGoesOnToSuggestedUsers() {
        // These values are expected to pass every form check. The next test shows a 5-character
        // password being refused, while secret1 has 7 characters.
        AuthenticateDelegateActivity activity = signUpFromDrawer("new_user", "new@example.com", "secret1");

        // Success is judged by the fragment tagged PopularSuggestionsFragment appearing after the
        // account is made. The server and preferences are read only after that point.
        MainLooper.waitUntil("the suggested users", () -> fragment(activity, "PopularSuggestionsFragment") != null);
        BackendServer.User stored = server.user("new_user");
        assertEquals("new@example.com", stored.email);
        assertEquals("secret1", stored.password);
        // The signed-in user saved locally must be the same record the server created, matched by
        // id, and an access token must also be stored.
        assertEquals(stored.id, AppPreferences.getUser().getId());
        assertNotNull(AppPreferences.getOAuthToken().getAccessToken());
    }

    @Test
    public void badPasswordEmailAndUsernameAreRefusedOnTheForm() {
        // Occupies a username so that the availability check later has one to refuse.
        server.addUser("taken_name", "secret", 0);
        // The password 'short' has 5 characters, so the password field already carries its error
        // once the delegate activity is built, before any click.
        AuthenticateDelegateActivity activity = signUpFromDrawer("fresh_name", "fresh@example.com", "short");
        EditText username = (EditText) activity.findViewById(R.id.signUpUserNameInput);
        EditText email = (EditText) activity.findViewById(R.id.signUpEmailInput);
        EditText password = (EditText) activity.findViewById(R.id.signUpPasswordInput);
        EditText retype = (EditText) activity.findViewById(R.id.signUpRetypePasswordInput);
        View submit = activity.findViewById(R.id.signUpSubmitButton);
        assertEquals("Password must be at least 6 characters.", password.getError().toString());

        password.setText("secret1");
        // The retyped password differs from the password by one character, so submit sets the
        // mismatch error on the retype field.
        retype.setText("secret2");
        submit.performClick();
        assertEquals("Password does not match.", retype.getError().toString());

        retype.setText("secret1");
        // With the passwords now matching, the next check to fail is the email format.
        email.setText("not-an-address");
        submit.performClick();
        assertEquals("Please enter a valid email address.", email.getError().toString());

        // The username is checked against the server as it is typed, so the test waits for the
        // asynchronous answer instead of pressing submit.
        username.setText("taken_name");
        MainLooper.waitUntil("the taken name refused", () -> username.getError() != null);
        assertEquals("Not available", username.getError().toString());
        username.setText("fresh_name");
        MainLooper.waitUntil("the free name accepted", () -> username.getError() == null);
        // Gives any late request 100 ms to land, then proves that none of the refused submissions
        // created the account or stored a token.
        MainLooper.settle(100);
        assertNull(server.user("fresh_name"));
        assertNull(AppPreferences.getOAuthToken());
    }

    @Test
    public void usernameWithASpaceIsRefusedWithoutASignUpRequest() {
        AuthenticateDelegateActivity activity = signUpFromDrawer("spaced name", "spaced@example.com", "secret1");
        // Waits a full second so that a sign-up request, if one were sent, would have time to
        // answer before the asserts.
        MainLooper.settle(1000);
        assertEquals(activity.getString(R.string.username_chars), ShadowToast.getTextOfLatestToast());
        // A space is refused locally with a toast, so the generic required-fields dialog must not
        // be showing.
        assertFalse(SocialSignInTest.shownDialogWith("A username and a password are required"));
        assertNull(AppPreferences.getOAuthToken());
    }

    /** Fills the drawer's Sign Up tab and sends it; answers the activity the dialog starts. */
    static AuthenticateDelegateActivity signUpFromDrawer(String username, String email, String password) {
        // A fresh MainActivity per call keeps each sign-up apart from activities built earlier.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sign_up, 0);
        // The dialog fragment attaches asynchronously, so settling lets it appear before it is
        // looked up by its class-name tag.
        MainLooper.settle(100);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(LoginSignupDialogFragment.class.getName());
        // The form fields live in the dialog's own window, not the activity's, so every lookup
        // goes through its decor view.
        View root = dialog.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.signup_username_edit_text)).setText(username);
        ((EditText) root.findViewById(R.id.signup_email_edit_text)).setText(email);
        ((EditText) root.findViewById(R.id.signup_password_edit_text)).setText(password);
        root.findViewById(R.id.fab_login_signup).performClick();
        // Robolectric records started activities instead of launching them. The recorded intent is
        // therefore taken, checked to target the delegate activity, and used to build that
        // activity by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticateDelegateActivity.class.getName(), intent.getComponent().getClassName());
        AuthenticateDelegateActivity activity = Robolectric.buildActivity(AuthenticateDelegateActivity.class, intent).setup().get();
        MainLooper.settle(100);
        return activity;
    }

    /**
     * Returns the fragment under the tag, or null. Callers poll it through waitUntil until the
     * flow swaps that screen in.
     */
    static Object fragment(AuthenticateDelegateActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
