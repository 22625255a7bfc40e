/*
 * Covers password login from the Login tab in MainActivity's drawer. submitLogin opens the dialog,
 * checks that both tab titles have a contrast of at least 3, fills the fields and presses the
 * button. The tests then read the restart intent and AppPreferences, or the error dialog.
 * waitForDialogMessage polls the latest dialog until it shows the text and returns that same text,
 * so the assertEquals around it only confirms that the wait finished.
 */
package com.melrator.stream.Login.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFromDrawerTest extends AppTestBase {

    @Test
    public void loginTabLogsInAndRestartsMainLoggedIn() {
        // Role 2 is stored on the server and read back through AppPreferences.getUserRole after
        // login.
        BackendServer.User mod = server.addUser("drawer_user", "secret", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        submitLogin(main, "drawer_user", "secret");

        // A successful login starts a new MainActivity and finishes this one, so the logged-in
        // state appears only on restart.
        MainLooper.waitUntil("the restart", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNotNull(AppPreferences.getOAuthToken().getAccessToken());
        assertEquals(mod.id, AppPreferences.getUser().getId());
        assertEquals(2, AppPreferences.getUserRole());

        // Building the restarted activity from its intent proves that the drawer header now shows
        // the username with an @ prefix.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        NavigationView nav = (NavigationView) again.findViewById(R.id.nav_view);
        assertEquals("@drawer_user", ((TextView) nav.getHeaderView(0).findViewById(R.id.header_username)).getText().toString());
    }

    @Test
    public void wrongPasswordAndBannedUserAreRefusedWithTheirMessage() {
        server.addUser("drawer_wrong", "secret", 0);
        server.addUser("drawer_banned", "secret", 0).banned = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        submitLogin(main, "drawer_wrong", "nope");
        assertEquals("Invalid username or password", waitForDialogMessage("Invalid username or password"));
        // Dismissing the error dialog keeps it from satisfying the next wait, which reads only the
        // latest dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // The banned user's password is correct, so the refusal comes from the ban and not from
        // the credentials.
        submitLogin(main, "drawer_banned", "secret");
        String banned = main.getString(R.string.user_banned_message);
        assertEquals(banned, waitForDialogMessage(banned));
        assertNull(AppPreferences.getOAuthToken());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void submitLogin(MainActivity main, String username, String password) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        MainLooper.settle(100);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(LoginSignupDialogFragment.class.getName());
        View root = dialog.getDialog().getWindow().getDecorView();
        // Both tab titles are checked for readability each time the dialog opens, before the
        // fields are filled.
        for (String tab : new String[]{"Sign Up", "Login"}) {
            TextView title = shownText(root, tab);
            assertTrue(tab + " readable", contrast(title.getCurrentTextColor(), title) >= 3);
        }
        ((EditText) root.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) root.findViewById(R.id.password_edit_text)).setText(password);
        root.findViewById(R.id.fab_login_signup).performClick();
    }

    private static String waitForDialogMessage(String text) {
        MainLooper.waitUntil(text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return text;
    }
}
