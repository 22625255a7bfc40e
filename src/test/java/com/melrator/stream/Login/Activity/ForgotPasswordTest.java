/*
 * Walks the password reset from the drawer's login item. The login dialog's forgot-password button
 * starts AuthenticateDelegateActivity, which the test builds from the captured intent. It then
 * submits an unknown and a known address, checking the dialog shown and the backend's recorded
 * reset mails each time.
 */
package com.melrator.stream.Login.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.melrator.stream.Login.Fragment.LoginSignupDialogFragment;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reset password: the Login tab's "forgot password" opens ForgotPasswordFragment. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void unknownAddressIsNotFoundAndKnownOneGetsTheResetMail() {
        // Only this address is known to the backend; the first submission uses a different one.
        server.addUser("forgetful", "secret", 0).email = "forgetful@example.com";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login, 0);
        MainLooper.settle(100);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(LoginSignupDialogFragment.class.getName());
        // The click starts an activity rather than changing the dialog in place, so the intent is
        // taken from MainActivity's shadow and launched by hand.
        dialog.getDialog().findViewById(R.id.forgot_password_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AuthenticateDelegateActivity activity = Robolectric.buildActivity(AuthenticateDelegateActivity.class, intent).setup().get();
        MainLooper.settle(100);
        EditText email = (EditText) activity.findViewById(R.id.forgotPasswordEmailInput);

        email.setText("nobody@example.com");
        activity.findViewById(R.id.forgotPasswordSubmitButton).performClick();
        String notFound = activity.getString(R.string.forgot_password_email_not_found);
        MainLooper.waitUntil("not found", () -> SocialSignInTest.shownDialogWith(notFound));
        // Dismissed so the not-found dialog is gone before the second submission waits for its own
        // message.
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(server.resetMails.contains("nobody@example.com"));

        email.setText("forgetful@example.com");
        activity.findViewById(R.id.forgotPasswordSubmitButton).performClick();
        String success = activity.getString(R.string.forgot_password_success);
        MainLooper.waitUntil("success", () -> SocialSignInTest.shownDialogWith(success));
        // The newest entry in resetMails must be the known address, showing that the mail went out
        // for this submission.
        assertEquals("forgetful@example.com", server.resetMails.get(server.resetMails.size() - 1));
    }
}
