/*
 * A Robolectric test that walks the full block cycle against the in-process BackendServer. The
 * signed-in user first opens another user's profile through a MainActivity intent, blocks them
 * from the options menu and confirms the dialog. The user then opens their own profile from the
 * drawer, follows the blocked count into BlockedFragment and unblocks from the list row. Each step
 * waits on the server's blocked and following sets or on what the profile and list show.
 */
package com.melrator.stream.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melrator.stream.Common.ActionType;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Blocking from a profile's menu, and the own profile's list of blocked users. */
@RunWith(RobolectricTestRunner.class)
public class BlockedFragmentTest extends AppTestBase {

    /**
     * Built inside the test, and top() reads its fragment manager afterwards.
     */
    private MainActivity activity;

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void blockFromProfileThenUnblockFromTheBlockedList() {
        BackendServer.User pest = server.addUser("bl_pest", "secret", 0);
        BackendServer.User me = server.addUser("bl_me", "secret", 0);
        // Following first lets the test check that a block also removes the follow.
        me.following.add(pest.id);
        signIn("bl_me", "secret");
        User shown = new User();
        shown.setId(pest.id);
        // ACTION_PROFILE plus a parcelled User that holds only the id asks MainActivity to open
        // ProfileFragment for that user. The @bl_pest handle shown later comes from the server
        // load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(ActionType.class.getName(), Parcels.wrap(ActionType.ACTION_PROFILE));
        intent.putExtra("user", Parcels.wrap(shown));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainLooper.waitUntil("profile loaded", () -> top() instanceof ProfileFragment
                && shownText(top().getView(), "@bl_pest") != null);

        // clickMenuItem returns true only when the menu item exists and the click was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.profile_action_block));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.waitUntil("blocked on the server", () -> me.blocked.contains(pest.id));
        // Blocking on the server also removed the earlier follow.
        assertTrue(!me.following.contains(pest.id));
        // The blocked profile shows its blocked marker and hides the subscribe button.
        MainLooper.waitUntil("profile shows blocked", () -> top().getView().findViewById(R.id.blocked).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, top().getView().findViewById(R.id.subscribe).getVisibility());

        // Back leaves the other user's profile before the drawer opens the user's own profile.
        activity.onBackPressed();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        // The count text is trimmed before it is compared, and 1 is the single block made above.
        MainLooper.waitUntil("own profile with a blocked count", () -> top() instanceof ProfileFragment
                && top().getView().findViewById(R.id.blocked_count) != null
                && "1".equals(((TextView) top().getView().findViewById(R.id.blocked_count)).getText().toString().trim()));
        top().getView().findViewById(R.id.blocked_layout).performClick();
        MainLooper.waitUntil("blocked list", () -> top() instanceof BlockedFragment && shownText(top().getView(), "bl_pest") != null);

        RecyclerView list = (RecyclerView) top().getView().findViewById(R.id.user_list);
        // The only blocked user sits in the list's first row.
        list.getChildAt(0).findViewById(R.id.unblockView).performClick();
        MainLooper.waitUntil("unblocked on the server", () -> !me.blocked.contains(pest.id));
        // After unblocking, the adapter drops the row, and the list_empty view is shown for a list
        // with zero items.
        MainLooper.waitUntil("row gone", () -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.list_empty).getVisibility());
    }
}
