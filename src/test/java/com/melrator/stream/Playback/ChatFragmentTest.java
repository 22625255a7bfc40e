/*
 * Opens a live stream in PlaybackActivity as different users and checks the chat pane against the
 * backend's chat records. Each test starts from a stream with one earlier line by another user, so
 * a chat count of 1 means nothing new reached the server. Lines are sent by the button or the
 * keyboard's send action and appear only once the event feed brings them back. Being logged out,
 * muted (even before a first line) or on a killed stream turns input off or turns sending into a
 * toast. A moderator mutes and unmutes by long-pressing a line and confirming the dialog.
 */
package com.melrator.stream.Playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.stream.Login.Fragment.LoginSignupDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Chat while watching: a typed line is posted and comes back over the event feed into ChatFragment;
 * logged out or muted (even before a first line), the input is off; a moderator mutes a chatter by
 * a long press.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest extends AppTestBase {

    /**
     * Set afresh for each test by the setup below: streamer owns the stream, and chatter wrote its
     * only line so far.
     */
    private BackendServer.User streamer;
    private BackendServer.User chatter;
    private BackendServer.Stream stream;

    @Before
    public void streamWithAChat() {
        Watching.armDevice();
        // The timestamp suffix gives the streamer and chatter new usernames on each run of this
        // setup.
        long n = System.nanoTime();
        streamer = server.addUser("chat_streamer_" + n, "secret", 0);
        chatter = server.addUser("chat_other_" + n, "secret", 0);
        stream = server.createLiveStream(streamer.id, "Talk to me");
        // This earlier line is the chat history every test waits for, and why the chat count stays
        // at 1 when a send is refused.
        Watching.call(server, chatter, "POST", "/v1/stream/chat/" + stream.id, "{\"msg\":\"hello from before\"}");
    }

    @Test
    public void typedLineIsCountedPostedAndComesBackIntoTheChat() {
        server.addUser("chat_viewer", "secret", 0);
        signIn("chat_viewer", "secret");
        PlaybackActivity player = Watching.watch(streamer.username);
        MainLooper.waitUntil("the chat history", () -> line(player, chatter.username) != null);

        EditText input = (EditText) player.findViewById(R.id.chat_edit_text);
        input.setText("Nice view tonight");
        // With the 17-character line typed, the limit counter reads 183, so it updates as the text
        // changes, before anything is sent.
        assertEquals("183", ((TextView) player.findViewById(R.id.limit)).getText().toString());
        player.findViewById(R.id.submit_message).performClick();

        // The line is shown only once it returns from the feed; the server's last chat and the
        // cleared input confirm it was posted and the field reset.
        MainLooper.waitUntil("the line back from the feed", () -> line(player, "chat_viewer") != null);
        assertEquals("Nice view tonight", line(player, "chat_viewer"));
        assertEquals("Nice view tonight", stream.chats.get(stream.chats.size() - 1).msg);
        assertEquals("", input.getText().toString());
    }

    @Test
    public void keyboardSendAfterTheStreamEndedPostsNothing() {
        server.addUser("chat_late", "secret", 0);
        signIn("chat_late", "secret");
        PlaybackActivity player = Watching.watch(streamer.username);
        // The kill goes through the server while the player is open, and the test waits until the
        // player itself reports the end.
        Watching.call(server, streamer, "PUT", "/v1/stream/kill/" + stream.id, null);
        MainLooper.waitUntil("the stream to end", player::isStreamEnded);

        EditText input = (EditText) player.findViewById(R.id.chat_edit_text);
        input.setText("Too late?");
        // IME_ACTION_SEND is the keyboard path; it must show the ended-stream toast and post
        // nothing, leaving only the earlier line.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        MainLooper.settle(100);
        assertEquals("The stre.am has ended. Chat messages are no longer being accepted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stream.chats.size());
    }

    @Test
    public void loggedOutViewerIsAskedToLogInInsteadOfTyping() {
        PlaybackActivity player = Watching.watch(streamer.username);
        EditText input = (EditText) player.findViewById(R.id.chat_edit_text);
        // Signed out, the field cannot take focus and its hint asks for login; a tap opens the
        // login dialog instead of a keyboard.
        assertFalse(input.isFocusable());
        assertEquals("Login/Sign-Up to chat!", input.getHint().toString());

        input.performClick();
        MainLooper.settle(100);
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("LoginSignupDialogFragment"));
        assertEquals(1, stream.chats.size());
    }

    @Test
    public void mutedViewerCannotChatUntilUnmuted() {
        BackendServer.User viewer = server.addUser("chat_muted", "secret", 0);
        signIn("chat_muted", "secret");
        PlaybackActivity player = Watching.watch(streamer.username);
        EditText input = (EditText) player.findViewById(R.id.chat_edit_text);
        // The streamer mutes with PUT and unmutes with DELETE on this same path.
        String mute = "/v1/stream/chat/" + stream.id + "/mute/" + viewer.id;
        MainLooper.waitUntil("the chat history", () -> line(player, chatter.username) != null);
        // The mute lands before the viewer has written anything, and the input must still turn
        // off.
        Watching.call(server, streamer, "PUT", mute, null);
        MainLooper.waitUntil("the input off before any line", () -> !input.isFocusable());
        assertEquals("Cannot chat. You have been muted", input.getHint().toString());
        // The server itself refuses the viewer's line with 403, so the count stays at the single
        // earlier line.
        assertEquals(403, Watching.call(server, viewer, "POST", "/v1/stream/chat/" + stream.id, "{\"msg\":\"sneaked\"}"));
        assertEquals(1, stream.chats.size());
        Watching.call(server, streamer, "DELETE", mute, null);
        MainLooper.waitUntil("the input on", input::isFocusable);

        input.setText("first words");
        player.findViewById(R.id.submit_message).performClick();
        MainLooper.waitUntil("the own line", () -> line(player, "chat_muted") != null);

        // Muted again after speaking: the viewer's own line is masked as User muted, and the send
        // button only shows a toast.
        Watching.call(server, streamer, "PUT", mute, null);
        MainLooper.waitUntil("the input off", () -> !input.isFocusable());
        assertEquals("Cannot chat. You have been muted", input.getHint().toString());
        assertEquals("User muted", line(player, "chat_muted"));
        player.findViewById(R.id.submit_message).performClick();
        assertEquals("Cannot send chat. You have been muted", ShadowToast.getTextOfLatestToast());

        Watching.call(server, streamer, "DELETE", mute, null);
        MainLooper.waitUntil("the input on again", input::isFocusable);
        // Unmuting brings back the original text of the masked line.
        assertEquals("first words", line(player, "chat_muted"));
    }

    @Test
    public void moderatorMutesAndUnmutesAChatterByLongPress() {
        server.addUser("chat_moderator", "secret", 2);
        signIn("chat_moderator", "secret");
        // Role 2 is set on both the server's user and AppPreferences, so the player and the
        // backend agree on it.
        AppPreferences.setUserRole(2);
        PlaybackActivity player = Watching.watch(streamer.username);
        MainLooper.waitUntil("the chat history", () -> line(player, chatter.username) != null);

        confirm(player, "Mute " + chatter.username + " from chat?");
        MainLooper.waitUntil("the line muted", () -> "User muted".equals(line(player, chatter.username)));
        // The dialog's mute is recorded on the server's stream and masks the chatter's existing
        // line; the unmute below brings its text back.
        assertTrue(stream.muted.contains(chatter.id));
        assertEquals("User mute successful", ShadowToast.getTextOfLatestToast());

        confirm(player, "Unmute " + chatter.username + " from chat?");
        MainLooper.waitUntil("the line back", () -> "hello from before".equals(line(player, chatter.username)));
        assertFalse(stream.muted.contains(chatter.id));
    }

    /** Long-presses the chatter's line and accepts the dialog, which must carry the given title. */
    private void confirm(PlaybackActivity player, String title) {
        // The long press goes on the message box of the chatter's last laid-out row.
        row(player, chatter.username).findViewById(R.id.message_box).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.alertTitle));
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The shown message of the user's last chat line, or null. */
    static String line(PlaybackActivity player, String username) {
        View row = row(player, username);
        // Null when no laid-out row carries the username.
        return row == null ? null : ((TextView) row.findViewById(R.id.chat_message)).getText().toString();
    }

    private static View row(PlaybackActivity player, String username) {
        RecyclerView chat = (RecyclerView) player.findViewById(R.id.chat_recycler);
        View found = null;
        // Only attached child views are scanned, so rows outside the laid-out range are not found;
        // each later match replaces an earlier one, which yields the last line.
        for (int i = 0; i < chat.getChildCount(); i++) {
            View row = chat.getChildAt(i);
            if (username.contentEquals(((TextView) row.findViewById(R.id.chat_username)).getText())) {
                found = row;
            }
        }
        return found;
    }
}
