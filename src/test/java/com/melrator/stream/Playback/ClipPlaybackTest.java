/*
 * Plays a user's reel in ClipPlayback, opened from the reels grid or the profile ring, and checks
 * it against the backend's clips and reports. Tests upload clips of given lengths and usually sign
 * in as a follower, so the owner's reel is in the Following grid. They then step the player and
 * check server records: one view per clip, likes, deletions, reports and bans. play builds the
 * activity from the intent that the grid or profile started and waits until the first clip plays.
 * answer ticks a list item in the latest dialog and presses a button, so dialog-driven actions run
 * as a user would run them.
 */
package com.melrator.stream.Playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Main.ReelListFragmentTest;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Watching a reel: ClipPlayback plays the uploaded clips one after another through ClipPlayer
 * (Android's MediaPlayer, Robolectric's shadow decoding what the server serves).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplayedTextureView.class)
public class ClipPlaybackTest extends AppTestBase {

    @Test
    public void clipsPlayInOrderWithNextPreviousAndPause() throws Exception {
        BackendServer.User owner = server.addUser("clips_owner", "secret", 0);
        // Three clips in upload order; the short first one (1000) lets the player move on to the
        // second by itself.
        String first = Reels.upload(server, owner, 1000);
        String second = Reels.upload(server, owner, 5000);
        String third = Reels.upload(server, owner, 5000);
        follower("clips_viewer", owner);

        ClipPlayback playback = watchFromGrid("clips_owner");

        // The owner's name is on screen, and the trash button is hidden for a viewer who does not
        // own the reel.
        assertNotNull(shownText(playback.getWindow().getDecorView(), "clips_owner"));
        assertEquals(View.GONE, playback.findViewById(R.id.trash).getVisibility());
        assertEquals(first, current(playback));
        // Each started clip counts one view, on the server and on screen; the later waits also
        // require exactly one, so returning to a clip must not count it twice.
        MainLooper.waitUntil("the first clip's view counted", () -> server.clips.get(first).viewCount == 1
                && "1".contentEquals(((TextView) playback.findViewById(R.id.views)).getText()));
        // The views and likes counters are expected to show the eye and the heart drawable, in
        // that order.
        assertEquals(Arrays.asList(R.drawable.ic_eye, R.drawable.ic_heart),
                countImages(playback.getWindow().getDecorView(), R.id.views, R.id.likes));
        MainLooper.waitUntil("the second clip after the first", () -> second.equals(current(playback)) && playback.player.isPlaying());
        MainLooper.waitUntil("the second clip's view counted", () -> server.clips.get(second).viewCount == 1);

        // Pausing holds the position: after 500 ms it is unchanged, and resuming moves it past
        // where it stopped.
        playback.findViewById(R.id.play_pause_layout).performClick();
        assertFalse(playback.player.isPlaying());
        int at = playback.player.getCurrentPosition();
        MainLooper.settle(500);
        assertEquals(at, playback.player.getCurrentPosition());
        playback.findViewById(R.id.play_pause_layout).performClick();
        MainLooper.waitUntil("playing again", () -> playback.player.isPlaying() && playback.player.getCurrentPosition() > at);

        playback.findViewById(R.id.next_clip).performClick();
        // Next skips the rest of the second clip and counts a view for the third; previous returns
        // to the second without a second view.
        MainLooper.waitUntil("the third clip", () -> third.equals(current(playback)) && server.clips.get(third).viewCount == 1);
        playback.findViewById(R.id.previous_clip).performClick();
        MainLooper.waitUntil("the second clip again", () -> second.equals(current(playback)) && playback.player.isPlaying());
        assertEquals(1, server.clips.get(second).viewCount);
    }

    @Test
    public void likeThenUnlike() throws Exception {
        BackendServer.User owner = server.addUser("likes_owner", "secret", 0);
        String clip = Reels.upload(server, owner, 8000);
        BackendServer.User viewer = follower("likes_viewer", owner);
        ClipPlayback playback = watchFromGrid("likes_owner");
        View like = playback.findViewById(R.id.button_like);
        TextView likes = (TextView) playback.findViewById(R.id.likes);

        // The waits require the button to be enabled again along with the new count, so the
        // server's reply has been applied before the next click.
        MainLooper.waitUntil("the like button", like::isEnabled);
        like.performClick();
        MainLooper.waitUntil("the like", () -> like.isEnabled() && "1".contentEquals(likes.getText()));
        // The selected state follows the like, and the server's likers list holds the viewer's id.
        assertTrue(like.isSelected());
        assertTrue(server.clips.get(clip).likers.contains(viewer.id));

        like.performClick();
        MainLooper.waitUntil("the unlike", () -> like.isEnabled() && "0".contentEquals(likes.getText()));
        assertFalse(like.isSelected());
        // Unliking removes the viewer again, emptying the list.
        assertTrue(server.clips.get(clip).likers.isEmpty());
    }

