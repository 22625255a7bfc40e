/*
 * Drives MainActivity under Robolectric against the in-process BackendServer from AppTestBase.
 * Each test seeds users, then calls openSearch, which signs one user in and fills the activity,
 * controller and list fields that every test body reads afterwards. The tests then watch the
 * RecyclerView that the search screen fills. Replies arrive off the main thread, so each check
 * waits through MainLooper.waitUntil. A non-null shownText is taken to mean the text is on screen.
 */
package com.melrator.stream.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.melrator.stream.Common.ActionType;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Main.MainFragment;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.MainLooper;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.StandInTwitterApi;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Test;
import org.parceler.Parcels;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** The leaderboard's search screen: popular users while the box is empty, else users by name. */
@RunWith(RobolectricTestRunner.class)
public class SearchUsersFragmentTest extends AppTestBase {

    /**
     * Kept so a test can drive the activity through a leave-and-return lifecycle after the search
     * has run.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The search screen's list: child 0 holds the social header with its Twitter circle and social
     * layout, and user rows follow from child 1.
     */
    private RecyclerView list;

    /** Signs in, starts the app and opens search from the users tab's menu. */
    private void openSearch(String username) {
        // The password "secret" matches the one signIn uses just below.
        server.addUser(username, "secret", 0);
        signIn(username, "secret");
        // setup() takes the activity through create, start and resume, so its fragments and menu
        // exist before they are looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // MainFragment is found by the tag equal to its class name.
        View main = activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()).getView();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        // Lets the pager's switch to page 2 land before the menu click, so the users tab's menu
        // items are the ones in place.
        MainLooper.settle(50);
        // clickMenuItem reports whether the item was handled, so a wrong tab or a missing item
        // fails here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.search_users));
        // The toolbar's search box exists only once the search screen is shown, so its presence
        // marks the switch.
        MainLooper.waitUntil("search screen", () -> activity.findViewById(R.id.toolbar_search_edit_text) != null);
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // At least one child, the header, must be laid out before later getChildAt(0) calls can
        // work.
        MainLooper.waitUntil("social header", () -> list.getChildCount() > 0);
    }

    @Test
    public void emptyBoxListsPopularUsersAndTypedTextFindsByName() {
        // su_star gets 50 followers below, far more than any other user, so it should head the
        // popular list.
        BackendServer.User star = server.addUser("su_star", "secret", 0);
        for (int i = 0; i < 50; i++) {
            server.addUser("su_fan" + i, "secret", 0).following.add(star.id);
        }
        // su_needle has no followers, so only the name search below is expected to show it.
        server.addUser("su_needle", "secret", 0);
        // Opened after seeding, so the first popular query already sees all the users added above.
        openSearch("su_searcher");
        // Child 1 is the first row after the header at child 0, so this checks that su_star ranks
        // first.
        MainLooper.waitUntil("most followed user first", () -> list.getChildCount() > 1 && shownText(list.getChildAt(1), "su_star") != null);

        ((EditText) activity.findViewById(R.id.toolbar_search_edit_text)).setText("SU_NEED");
        // Typed in upper case and cut short, "SU_NEED" must still find su_needle: the match
        // ignores case and needs only part of the name.
        MainLooper.waitUntil("found by name", () -> shownText(list, "su_needle") != null);
        // The typed search replaces the popular list rather than adding to it.
        assertNull(shownText(list, "su_star"));
        // With text in the box, the header's social layout is no longer shown.
        assertTrue(list.getChildAt(0).findViewById(R.id.social_layout).getVisibility() != View.VISIBLE);
    }

    @Test
    public void twitterHeaderFindsFriendsOfTheLinkedAccount() {
        BackendServer.User friend = server.addUser("su_tw_friend", "secret", 0);
        // 7101 is the friend id listed in the account property below, which ties this user to the
        // linked account.
        friend.twitterId = "7101";
        // Set before openSearch so the account is in place when the app starts. It is cleared in
        // the finally block below so other tests do not inherit it.
        System.setProperty("stubs.twitter.account", "id=7100;screenName=su_tw;friends=7101");
        try {
            openSearch("su_twitter");
            // Twitter was linked before: the app keeps the session and its token.
            TwitterSession session = StandInTwitterApi.signIn();
            Twitter.getSessionManager().setActiveSession(session);
            AppPreferences.saveTwitterAuthToken(session.getAuthToken());

            // Tapping the header's Twitter circle with a linked session must open the friends
            // list.
            list.getChildAt(0).findViewById(R.id.twitter_circle).performClick();
            // Friends appear in a separate usersList view, not in the search list.
            MainLooper.waitUntil("twitter friends", () -> shownText(activity.findViewById(R.id.usersList), "su_tw_friend") != null);
            assertEquals("Twitter Friends", activity.getSupportActionBar().getTitle().toString());
        } finally {
            System.clearProperty("stubs.twitter.account");
        }
    }

    @Test
    public void headerOffersAccountLinkingWhenTheNetworkIsNotLinked() {
        openSearch("su_unlinked");

        // Here no Twitter session or token was saved, so the tap has no linked account to use.
        list.getChildAt(0).findViewById(R.id.twitter_circle).performClick();
        // Lets the dialog show before getLatestDialog reads it.
        MainLooper.settle(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(shownText(dialog.getWindow().getDecorView(),
                "You must first link your Twitter account. Do you want to go to your account settings?"));
        // Confirming must lead to the account settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.settle(50);
        // Robolectric records the started intent instead of launching it, so its target and extras
        // can be read here.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The action travels Parceler-wrapped under the key named after ActionType's class.
        assertEquals(ActionType.ACTION_ACCOUNT_SETTINGS, Parcels.unwrap(next.getParcelableExtra(ActionType.class.getName())));
    }

    @Test
    public void resultsAreListedAgainAfterLeavingTheApp() {
        server.addUser("su_back", "secret", 0);
        openSearch("su_returner");
        ((EditText) activity.findViewById(R.id.toolbar_search_edit_text)).setText("su_back");
        MainLooper.waitUntil("found by name", () -> shownText(list, "su_back") != null);

        // Runs the same callbacks Android runs when the user leaves the app and returns. The typed
        // search must be shown again afterwards.
        controller.pause().stop().restart().start().resume();
        MainLooper.waitUntil("found again", () -> shownText(list, "su_back") != null);
    }

    @Test
    public void typedTextWithOtherCharactersIsRefusedAndNotSearched() {
        server.addUser("su_kept", "secret", 0);
        openSearch("su_strict");
        EditText box = (EditText) activity.findViewById(R.id.toolbar_search_edit_text);
        // The hint colour must reach a contrast of at least 3 against the box, as measured by the
        // base class's contrast.
        assertTrue(contrast(box.getCurrentHintTextColor(), box) >= 3);
        box.setText("su_kept");
        MainLooper.waitUntil("found by name", () -> shownText(list, "su_kept") != null);

        // The space and "!" fall outside the characters the box accepts.
        box.setText("su kept!");
        // Leaves time for any search to run, so the checks below show that no search replaced the
        // earlier result.
        MainLooper.settle(300);
        assertEquals("Contains invalid characters", box.getError().toString());
        // The last valid result stays listed while the error is shown.
        assertNotNull(shownText(list, "su_kept"));
    }
}
