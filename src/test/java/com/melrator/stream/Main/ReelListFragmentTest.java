/*
 * Checks the reels tab of the main screen against clips uploaded to the backend. The top grid
 * shows each user's reel with total time, like count and a turning ring, and the Following choice
 * narrows it to followed users. A user who follows no one is sent back to Top Reels, with a stored
 * spinner index of 0 and an empty-list message. openReels and cell are shared with
 * ClipPlaybackTest, which reaches clips through this grid.
 */
package com.melrator.stream.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrator.stream.Playback.Reels;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Tab 1 of the main screen: the reels of the top users or of those one follows, a ring each. */
@RunWith(RobolectricTestRunner.class)
public class ReelListFragmentTest extends AppTestBase {

    @Test
    public void topReelsThenFollowingOnes() throws Exception {
        BackendServer.User liked = server.addUser("reels_liked", "secret", 0);
        BackendServer.User followed = server.addUser("reels_followed", "secret", 0);
        BackendServer.User viewer = server.addUser("reels_viewer", "secret", 0);
        // The liked user gets two clips, of 2000 and 1000, with one like from the viewer on the
        // first; the followed user gets a single 1000 clip.
        server.clips.get(Reels.upload(server, liked, 2000)).likers.add(viewer.id);
        Reels.upload(server, liked, 1000);
        Reels.upload(server, followed, 1000);
        viewer.following.add(followed.id);
        signIn("reels_viewer", "secret");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = openReels(main, false);

        MainLooper.waitUntil("the top reels", () -> cell(grid, "reels_liked") != null);
        View top = cell(grid, "reels_liked");
        // The cell reads 00:03, the two uploads of this user added up (2000 + 1000 read as
        // milliseconds); the like count is trimmed so that only its digits are compared.
        assertEquals("00:03", text(top, R.id.reel_time));
        assertEquals("1", text(top, R.id.reel_like_count).trim());
        assertTrue(top.findViewById(R.id.reel_ring).getAnimation().hasStarted());

        ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(1);
        MainLooper.waitUntil("only the followed user's reel", () -> cell(grid, "reels_liked") == null && cell(grid, "reels_followed") != null);
        // The adapter holds one item beyond the reels, so the single followed reel gives a count
        // of two.
        assertEquals(1, grid.getAdapter().getItemCount() - 1);
    }

    @Test
    public void followingNoOneGoesBackToTopReels() throws Exception {
        Reels.upload(server, server.addUser("reels_popular", "secret", 0), 1000);
        server.addUser("reels_loner", "secret", 0);
        signIn("reels_loner", "secret");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = openReels(main, true);

        Spinner spinner = (Spinner) main.findViewById(R.id.spinner_nav);
        // Choosing Following with no one followed is undone: the spinner returns to Top Reels, its
        // stored index for tab 1 is 0, and the empty layout shows the no-following text.
        MainLooper.waitUntil("the Top Reels choice again", () -> "Top Reels".equals(spinner.getSelectedItem()));
        MainLooper.waitUntil("the top reels", () -> cell(grid, "reels_popular") != null);
        assertEquals(0, AppPreferences.getSpinnerIndex(1));
        assertEquals(main.getString(R.string.no_following_reels), text(main.findViewById(R.id.no_reels_layout), R.id.list_empty));
    }

    /** Selects the reels tab, with its Following choice when asked; returns the grid. */
    public static RecyclerView openReels(MainActivity main, boolean following) {
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // The pause lets the tab switch settle before the spinner on that tab is touched.
        MainLooper.settle(100);
        if (following) {
            ((Spinner) main.findViewById(R.id.spinner_nav)).setSelection(1);
        }
        return (RecyclerView) main.findViewById(R.id.reelList);
    }

    /** The grid cell of the user's reel, or null. */
    public static View cell(RecyclerView grid, String username) {
        // Finds the cell by the username text it shows; null until the grid has bound that user's
        // reel.
        return Reels.listed(grid, R.id.reel_username, username);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
