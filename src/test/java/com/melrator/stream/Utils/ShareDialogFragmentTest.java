/*
 * Checks posting through ShareDialogFragment, reached from the drawer's Feedback screen by way of
 * the love answer. Before each test a user with a nanoTime-based name is created and signed in.
 * Afterwards the linked social accounts are forgotten, so a link made in one test does not reach
 * the next. open walks the UI path and stores the activity in main, which shareDialog needs, so
 * open must run first.
 */
package com.melrator.stream.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Playback.Watching;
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

/**
 * ShareDialogFragment posts to one network, here from the drawer's Feedback screen ("love" →
 * Twitter or Facebook): the line goes out through Twitter Kit or ASNE's Facebook network.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogFragmentTest extends AppTestBase {

    /**
     * Written by open and read by shareDialog to look up the dialog fragment.
     */
    private MainActivity main;

    @Before
    public void signedIn() {
        String name = "love_" + System.nanoTime();
        server.addUser(name, "secret", 0);
        signIn(name, "secret");
    }

    @After
    public void unlink() {
        Watching.forgetSocialAccounts();
    }

    @Test
    public void postsTheTypedLineToTwitter() {
        // nanoTime modulo 1,000,000 gives an account id that differs from run to run.
        Watching.linkTwitter("id=" + (System.nanoTime() % 1000000) + ";screenName=lover");
        View dialog = open(R.id.twitter_circle);
        assertEquals("Post to Twitter", text(dialog, R.id.dialogTitleText));

        ((EditText) dialog.findViewById(R.id.editTxt)).setText("Watching live streams all day");
        dialog.findViewById(R.id.update).performClick();

        // The post goes out after the click. The dialog closing marks it done, and then the
        // timeline's last tweet is compared.
        MainLooper.waitUntil("the dialog to close", () -> shareDialog() == null);
        List<Tweet> tweets = StandInTwitterApi.timeline();
        assertEquals("Watching live streams all day", tweets.get(tweets.size() - 1).text);
    }

    @Test
    public void postsTheLinkToFacebook() {
        String account = "fb" + System.nanoTime();
        Watching.linkFacebook("id=" + account + ";name=Lover");
        View dialog = open(R.id.facebook_circle);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.facebook_container).getVisibility());

        ((EditText) dialog.findViewById(R.id.editTxt)).setText("Try it");
        dialog.findViewById(R.id.update).performClick();

        // The expected post is the account id, the typed line and the app link, joined by
        // newlines.
        MainLooper.waitUntil("the Facebook post", () -> FacebookSocialNetwork.posts().contains(account + "\nTry it\nhttps://livecast.example/"));
        assertNull(shareDialog());
    }

    @Test
    public void unlinkedNetworkOffersAccountSettingsInstead() {
        open(R.id.facebook_circle);
        MainLooper.settle(100);

        // With no linked account no share dialog is added. An alert offering account settings
        // appears instead.
        assertNull(shareDialog());
        AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(link.isShowing());
        assertEquals("Account not linked", ((TextView) link.findViewById(R.id.alertTitle)).getText().toString());
    }

    /** From the start: drawer → Feedback → love → the network's button; returns the dialog's content. */
    private View open(int network) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        MainLooper.settle(100);
        main.findViewById(R.id.love).performClick();
        MainLooper.settle(100);
        main.findViewById(network).performClick();
        MainLooper.settle(100);
        DialogFragment dialog = shareDialog();
        // Returns the dialog window's decor view, or null when no share dialog was added, as in
        // the unlinked case.
        return dialog == null ? null : dialog.getDialog().getWindow().getDecorView();
    }

    private DialogFragment shareDialog() {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SocialDialogFragment");
        // A fragment that is found but no longer added counts as absent, so waiting for the dialog
        // to close can test for null.
        return dialog != null && dialog.isAdded() ? dialog : null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
