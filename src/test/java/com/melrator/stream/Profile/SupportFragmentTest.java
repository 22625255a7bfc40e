/*
 * Opens the drawer's nav_feedback entry as a signed-in user and walks the Support screen's three
 * answers. Dislike leads to a suggestion form whose text should land in server.feedback. Love
 * leads to a share page offering a store review, a Twitter share dialog and a suggestion form.
 * Confused opens the FAQ. Screens change through fragment transactions in R.id.container, so the
 * tap and top helpers flush pending transactions before anything is read, and toasts, dialogs and
 * started activities are read from Robolectric's shadows.
 */
package com.melrator.stream.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The drawer's Support screen (nav_feedback): love and share, suggestions, FAQ. */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest extends AppTestBase {

    @Test
    public void suggestionFromSupportIsStoredOnServer() {
        // The user is kept so feedbackFrom can pick this user's messages out of the server's
        // shared list.
        BackendServer.User user = server.addUser("support_user", "secret", 0);
        MainActivity main = openSupport("support_user");
        assertEquals("Support", main.getSupportActionBar().getTitle());

        tap(main, R.id.dislike);
        View screen = main.getWindow().getDecorView();
        // The dislike answer shows the suggestion form with its apology prompt.
        assertNotNull(shownText(screen, "Sorry to hear that. What went wrong?"));
        ((EditText) main.findViewById(R.id.feedback_edit_text)).setText("The map does not load");
        tap(main, R.id.send_feedback);

        // The send reaches the server off the main thread, so the thanks toast marks its end.
        MainLooper.waitUntil("the thanks", () -> "Thanks for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one message, with the typed text, is stored for this user.
        assertEquals(Arrays.asList("The map does not load"), feedbackFrom(user));
        // After a successful send the container holds SupportFragment again.
        assertTrue(top(main) instanceof SupportFragment);

        tap(main, R.id.confused);
        assertTrue(top(main) instanceof FAQFragment);
        // The FAQ shows the app's faq_content string.
        assertNotNull(shownText(screen, main.getString(R.string.faq_content)));
    }

    @Test
    public void loveScreenOffersStoreReviewShareAndSuggestion() {
        server.addUser("love_user", "secret", 0);
        MainActivity main = openSupport("love_user");
        tap(main, R.id.love);
        assertTrue(top(main) instanceof SupportLoveFragment);
        // The love page changes the toolbar title to "Share".
        assertEquals("Share", main.getSupportActionBar().getTitle());

        tap(main, R.id.review);
        // checkActivities is off by default in Robolectric, so the store intent is recorded even
        // though nothing on the test device handles it.
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.melrator.stream", review.getDataString());

        // A saved Twitter token counts as a linked account, so the share tap below opens a compose
        // dialog and not the linking prompt.
        AppPreferences.saveTwitterAuthToken(new TwitterAuthToken("token", "secret"));
        tap(main, R.id.twitter_circle);
        // Lets the share dialog show before it is read.
        MainLooper.settle(100);
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertNotNull(shownText(share.getWindow().getDecorView(), "Post to Twitter"));
        // The dialog's text box starts filled with the share message.
        assertEquals("\uD83D\uDD34 Check out #streamwithadot https://app.example",
                ((EditText) share.findViewById(R.id.editTxt)).getText().toString());
        main.onBackPressed();

        tap(main, R.id.suggestion);
        assertTrue(top(main) instanceof SendSuggestionFragment);
        assertNotNull(shownText(main.getWindow().getDecorView(), "Glad you like it! How can we make Stre.am even better?"));
    }

    @Test
    public void storeReviewFallsBackToTheWebStore() {
        server.addUser("web_user", "secret", 0);
        MainActivity main = openSupport("web_user");
        tap(main, R.id.love);
        // With checking on, starting an activity that nothing resolves throws, so the store's own
        // URI fails and the app must fall back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        // A browser activity is registered that accepts VIEW intents for http, so only the web
        // store link can be opened.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);

        tap(main, R.id.review);

        assertEquals("http://play.google.com/store/apps/details?id=com.melrator.stream",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptySuggestionIsRefusedAndAFailedOneKept() {
        BackendServer.User user = server.addUser("empty_user", "secret", 0);
        MainActivity main = openSupport("empty_user");
        tap(main, R.id.dislike);
        EditText text = (EditText) main.findViewById(R.id.feedback_edit_text);

        // Tapped with an empty box.
        tap(main, R.id.send_feedback);
        MainLooper.settle(300);
        // An empty box sends nothing and shows no toast at all.
        assertNull("nothing sent, nothing shown", ShadowToast.getTextOfLatestToast());
        assertTrue(top(main) instanceof SendSuggestionFragment);

        // Whitespace-only text does go out, and the backend refuses it.
        text.setText("   ");
        tap(main, R.id.send_feedback);
        MainLooper.waitUntil("the failure", () -> "Feedback could not be sent".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was stored for this user.
        assertTrue(feedbackFrom(user).isEmpty());
        // A dialog was shown during the send, and it must be gone after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The typed text is kept so the user can edit and send again.
        assertEquals("   ", text.getText().toString());
        assertTrue(top(main) instanceof SendSuggestionFragment);
    }

    private static MainActivity openSupport(String username) {
        signIn(username, "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // performIdentifierAction returns whether the drawer item was handled, so an unhandled
        // nav_feedback fails here.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_feedback, 0));
        // Flushed so the Support fragment is in the container before the caller reads it.
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    /** The messages the server keeps from this user (the server outlives a test). */
    private static List<String> feedbackFrom(BackendServer.User user) {
        List<String> messages = new ArrayList<>();
        // Iterates a copy, so the loop does not run over the live list while the server may still
        // add to it. Messages come back in the server's order, and the list is empty when the user
        // sent none.
        for (BackendServer.Feedback feedback : new ArrayList<>(server.feedback)) {
            if (feedback.userId.equals(user.id)) {
                messages.add(feedback.message);
            }
        }
        return messages;
    }

    private static void tap(MainActivity main, int id) {
        // Flushing right after the click lets the caller see any fragment the click put in place.
        main.findViewById(id).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private static Fragment top(MainActivity main) {
        // Flushed again so a transaction queued by an earlier step is counted before the container
        // is read.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
