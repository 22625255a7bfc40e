/*
 * Tests the users tab of MainActivity's pager (page 2), where a spinner switches boards: 0
 * trending, 1 most likes and 2 staff picks, as the tests use them. openBoard adds and signs in the
 * viewer, builds the activity and keeps the root view and list in fields. The text and row helpers
 * read those fields, so openBoard must run before them. Ranking data comes from the backend
 * server: live streams with unique viewers or likers, verified accounts as picks, and blocked
 * users left off. The header slots 1 to 3 sit inside the list and are read by id.
 */
package com.melrator.stream.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.Profile.ProfileFragment;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Tab 2 of the main screen: the leaderboards of users (trending, most likes, staff picks). */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest extends AppTestBase {

    /**
     * Set by openBoard, or directly by the logged-out test, and read by the text helper.
     */
    private MainActivity activity;
    private View main;
    private RecyclerView list;

    /** Signs in, starts the app and opens the users tab on the given board (spinner choice). */
    private void openBoard(String viewer, int board) {
        // The viewer is added first so that signIn has an account to log into before the activity
        // starts.
        server.addUser(viewer, "secret", 0);
        signIn(viewer, "secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main fragment is found by its class-name tag, and its view holds the pager, the
        // spinner and the list.
        main = activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()).getView();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(board);
        list = (RecyclerView) main.findViewById(R.id.usersList);
    }

    /** The shown list row that holds the given username. */
    static View row(RecyclerView list, String username) {
        // Only children that are currently laid out are scanned, so an off-screen row gives null
        // and callers scroll first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownText(list.getChildAt(i), username) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void boardsRankTrendingAndMostLikedUsersFirst() {
        BackendServer.User hot = server.addUser("lb_hot", "secret", 0);
        BackendServer.Stream hotStream = server.createLiveStream(hot.id, "busy");
        BackendServer.User liked = server.addUser("lb_liked", "secret", 0);
        BackendServer.Stream likedStream = server.createLiveStream(liked.id, "loved");
        // lb_hot gets 1,500 distinct viewers and lb_liked 1,000 likers, so each is expected to
        // lead its own board.
        for (int i = 0; i < 500; i++) {
            hotStream.uniqueViewers.add("viewer" + i);
            hotStream.uniqueViewers.add("watcher" + i);
            hotStream.uniqueViewers.add("guest" + i);
            likedStream.likers.add("fan" + i);
            likedStream.likers.add("more" + i);
        }

        openBoard("lb_boards", 0);
        MainLooper.waitUntil("trending leader", () -> shownText(list, "lb_hot") != null);
        assertEquals("lb_hot", text(R.id.leaderboard_username_1));

        ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(1);
        MainLooper.waitUntil("most likes leader", () -> "lb_liked".equals(text(R.id.leaderboard_username_1)));
        // The 1,000 likers are shown with a thousands separator.
        assertEquals("1,000", text(R.id.leaderboard_likes_1));
    }

    @Test
    public void refreshToFewerThanThreeUsersEmptiesTheOldHeaderSlots() {
        BackendServer.User last = null;
        // The first two streamers get two likes each and lb_shrink2 gets one, so the likes board
        // fills all three header slots.
        for (int i = 0; i < 3; i++) {
            last = server.addUser("lb_shrink" + i, "secret", 0);
            BackendServer.Stream stream = server.createLiveStream(last.id, "shrink");
            stream.likers.add("lb_shrink_fan");
            if (i < 2) stream.likers.add("lb_shrink_fan2"); // the last never leads the likes board
        }
        final BackendServer.User kept = last;
        openBoard("lb_shrinker", 1);
        // Waits until slot 3 holds a name, not just until the view exists.
        MainLooper.waitUntil("three leaders", () -> text(R.id.leaderboard_username_3) != null && !text(R.id.leaderboard_username_3).isEmpty());

        // Blocked users are left off the viewer's boards: trending now holds kept alone.
        BackendServer.User me = server.user("lb_shrinker");
        // Blocks every server user except kept and the viewer itself.
        for (BackendServer.User u : server.users.values()) if (u != kept && u != me) me.blocked.add(u.id);
        ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(0);
        // Switching back to board 0 reloads it, and with only kept left, slot 1 shows lb_shrink2.
        MainLooper.waitUntil("kept alone", () -> "lb_shrink2".equals(text(R.id.leaderboard_username_1)));
        // The old slot 3 must be emptied to an empty string and lose its click listener, rather
        // than keep the earlier user.
        assertEquals("", text(R.id.leaderboard_username_3));
        assertFalse(list.findViewById(R.id.leaderboard_layout_3).hasOnClickListeners());
    }

    private String text(int id) {
        android.widget.TextView view = (android.widget.TextView) list.findViewById(id);
        // Returns null while the view is not yet in the list, which the waits treat as not ready.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void staffPickRowsFollowOpenPopupAndProfile() {
        BackendServer.User pick = server.addUser("lb_pick", "secret", 0);
        // Only verified accounts are expected on the staff-pick board.
        pick.isAccountVerified = true;
        openBoard("lb_follower", 2);
        BackendServer.User me = server.user("lb_follower");
        MainLooper.waitUntil("staff picks", () -> list.getAdapter().getItemCount() > 0);
        // The newest pick comes last: scroll down through the pages to its row.
        MainLooper.waitUntil("staff pick row", () -> {
            // Scrolling to the last item on each poll lets the list load further pages until
            // lb_pick's row is laid out.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return row(list, "lb_pick") != null;
        });

        ImageView follow = (ImageView) row(list, "lb_pick").findViewById(R.id.subscribeView);
        follow.performClick();
        // Both the server state and the row icon are awaited, since the request and the icon
        // update finish separately.
        MainLooper.waitUntil("followed on the server", () -> me.following.contains(pick.id));
        MainLooper.waitUntil("check shown", () -> shadowDrawable(row(list, "lb_pick")) == R.drawable.check_button_with_border);
        // The row is looked up again because the list may rebind its views after the update.
        row(list, "lb_pick").findViewById(R.id.subscribeView).performClick();
        MainLooper.waitUntil("unfollowed on the server", () -> !me.following.contains(pick.id));
        MainLooper.waitUntil("plus shown", () -> shadowDrawable(row(list, "lb_pick")) == R.drawable.plus_button);

        // The avatar opens the profile popup, while a click on the row itself opens the full
        // ProfileFragment below.
        row(list, "lb_pick").findViewById(R.id.avatar).performClick();
        MainLooper.settle(50);
        ProfileDialogFragment popup = (ProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("profileDialogFragment");
        assertNotNull(popup);
        View card = popup.getDialog().getWindow().getDecorView();
        MainLooper.waitUntil("popup filled", () -> shownText(card, "View Full Profile") != null);
        assertNotNull(shownText(card, "lb_pick"));
        popup.dismiss();

        row(list, "lb_pick").performClick();
        MainLooper.waitUntil("profile opened", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        assertEquals("@lb_pick", activity.getSupportActionBar().getTitle().toString());
    }

    private static int shadowDrawable(View row) {
        // Identifies the subscribe icon by the drawable resource it was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.subscribeView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesTwentyUsersAtATime() {
        for (int i = 0; i < 25; i++) {
            server.addUser("lb_page" + i, "secret", 0).isAccountVerified = true;
        }
        openBoard("lb_pager", 2);
        // Counts every verified, non-banned server user, not just the 25 added here, because that
        // total is the board's expected size.
        int picks = 0;
        for (BackendServer.User u : server.users.values()) {
            if (u.isAccountVerified && !u.banned) picks++;
        }
        final int all = picks;
        MainLooper.waitUntil("first page", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(20, list.getAdapter().getItemCount());
        // Each scroll to the end loads one more page. For example, with 26 picks the count grows
        // from 20 to Math.min(26, 40) = 26 in one step.
        for (int shown = 20; shown < all; shown += 20) {
            final int expected = Math.min(all, shown + 20);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            MainLooper.waitUntil("next page", () -> list.getAdapter().getItemCount() == expected);
        }
        // A final scroll and settle show that nothing loads past the total and that the last added
        // user's row is reached.
        list.scrollToPosition(all - 1);
        MainLooper.settle(200);
        assertEquals(all, list.getAdapter().getItemCount());
        assertNotNull(row(list, "lb_page24"));
    }

    @Test
    public void loggedOutFollowAsksToLogIn() {
        BackendServer.User pick = server.addUser("lb_guest_pick", "secret", 0);
        pick.isAccountVerified = true;
        // No signIn here, so the activity starts logged out.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        main = activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()).getView();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(2);
        list = (RecyclerView) main.findViewById(R.id.usersList);
        MainLooper.waitUntil("staff picks", () -> list.getAdapter().getItemCount() > 0);

        // A follow click while logged out must open the login dialog.
        list.getChildAt(0).findViewById(R.id.subscribeView).performClick();
        MainLooper.settle(50);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LoginSignupDialogFragment"));
    }
}
