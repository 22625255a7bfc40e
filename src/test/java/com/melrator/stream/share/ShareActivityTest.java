/*
 * Runs the player against the backend server with a signed-in viewer watching a live stream, opens
 * the share dialog from the player's share button, and checks what each social choice does. One
 * test links both accounts and follows one message to the tweet, the Facebook post and the
 * restream. One follows an unlinked Twitter account to the account settings screen. One shows a
 * Facebook account without post permission refused while the restream still goes. Work done off
 * the main thread is waited for through MainLooper, and linked accounts are dropped after each
 * test.
 */
package com.melrator.stream.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Playback.PlaybackActivity;
import com.melrator.stream.Playback.Watching;
import com.melrator.stream.Profile.AccountSettingsFragment;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;
import com.twitter.sdk.android.core.StandInTwitterApi;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Sharing a stream from the player: SocialDialogFragment hands the choices to
 * ShareActivity.onShare, which tweets through Twitter Kit, posts through ASNE's Facebook network
 * and restreams on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest extends AppTestBase {

    private BackendServer.User streamer;
    private BackendServer.User viewer;
    private BackendServer.Stream stream;

    @Before
    public void liveStreamAndViewer() {
        Watching.armDevice();
        // The server outlives a test, so a nanoTime suffix keeps these usernames from meeting
        // users that earlier tests added.
        long n = System.nanoTime();
        streamer = server.addUser("share_streamer_" + n, "secret", 0);
        stream = server.createLiveStream(streamer.id, "Share me");
        viewer = server.addUser("share_viewer_" + n, "secret", 0);
        // Signs in before any player starts, as signIn requires.
        signIn(viewer.username, "secret");
    }

    @After
    public void unlink() {
        // Without this a later test would start with the accounts linked here;
        // unlinkedTwitterLeadsToAccountSettings relies on Twitter being unlinked.
        Watching.forgetSocialAccounts();
    }

    @Test
    public void tweetsPostsAndRestreamsTheStream() {
        Watching.linkTwitter("id=" + (System.nanoTime() % 1000000) + ";screenName=sharer");
        Watching.linkFacebook("id=fb" + System.nanoTime() + ";name=Sharer");
        View dialog = openShareDialog(Watching.watch(streamer.username));
        // With both accounts linked each label takes its positive form; an unlinked Twitter shows
        // the "Don't" form, which the second test checks.
        assertEquals("Tweet this Stre.am", text(dialog, R.id.share_text_twitter));
        assertEquals("Tell my friends on Facebook", text(dialog, R.id.share_text_facebook));
        assertEquals("Notify my subscribers on Stre.am", text(dialog, R.id.share_text_stream));

        ((EditText) dialog.findViewById(R.id.post_message)).setText("Come watch");
        dialog.findViewById(R.id.post).performClick();

        String link = "https://stre.am/" + streamer.username + "#" + stream.shortId;
        // The tweet is read as soon as the restream is seen, with no wait of its own.
        MainLooper.waitUntil("the restream", () -> stream.restreamedBy.contains(viewer.id));
        List<Tweet> tweets = StandInTwitterApi.timeline();
        // The timeline may hold tweets from earlier tests, so only its newest one is this share's.
        assertEquals("Come watch \ud83d\udd34 [LIVE] on #streamwithadot " + link, tweets.get(tweets.size() - 1).text);
        // Posts pile up across tests, so any post ending in the message, a newline and the link
        // passes.
        MainLooper.waitUntil("the Facebook post", () -> FacebookSocialNetwork.posts().stream().anyMatch(p -> p.endsWith("Come watch\n" + link)));
    }

    @Test
    public void unlinkedTwitterLeadsToAccountSettings() {
        PlaybackActivity player = Watching.watch(streamer.username);
        View dialog = openShareDialog(player);
        assertEquals("Don't tweet this Stre.am", text(dialog, R.id.share_text_twitter));

        dialog.findViewById(R.id.twitter_share_button).performClick();
        AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Account not linked", ((TextView) link.findViewById(R.id.alertTitle)).getText().toString());
        link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so whatever the click posted is done before the player is asked for
        // the activity it started.
        MainLooper.settle(50);

        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        // Robolectric records started activities without starting them, so MainActivity is built
        // here from the recorded intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        MainLooper.settle(100);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(AccountSettingsFragment.class.getName()));
    }

    @Test
    public void facebookWithoutPostPermissionIsRefusedAndTheRestreamStillGoes() {
        Watching.linkFacebook("id=fb" + System.nanoTime() + ";name=Shy;publish=false");
        // Counted before sharing, so the check below ignores posts that earlier tests left.
        int posts = FacebookSocialNetwork.posts().size();
        View dialog = openShareDialog(Watching.watch(streamer.username));
        assertTrue(dialog.findViewById(R.id.facebook_share_button).isSelected());

        dialog.findViewById(R.id.post).performClick();
        assertEquals("Not authorized to post to Facebook. Please update post permissions in Account Settings.",
                ShadowToast.getTextOfLatestToast());
        MainLooper.waitUntil("the restream", () -> stream.restreamedBy.contains(viewer.id));
        assertEquals(posts, FacebookSocialNetwork.posts().size());
        // Twitter was never linked in this test, so its button stays unselected.
        assertFalse(dialog.findViewById(R.id.twitter_share_button).isSelected());
    }

    /** Taps the player's share button; returns the content of the share dialog. */
    private static View openShareDialog(PlaybackActivity player) {
        player.findViewById(R.id.button_share_box).performClick();
        // Gives the fragment transaction time to show the dialog before its tag is looked up.
        MainLooper.settle(100);
        DialogFragment share = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("SocialDialogFragment");
        // The decor view covers the whole dialog window, so findViewById reaches every control in
        // it.
        return share.getDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
