/*
 * Checks the follow-suggestion screens that come after sign-up. An email sign-up shows popular
 * users, while a Twitter sign-up first shows friends found on the server and then popular users.
 * Both tests reach these screens through the UI, either via SignUpEmailTest.signUpFromDrawer or
 * the dialog's Twitter button. They then compare the server's following set with what was checked
 * or skipped. waitForList polls until a tagged fragment's list has an adapter, since the lists
 * fill from asynchronous requests.
 */
package com.melrator.stream.Login.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrator.stream.Login.Fragment.LoginSignupDialogFragment;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Follow suggested users after sign-up: friends from the sign-in network, then popular users. */
@RunWith(RobolectricTestRunner.class)
public class SuggestedUsersTest extends AppTestBase {

    @After
    public void clearAccounts() {
        System.clearProperty("stubs.twitter.account");
    }

    @Test
    public void checkedPopularUsersAreFollowedThenMainOpens() {
        BackendServer.User star = server.addUser("popular_star", "secret", 0);
        // Gives popular_star a follower, so the popular list has a user with followers to suggest.
        server.addUser("popular_fan", "secret", 0).following.add(star.id);
        AuthenticateDelegateActivity activity = SignUpEmailTest.signUpFromDrawer("follower", "follower@example.com", "secret1");
        ListView list = waitForList(activity, "PopularSuggestionsFragment");

        // Rows start checked: clicking the first row's box unchecks it. Every other row then
        // counts toward the button label and the follows.
        User skipped = (User) list.getAdapter().getItem(0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox).performClick();
        Set<String> checked = new HashSet<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            checked.add(((User) list.getAdapter().getItem(i)).getId());
        }
        TextView next = (TextView) activity.findViewById(R.id.button_next);
        // For example, with four listed users and the first unchecked, the label reads Subscribe
        // to users (3).
        assertEquals("Subscribe to users (" + checked.size() + ")", next.getText().toString());
        next.performClick();

        MainLooper.waitUntil("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Set<String> following = server.user("follower").following;
        assertFalse(following.contains(skipped.getId()));
        // If the new user appears in its own list, that row does not end up in following, so its
        // id is dropped before the sets are compared.
        checked.remove(server.user("follower").id);
        assertEquals(checked, following);
    }

    @Test
    public void twitterFriendsAreFollowedThenPopularUsersCanBeSkipped() {
        BackendServer.User friend = server.addUser("tw_friend", "secret", 0);
        friend.twitterId = "7";
        // The account lists friends 7 and 9, but only 7 is linked to a server user, so the friends
        // list should hold exactly one row.
        System.setProperty("stubs.twitter.account", "id=6;screenName=new_tw;name=New Tw;friends=7,9");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sign_up, 0);
        MainLooper.settle(100);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(LoginSignupDialogFragment.class.getName()))
                .getDialog().findViewById(R.id.twitter_log_in).performClick();
        // The Twitter button records an intent for the delegate activity, which is built from that
        // intent by hand.
        AuthenticateDelegateActivity activity = Robolectric.buildActivity(AuthenticateDelegateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A new social user lands on the email confirm screen, so the test waits for its input to
        // exist.
        MainLooper.waitUntil("the confirm screen", () -> activity.findViewById(R.id.confirmEmailInput) != null);
        ((TextView) activity.findViewById(R.id.confirmEmailInput)).setText("new_tw@example.org");
        activity.findViewById(R.id.confirmEmailSubmitButton).performClick();

        ListView friends = waitForList(activity, "SocialSuggestionsFragment");
        // The created account takes the Twitter screen name as its username and is linked to
        // Twitter id 6.
        assertEquals("6", server.user("new_tw").twitterId);
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals(friend.id, ((User) friends.getAdapter().getItem(0)).getId());
        // Next follows the listed friend and moves on to popular users, so the server set must
        // then hold only the friend.
        activity.findViewById(R.id.button_next).performClick();
        MainLooper.waitUntil("the popular users", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("PopularSuggestionsFragment") != null);
        assertEquals(Set.of(friend.id), server.user("new_tw").following);

        // Skip from the options menu opens MainActivity without following anyone else, so the set
        // is unchanged.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.suggestion_skip));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Set.of(friend.id), server.user("new_tw").following);
    }

    private static ListView waitForList(AuthenticateDelegateActivity activity, String tag) {
        MainLooper.waitUntil(tag, () -> {
            android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // On early polls the fragment or its view may still be missing, so each is
            // null-checked before the list's adapter is read.
            View view = f == null ? null : f.getView();
            return view != null && ((ListView) view.findViewById(R.id.usersList)).getAdapter() != null;
        });
        // The list is looked up again after the wait, because the polling lambda returns only a
        // boolean.
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.usersList);
    }
}