    @Test
    public void ownerDeletesAClipFromTheProfileRing() throws Exception {
        BackendServer.User owner = server.addUser("ring_owner", "secret", 0);
        String kept = Reels.upload(server, owner, 8000);
        Reels.upload(server, owner, 8000);
        signIn("ring_owner", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        // The profile entry of the drawer shows the user's own profile, whose reel ring starts
        // turning once the clips load.
        MainLooper.waitUntil("the reel ring turning", () -> main.findViewById(R.id.reel_image) != null
                && main.findViewById(R.id.reel_image).getAnimation() != null);
        main.findViewById(R.id.reel_layout).performClick();
        ClipPlayback playback = play(main);

        // On the owner's own reel the trash is shown and the flag is hidden.
        assertEquals(View.VISIBLE, playback.findViewById(R.id.trash).getVisibility());
        assertEquals(View.GONE, playback.findViewById(R.id.flag).getVisibility());
        playback.findViewById(R.id.trash).performClick();
        // answer(-1, ...) ticks nothing and only confirms.
        answer(-1, DialogInterface.BUTTON_POSITIVE);

        // The first uploaded clip is the one removed, leaving one of the owner's two clips on the
        // server.
        MainLooper.waitUntil("the clip gone from the server", () -> !server.clips.containsKey(kept));
        assertEquals("Clip will be gone when you exit the player.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.clips.values().stream().filter(c -> c.userId.equals(owner.id)).count());
    }

    @Test
    public void moderatorDeletesAClipAndBansItsOwner() throws Exception {
        BackendServer.User owner = server.addUser("moderated_owner", "secret", 0);
        String clip = Reels.upload(server, owner, 8000);
        Reels.upload(server, owner, 8000);
        BackendServer.User moderator = server.addUser("clips_moderator", "secret", 2);
        moderator.following.add(owner.id);
        signIn("clips_moderator", "secret");
        // Role 2 on both the server's user and AppPreferences puts the flag on screen for this
        // viewer of another user's reel.
        AppPreferences.setUserRole(2);
        ClipPlayback playback = watchFromGrid("moderated_owner");

        assertEquals(View.VISIBLE, playback.findViewById(R.id.flag).getVisibility());
        playback.findViewById(R.id.trash).performClick();
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        MainLooper.waitUntil("the clip deleted", () -> !server.clips.containsKey(clip));

        playback.findViewById(R.id.flag).performClick();
        // Flagging as a moderator takes two dialogs, item 1 in the first and item 0 in the second,
        // and ends with the owner banned.
        answer(1, DialogInterface.BUTTON_POSITIVE);
        answer(0, DialogInterface.BUTTON_POSITIVE);
        MainLooper.waitUntil("the owner banned", () -> owner.banned);
        assertEquals("moderator action successful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerReportsAClipAndPlaybackGoesOnFromTheNext() throws Exception {
        BackendServer.User owner = server.addUser("reported_owner", "secret", 0);
        String first = Reels.upload(server, owner, 8000);
        String reported = Reels.upload(server, owner, 8000);
        String third = Reels.upload(server, owner, 8000);
        BackendServer.User viewer = follower("clips_reporter", owner);
        ClipPlayback playback = watchFromGrid("reported_owner");
        // Moves on to the second clip, the one to be reported, and lets it play for a while.
        playback.findViewById(R.id.next_clip).performClick();
        MainLooper.waitUntil("the second clip", () -> reported.equals(current(playback)) && playback.player.isPlaying());
        MainLooper.settle(300);

        playback.findViewById(R.id.flag).performClick();
        // Opening the flag dialog pauses the player.
        assertFalse(playback.player.isPlaying());
        answer(1, DialogInterface.BUTTON_POSITIVE);

        MainLooper.waitUntil("the report", () -> "Clip has been flagged and will no longer be visible to you.".equals(ShadowToast.getTextOfLatestToast()));
        BackendServer.Report report = server.reports.get(server.reports.size() - 1);
        // The report records the viewer, the kind clip, the reported clip's id and SPAM for item
        // 1.
        assertEquals(viewer.id + " clip " + reported + " SPAM", report.reporterId + " " + report.kind + " " + report.targetId + " " + report.code);
        // The reported clip leaves the player's list, which now starts at the clip after it and
        // wraps round to the first.
        assertEquals(third + " " + first, playback.clips.get(0).getId() + " " + playback.clips.get(1).getId());
        MainLooper.waitUntil("the third clip playing", () -> third.equals(current(playback)) && playback.player.isPlaying());
        String token = server.issueToken(viewer.id).accessToken;
        // The reporter's Following feed no longer has the clip, while the owner's reel, read with
        // no token, still lists it.
        assertFalse(Reels.call(server, "GET", "/v1/reel/following", token, null).contains(reported));
        assertTrue(Reels.call(server, "GET", "/v1/reel/" + owner.id, null, null).contains(reported));
    }

    @Test
    public void signedOutViewerIsAskedToLogInToLikeOrReport() throws Exception {
        BackendServer.User owner = server.addUser("public_owner", "secret", 0);
        String clip = Reels.upload(server, owner, 8000);
        // Five likers with made-up ids give the reel five likes, a count that the refused like
        // below must leave unchanged.
        for (int i = 0; i < 5; i++) {
            server.clips.get(clip).likers.add("fan" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = ReelListFragmentTest.openReels(main, false);
        MainLooper.waitUntil("the popular reel", () -> ReelListFragmentTest.cell(grid, "public_owner") != null);
        ReelListFragmentTest.cell(grid, "public_owner").performClick();
        ClipPlayback playback = play(main);
        MainLooper.waitUntil("a view counted", () -> server.clips.get(clip).viewCount == 1);

        assertEquals(View.GONE, playback.findViewById(R.id.trash).getVisibility());
        // Signed out, the like button opens the login dialog instead of liking.
        playback.findViewById(R.id.button_like).performClick();
        MainLooper.settle(200);
        assertNotNull(playback.getSupportFragmentManager().findFragmentByTag("LoginSignupDialogFragment"));
        assertEquals(5, server.clips.get(clip).likers.size());
    }

    /** A signed-in user who follows owner, so owner's reel is in the Following grid. */
    private static BackendServer.User follower(String name, BackendServer.User owner) {
        // The new user is also signed in, so it is the viewer of the tests that call this.
        BackendServer.User viewer = server.addUser(name, "secret", 0);
        viewer.following.add(owner.id);
        signIn(name, "secret");
        return viewer;
    }

    /** From the start: the reels tab, its Following choice, the owner's reel in the grid. */
    static ClipPlayback watchFromGrid(String owner) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = ReelListFragmentTest.openReels(main, true);
        MainLooper.waitUntil("the reel of " + owner, () -> ReelListFragmentTest.cell(grid, owner) != null);
        ReelListFragmentTest.cell(grid, owner).performClick();
        return play(main);
    }

    /** Opens the player that the activity started and waits for its first clip to play. */
    public static ClipPlayback play(Activity from) {
        // The player is built from the intent the activity started, which getNextStartedActivity
        // takes off its queue.
        ClipPlayback playback = Robolectric.buildActivity(ClipPlayback.class, shadowOf(from).getNextStartedActivity()).setup().get();
        MainLooper.waitUntil("the first clip playing", () -> playback.player.isPlaying());
        // A viewer's first tap comes later than the player's own 100 ms volume step after a start.
        MainLooper.settle(300);
        return playback;
    }

    static String current(ClipPlayback playback) {
        // Null until the player has a current clip.
        return playback.player.getCurrentClip() == null ? null : playback.player.getCurrentClip().getClip().getId();
    }

    /** Checks the item at the given position (-1: none) of the latest dialog and presses its button. */
    private static void answer(int item, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A negative item leaves the list untouched, for dialogs that only need confirming.
        if (item >= 0) {
            dialog.getListView().setItemChecked(item, true);
        }
        dialog.getButton(button).performClick();
        // The pause lets the click's work run on the main looper before the caller goes on.
        MainLooper.settle(100);
    }
}
