/*
 * Covers the player's flag button for each role. A viewer picks a reason and reports the stream,
 * which then leaves that viewer's live and following lists but stays in the anonymous list. A
 * viewer who has already reported is told so, and no report is added. A moderator kills the stream
 * and an admin bans the streamer, each through an action dialog and then a reason dialog. The
 * choose helper drives those dialogs in order, always reading the latest one shown.
 */
package com.melrator.stream.Playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.melrator.stream.Common.ActionType;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The player's flag button: a viewer (role 0) reports the stream with a reason; an admin (role 1)
 * or moderator (role 2) gets the admin actions, such as killing the stream or banning its streamer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportAndModerateTest extends AppTestBase {

    /**
     * Made before each test, like the stream in the live list that Watching.watch opens.
     */
    private BackendServer.User streamer;
    private BackendServer.Stream stream;

    @Before
    public void liveStream() {
        Watching.armDevice();
        streamer = server.addUser("mod_streamer_" + System.nanoTime(), "secret", 0);
        stream = server.createLiveStream(streamer.id, "Judge me");
    }

    @Test
    public void viewerReportsTheStreamWithAReason() throws Exception {
        BackendServer.User viewer = server.addUser("mod_viewer", "secret", 0);
        // Following the streamer puts the stream in the viewer's following list, so the later
        // check shows the report removes it from there too.
        viewer.following.add(streamer.id);
        signIn("mod_viewer", "secret");
        PlaybackActivity player = Watching.watch(streamer.username);

        player.findViewById(R.id.button_flag_box).performClick();
        choose("Reason for reporting", "Spam");

        // A successful report closes the player.
        MainLooper.waitUntil("the report", player::isFinishing);
        // Reports are appended, so the last one is the newest.
        BackendServer.Report report = server.reports.get(server.reports.size() - 1);
        assertEquals("stream", report.kind);
        assertEquals(stream.id, report.targetId);
        assertEquals(viewer.id, report.reporterId);
        assertEquals("SPAM", report.code);
        assertEquals("Thank you for flagging the stre.am. You will no longer see it in the list of stre.ams",
                ShadowToast.getTextOfLatestToast());
        String token = server.issueToken(viewer.id).accessToken;
        // With the reporter's token, the stream is missing from the live list and the following
        // list. With no token it is still listed, so it is hidden only for the reporter.
        assertFalse(Reels.call(server, "GET", "/v1/stream?rtmpLive=1", token, null).contains(stream.id));
        assertFalse(Reels.call(server, "GET", "/v1/stream/following", token, null).contains(stream.id));
        assertTrue(Reels.call(server, "GET", "/v1/stream?rtmpLive=1", null, null).contains(stream.id));
    }

    @Test
    public void streamAlreadyReportedIsNotReportedAgain() {
        BackendServer.User viewer = server.addUser("mod_again", "secret", 0);
        // The report is filed straight through the API before sign-in, so the stream is already
        // flagged by this viewer when the player opens.
        Watching.call(server, viewer, "POST", "/v1/report/stream/" + viewer.id + "/" + stream.id, "{\"code\":\"SPAM\"}");
        signIn("mod_again", "secret");
        // Left out of the reporter's live list, the stream is opened from a push.
        Stream pushed = new Stream();
        // Only the id is set; the player has to fetch the rest.
        pushed.setId(stream.id);
        // The intent carries the notification action and the wrapped stream, the way a push opens
        // the stream.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ActionType.class.getName(), Parcels.wrap(ActionType.NOTIFICATION_STREAM))
                .putExtra("stream", Parcels.wrap(pushed))).setup().get();
        MainLooper.waitUntil("the player to open", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The player is built from the intent MainActivity started, as in Watching.watchAfter.
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Counted before the tap, so the final check proves no new report was sent.
        int reports = server.reports.size();

        player.findViewById(R.id.button_flag_box).performClick();
        // A fixed settle, since the expected result is the toast and the absence of a dialog.
        MainLooper.settle(50);
        assertEquals("This user has already been flagged", ShadowToast.getTextOfLatestToast());
        // No reason dialog opens for a stream that was already reported.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(reports, server.reports.size());
    }

    @Test
    public void moderatorKillsTheStreamWithAReason() {
        server.addUser("mod_moderator", "secret", 2);
        signIn("mod_moderator", "secret");
        // The role is set in the app's preferences as well as on the server user.
        AppPreferences.setUserRole(2);
        PlaybackActivity player = Watching.watch(streamer.username);

        player.findViewById(R.id.button_flag_box).performClick();
        // A moderator's action list has 4 entries; the admin's has 6.
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // Two dialogs in a row: first the action, then its reason.
        choose("Admin", "Kill Stre.am");
        choose("Reason", "Inappropriate content");

        MainLooper.waitUntil("the ended overlay", () -> "The stre.am has ended".contentEquals(
                ((TextView) player.findViewById(R.id.player_overlay)).getText()));
        // The kill ends the stream on the server as well as in the player's overlay.
        assertEquals("TERMINATED", stream.state);
        BackendServer.Report report = server.reports.get(server.reports.size() - 1);
        // The kill is recorded as a report whose reason code comes from the chosen "Inappropriate
        // content".
        assertEquals("kill", report.code);
        assertEquals("INAPPROPRIATE", report.reason);
        assertEquals("Stream has been killed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminBansTheStreamer() {
        server.addUser("mod_admin", "secret", 1);
        signIn("mod_admin", "secret");
        AppPreferences.setUserRole(1);
        PlaybackActivity player = Watching.watch(streamer.username);

        player.findViewById(R.id.button_flag_box).performClick();
        assertEquals(6, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        choose("Admin", "Ban User");
        choose("Reason", "Harassment or bullying");

        // The ban is confirmed by a toast first, then the player shows the ended overlay for the
        // banned streamer's stream.
        MainLooper.waitUntil("the ban", () -> "moderator action successful".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(streamer.banned);
        MainLooper.waitUntil("the ended overlay", () -> "The stre.am has ended".contentEquals(
                ((TextView) player.findViewById(R.id.player_overlay)).getText()));
    }

    /** In the latest dialog, which must carry the title, checks the item and presses OK. */
    private static void choose(String title, String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserting the title guards against choosing from the wrong dialog when a step opens
        // nothing new.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared by equality with the adapter's entries. If nothing matches,
            // nothing is checked, yet OK is still pressed.
            if (item.equals(items.getItemAtPosition(i))) {
                // A null view is passed, with position and id both i, which is enough for the list
                // to check the item.
                items.performItemClick(null, i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK handler run and any next dialog appear before the caller reads the latest
        // dialog again.
        MainLooper.settle(50);
    }
}
