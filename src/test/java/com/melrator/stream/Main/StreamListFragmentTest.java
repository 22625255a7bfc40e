/*
 * Exercises the live tab's list against the backend, once with a signed-in viewer who follows one
 * of two streamers and once with no one signed in. A stream flagged potentially explicit first
 * shows a cover in place of its title, and a tap only uncovers it. The Following choice narrows
 * the list to followed users, and reselecting the tab reloads from the server. Signed out, the
 * Following choice opens the login dialog and leaves the spinner and the full list as they were.
 */
package com.melrator.stream.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrator.stream.Login.Fragment.LoginSignupDialogFragment;
import com.melrator.stream.Playback.Watching;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * Tab 0 of the main screen: the live streams, all or those of the followed users, and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamListFragmentTest extends AppTestBase {

    @Test
    public void browsesAllAndFollowingStreamsUnblursExplicitOnTapAndRefreshes() {
        BackendServer.User friend = server.addUser("list_friend", "secret", 0);
        BackendServer.User stranger = server.addUser("list_stranger", "secret", 0);
        BackendServer.User viewer = server.addUser("list_viewer", "secret", 0);
        viewer.following.add(friend.id);
        server.createLiveStream(friend.id, "Friend on the pier");
        // Only the stranger's stream is flagged, so the cover and hidden title checked below apply
        // to that card alone.
        server.createLiveStream(stranger.id, "Stranger at night").potentiallyExplicit = true;
        signIn("list_viewer", "secret");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
        MainLooper.waitUntil("the friend's stream", () -> Watching.card(list, "list_friend") != null);
        View explicit = Watching.card(list, "list_stranger");
        assertEquals(View.VISIBLE, explicit.findViewById(R.id.potentially_explicit).getVisibility());
        assertEquals(View.GONE, explicit.findViewById(R.id.stream_title).getVisibility());

        // The first tap swaps the cover for the title instead of opening the stream, so no login
        // dialog is shown.
        explicit.findViewById(R.id.stream_card_view).performClick();
        MainLooper.settle(100);
        View revealed = Watching.card(list, "list_stranger");
        assertEquals(View.GONE, revealed.findViewById(R.id.potentially_explicit).getVisibility());
        assertEquals("Stranger at night", ((TextView) revealed.findViewById(R.id.stream_title)).getText().toString());
        assertNull("the first tap only reveals", main.getSupportFragmentManager().findFragmentByTag(LoginSignupDialogFragment.class.getName()));

        Spinner spinner = (Spinner) main.findViewById(R.id.spinner_nav);
        spinner.setSelection(1);
        MainLooper.waitUntil("only the followed user's stream", () -> Watching.card(list, "list_stranger") == null && Watching.card(list, "list_friend") != null);
        // Exactly one item: the stranger's stream is gone and nothing else is counted.
        assertEquals(1, list.getAdapter().getItemCount());

        // A second stream by the friend is added after the list has loaded; selecting the tab
        // already shown reloads it, bringing the count to two while the Following choice is still
        // active.
        server.createLiveStream(friend.id, "Friend again");
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(0).select();
        MainLooper.waitUntil("the refreshed list", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void loggedOutFollowingChoiceOpensLoginAndKeepsAllStreams() {
        BackendServer.User streamer = server.addUser("list_public", "secret", 0);
        server.createLiveStream(streamer.id, "Open to all");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
        MainLooper.waitUntil("the public stream", () -> Watching.card(list, "list_public") != null);

        Spinner spinner = (Spinner) main.findViewById(R.id.spinner_nav);
        spinner.setSelection(1);
        // A fixed pause rather than a wait, since three things are checked after it: the dialog,
        // the reset spinner and the kept card.
        MainLooper.settle(300);

        Fragment login = main.getSupportFragmentManager().findFragmentByTag(LoginSignupDialogFragment.class.getName());
        assertNotNull(login);
        // The spinner falls back to position 0, so the list keeps every live stream, including the
        // public one.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertNotNull(Watching.card(list, "list_public"));
    }
}
