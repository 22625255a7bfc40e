/*
 * Robolectric tests for ProfileDialogFragment, the popup a user's avatar opens, run against the
 * in-process BackendServer. openPopup signs in with a given role, switches the main pager,
 * searches for a user, taps the avatar on the result row and waits until the popup is filled.
 * Later steps press the popup's buttons and drive the AlertDialog lists they open with pick and
 * ok. Checks read the server's following, blocked, banned, shadowBanned and disabled fields, its
 * reports list, and toasts. The asserted list sizes show role 0 gets two options, role 2 one
 * moderator action and role 1 three admin actions.
 */
package com.melrator.stream.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Main.MainFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The profile popup that any avatar opens: follow, block, report, moderate, full profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDialogFragmentTest extends AppTestBase {

    /**
     * These three fields are set by openPopup, and row() and the tests read them, so openPopup
     * must run first.
     */
    private MainActivity activity;
    private RecyclerView list;
    private ProfileDialogFragment popup;

    /** Signs in with the role sign-in stores, finds the user by name and taps the avatar. */
    private View openPopup(String viewer, int role, BackendServer.User shown) {
        server.addUser(viewer, "secret", role);
        signIn(viewer, "secret");
        // Set after signIn so the stored role is the one under test, whatever signIn saved.
        AppPreferences.setUserRole(role);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View main = activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()).getView();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        MainLooper.settle(50);
        shadowOf(activity).clickMenuItem(R.id.search_users);
        MainLooper.waitUntil("search screen", () -> activity.findViewById(R.id.toolbar_search_edit_text) != null);
        ((EditText) activity.findViewById(R.id.toolbar_search_edit_text)).setText(shown.username);
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        MainLooper.waitUntil("user found", () -> row() != null && shownText(row(), shown.username) != null);
        // The popup opens from the avatar on the result row, and the settle lets its fragment
        // attach.
        row().findViewById(R.id.avatar).performClick();
        MainLooper.settle(50);
        popup = (ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profileDialogFragment");
        View view = popup.getDialog().getWindow().getDecorView();
        // The popup counts as filled once View Full Profile is shown.
        MainLooper.waitUntil("popup filled", () -> shownText(view, "View Full Profile") != null);
        return view;
    }

    private View row() {
        // The first match is expected at child index 1, not 0. Returning null until there are at
        // least two children keeps the wait polling.
        return list.getChildCount() > 1 ? list.getChildAt(1) : null;
    }

    /** Picks an entry of the latest list dialog (an options list or a single-choice list). */
    private static AlertDialog pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // performItemClick takes the child view, its position and an item id. The position is
        // passed as the id too.
        items.performItemClick(items.getChildAt(position), position, position);
        MainLooper.settle(20);
        return dialog;
    }

    /**
     * Presses the positive button of a list dialog after an item has been picked, then lets the
     * result settle.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.settle(20);
    }

    @Test
    public void followsBlocksAndUnblocks() {
        BackendServer.User shown = server.addUser("pd_shown", "secret", 0);
        View view = openPopup("pd_viewer", 0, shown);
        BackendServer.User me = server.user("pd_viewer");

        view.findViewById(R.id.subscribe_button).performClick();
        MainLooper.waitUntil("followed on the server", () -> me.following.contains(shown.id));
        // The follow state is read from the button's background drawable: check_button once the
        // user is followed.
        MainLooper.waitUntil("check shown", () -> shadowOf(view.findViewById(R.id.subscribe_button).getBackground())
                .getCreatedFromResId() == R.drawable.check_button);

        view.findViewById(R.id.blocked).performClick();
        // Item 0 of the list opened by the blocked button blocks the user. The server then drops
        // the follow, and a toast names the user.
        pick(0);
        MainLooper.waitUntil("blocked on the server", () -> me.blocked.contains(shown.id));
        MainLooper.waitUntil("popup shows BLOCKED", () -> shownText(view, "BLOCKED") != null);
        assertFalse(me.following.contains(shown.id));
        assertEquals("pd_shown has been blocked", ShadowToast.getTextOfLatestToast());
        // The list row learns it too: no follow button for a blocked user.
        MainLooper.waitUntil("row without follow", () -> row().findViewById(R.id.subscribeView).getVisibility() == View.GONE);

        // With the user blocked, go_to_profile opens a list whose item 0 unblocks, and the popup
        // then shows View Full Profile again.
        view.findViewById(R.id.go_to_profile).performClick();
        pick(0);
        MainLooper.waitUntil("unblocked on the server", () -> !me.blocked.contains(shown.id));
        MainLooper.waitUntil("popup back to normal", () -> shownText(view, "View Full Profile") != null);
    }

    @Test
    public void userReportsWithAReason() {
        BackendServer.User shown = server.addUser("pd_reported", "secret", 0);
        View view = openPopup("pd_reporter", 0, shown);
        BackendServer.User me = server.user("pd_reporter");

        view.findViewById(R.id.blocked).performClick();
        // A role-0 viewer gets two options from the blocked button.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // pick(1) opens the report reasons. The second pick(1) chooses the reason the server
        // records as SPAM, and ok sends it.
        pick(1);
        ok(pick(1));
        MainLooper.waitUntil("report on the server", () -> report(me, shown) != null);
        assertEquals("SPAM", report(me, shown).code);
        assertEquals("Thank you for submitting the report.", ShadowToast.getTextOfLatestToast());
    }

    private static BackendServer.Report report(BackendServer.User from, BackendServer.User about) {
        // Scans the reports while holding the server's lock, so the scan is not interleaved with
        // other code that synchronizes on the server.
        synchronized (server) {
            for (BackendServer.Report r : server.reports) {
                // Returns the first report from this reporter about this target, or null when none
                // has arrived yet.
                if (from.id.equals(r.reporterId) && about.id.equals(r.targetId)) return r;
            }
        }
        return null;
    }

    @Test
    public void moderatorBansAndUnbansWithAReason() {
        BackendServer.User shown = server.addUser("pd_banned", "secret", 0);
        View view = openPopup("pd_moderator", 2, shown);

        view.findViewById(R.id.blocked).performClick();
        // Item 2 opens the moderator list, which has a single action for role 2.
        pick(2);
        AlertDialog admin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, admin.getListView().getCount());
        // Ban, confirmed. Then reason item 2, which the server records as HARASSMENT.
        ok(pick(0));
        ok(pick(2));
        MainLooper.waitUntil("banned on the server", () -> shown.banned);
        assertEquals("HARASSMENT", report(server.user("pd_moderator"), shown).reason);
        assertEquals("moderator action successful", ShadowToast.getTextOfLatestToast());

        // The popup now offers the reverse.
        view.findViewById(R.id.blocked).performClick();
        pick(2);
        // After a ban, the only moderator action offered is Un-ban User.
        assertEquals("Un-ban User", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0));
        ok(pick(0));
        // The second list also takes item 0 before the unban is sent.
        ok(pick(0));
        MainLooper.waitUntil("unbanned on the server", () -> !shown.banned);
    }

    @Test
    public void adminShadowBansAndDisablesWithATypedReason() {
        BackendServer.User shown = server.addUser("pd_shadowed", "secret", 0);
        View view = openPopup("pd_admin", 1, shown);

        view.findViewById(R.id.blocked).performClick();
        pick(2);
        // Role 1 gets three admin actions.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // Item 1 is the shadow ban. Reason item 4 then opens a dialog with a typed reason instead
        // of a fixed code.
        ok(pick(1));
        ok(pick(4));
        AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.editTxt)).setText("ban evasion");
        // The flag view sends the typed reason, which the server stores on the admin's report.
        typed.findViewById(R.id.flag).performClick();
        MainLooper.waitUntil("shadow-banned on the server", () -> shown.shadowBanned);
        assertEquals("ban evasion", report(server.user("pd_admin"), shown).reason);

        view.findViewById(R.id.blocked).performClick();
        pick(2);
        // Item 2 of the admin list disables the user, with reason item 0.
        ok(pick(2));
        ok(pick(0));
        MainLooper.waitUntil("disabled on the server", () -> shown.disabled);
    }

    @Test
    public void viewFullProfileOpensTheProfileOverTheSearch() {
        BackendServer.User shown = server.addUser("pd_full", "secret", 0);
        View view = openPopup("pd_visitor", 0, shown);

        view.findViewById(R.id.go_to_profile).performClick();
        // Opening the full profile puts ProfileFragment in the container and closes the popup. The
        // action bar title is @ followed by the username.
        MainLooper.waitUntil("profile shown", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        assertFalse(popup.isAdded());
        assertEquals("@pd_full", activity.getSupportActionBar().getTitle().toString());
    }
}
