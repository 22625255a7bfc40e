/*
 * Seeds BackendServer with users, follows, streams, clip uploads, subscriptions and social
 * sign-ups. Each test then signs in, opens the feed through the drawer and waits for the adapter
 * count before reading any card. Cards are read through Reels helpers, by position or by a text
 * they show, and taps on their views open the summary, the expanded group or the reel screen. The
 * tests cover the titles of each card kind in order, grouping, follow-back buttons, paging of
 * older events and the empty state.
 */
package com.melrator.stream.Feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.Clip;
import com.melrator.stream.Playback.ClipPlayback;
import com.melrator.stream.Playback.ClipPlaybackTest;
import com.melrator.stream.Playback.Reels;
import com.melrator.stream.Playback.ShadowDisplayedTextureView;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/** The activity feed (drawer nav_feed): cards made from the server's feed events. */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest extends AppTestBase {

    @Test
    public void cardsOfEveryKindAndAStreamCardOpensTheSummary() throws Exception {
        BackendServer.User viewer = server.addUser("feed_viewer", "secret", 0);
        // followed adds each user to the viewer's following list, so their streams and clips reach
        // the viewer's feed.
        BackendServer.User streamer = followed(viewer, "feed_streamer");
        BackendServer.User twice = followed(viewer, "feed_twice");
        BackendServer.User clipper = followed(viewer, "feed_clipper");
        BackendServer.User fan = server.addUser("feed_fan", "secret", 0);
        // The entry is the provider name in capitals, a colon, then the social id. It matches the
        // sign-up sent below, so that sign-up shows up as a friend joining.
        viewer.friendSocialIds.add("TWITTER:tw-feed");
        server.createLiveStream(streamer.id, "Once");
        server.createLiveStream(twice.id, "First");
        // Two streams by the same user are expected to merge into one "2 times" card.
        server.createLiveStream(twice.id, "Second");
        Reels.upload(server, clipper, 1000);
        // Two uploads from the same user make one "2 Clips" card, while feed_streamer's single
        // upload gets a card of its own.
        Reels.upload(server, clipper, 1000);
        Reels.upload(server, streamer, 1000);
        // The fan subscribes to the viewer with the fan's own token, which gives the viewer a
        // "subscribed to you" card.
        Reels.call(server, "PUT", "/v1/user/subscribe/" + viewer.id, server.issueToken(fan.id).accessToken, null);
        // The social sign-up is sent without a token and creates feed_joiner.
        Reels.call(server, "POST", "/v1/user/social", null, "{\"socialTokenResponse\":{\"providerName\":\"twitter\"},"
                + "\"socialUser\":{\"social_id\":\"tw-feed\",\"username\":\"feed_joiner\"}}");

        MainActivity main = openFeed("feed_viewer");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.feed_recycler_view);
        // Six cards: joiner, fan, one clip, the clip group, the stream group and the single
        // stream.
        MainLooper.waitUntil("six cards", () -> list.getAdapter().getItemCount() == 6);

        // The titles run newest first, the reverse of the order the events were created above;
        // "<1m" is the length of a stream that lasted under a minute.
        String[] expected = {
                "feed_joiner joined Stre.am", "feed_fan subscribed to you.", "feed_streamer uploaded a Clip!",
                "feed_clipper uploaded 2 Clips!", "feed_twice stre.amed 2 times", "feed_streamer stre.amed for <1m"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], title(Reels.listedAt(list, i)));
        }

        // Position 5 is feed_streamer's stream card; tapping its frame opens that stream's
        // summary.
        Reels.listedAt(list, 5).findViewById(R.id.feedFrame).performClick();
        MainLooper.waitUntil("the summary", () -> main.findViewById(R.id.value_title) != null);
        // The summary shows the stream title in quotes.
        assertEquals("\"Once\"", ((TextView) main.findViewById(R.id.value_title)).getText().toString());
        assertEquals("feed_streamer", ((TextView) main.findViewById(R.id.value_username)).getText().toString());
    }

    @Test
    public void aGroupCardOpensTheExpandedFeed() throws Exception {
        BackendServer.User viewer = server.addUser("group_viewer", "secret", 0);
        BackendServer.User streamer = followed(viewer, "group_streamer");
        // Only the first stream gets a city, so the "Dawnville" check tells which stream the
        // expanded list shows first.
        server.createLiveStream(streamer.id, "Morning").city = "Dawnville";
        server.createLiveStream(streamer.id, "Evening");

        MainActivity main = openFeed("group_viewer");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.feed_recycler_view);
        MainLooper.waitUntil("the group card", () -> list.getAdapter().getItemCount() == 1);
        // Bound again, as after scrolling back to it: the group keeps its order.
        list.getAdapter().notifyItemChanged(0);
        // The settle lets the rebinding run before the card is tapped.
        MainLooper.settle(50);
        Reels.listedAt(list, 0).findViewById(R.id.feedFrame).performClick();

        MainLooper.waitUntil("the expanded feed", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ExpandedFeedFragment);
        RecyclerView expanded = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.feed_recycler_view);
        // The one group card expands to its two streams.
        assertEquals(2, expanded.getAdapter().getItemCount());
        assertEquals("group_streamer stre.amed for <1m", ((TextView) Reels.listedAt(expanded, 0).findViewById(R.id.title_view)).getText().toString());
        assertEquals("Dawnville", ((TextView) Reels.listedAt(expanded, 0).findViewById(R.id.location_text)).getText().toString());
    }

    @Test
    @Config(shadows = ShadowDisplayedTextureView.class)
    public void aClipCardOpensTheReel() throws Exception {
        BackendServer.User viewer = server.addUser("clipcard_viewer", "secret", 0);
        BackendServer.User clipper = followed(viewer, "clipcard_owner");
        // The ids of the uploads are kept so the order of clips handed to the reel screen can be
        // checked.
        String first = Reels.upload(server, clipper, 3000);
        String second = Reels.upload(server, clipper, 3000);

        MainActivity main = openFeed("clipcard_viewer");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.feed_recycler_view);
        MainLooper.waitUntil("the clip group card", () -> list.getAdapter().getItemCount() == 1);
        // card1 is the first clip shown on the group card.
        Reels.listedAt(list, 0).findViewById(R.id.card1).performClick();
        MainLooper.waitUntil("the reel", () -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);

        Intent intent = org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity();
        ArrayList<?> clips = (ArrayList<?>) intent.getSerializableExtra("clips");
        // Both ids are joined into one string, so a failure shows the whole order at once.
        assertEquals(first + " " + second, ((Clip) clips.get(0)).getId() + " " + ((Clip) clips.get(1)).getId());
        ClipPlayback playback = ClipPlaybackTest.play(main);
        assertNotNull(shownText(playback.getWindow().getDecorView(), "clipcard_owner"));
        // Opening the reel counts one view on the first clip, the one that plays.
        assertEquals(1, server.clips.get(first).viewCount);
    }

    @Test
    public void subscribedAndJoinedCardsFollowBack() throws Exception {
        BackendServer.User viewer = server.addUser("back_viewer", "secret", 0);
        BackendServer.User fan = server.addUser("back_fan", "secret", 0);
        // The key matches the social id of the sign-up below, so back_joiner appears as a friend
        // who joined.
        viewer.friendSocialIds.add("GOOGLE:g-back");
        Reels.call(server, "PUT", "/v1/user/subscribe/" + viewer.id, server.issueToken(fan.id).accessToken, null);
        Reels.call(server, "POST", "/v1/user/social", null, "{\"socialTokenResponse\":{\"providerName\":\"google\"},"
                + "\"socialUser\":{\"social_id\":\"g-back\",\"username\":\"back_joiner\"}}");
        BackendServer.User joiner = server.user("back_joiner");

        MainActivity main = openFeed("back_viewer");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.feed_recycler_view);
        MainLooper.waitUntil("two cards", () -> list.getAdapter().getItemCount() == 2);
        // Each card is found by its title text rather than its position, and its subscribe button
        // is tapped to follow back.
        Reels.listed(list, R.id.title_view, "back_fan").findViewById(R.id.subscribeView).performClick();
        Reels.listed(list, R.id.title_view, "back_joiner").findViewById(R.id.subscribeView).performClick();

        MainLooper.waitUntil("both followed back", () -> viewer.following.contains(fan.id) && viewer.following.contains(joiner.id));
        View button = Reels.listed(list, R.id.title_view, "back_fan").findViewById(R.id.subscribeView);
        // The background's source resource shows the button has changed to the check mark once the
        // follow is done.
        MainLooper.waitUntil("the check mark", () -> shadowDrawable(button) == R.drawable.check_button_shadow);

        // A further tap on the same button unfollows.
        Reels.listed(list, R.id.title_view, "back_fan").findViewById(R.id.subscribeView).performClick();
        MainLooper.waitUntil("unfollowed", () -> !viewer.following.contains(fan.id));
    }

    @Test
    public void olderEventsComePageByPageBeforeTheLastShown() throws Exception {
        BackendServer.User viewer = server.addUser("paged_viewer", "secret", 0);
        // Twenty-five subscriptions make 25 events, more than the first page of 20 holds.
        for (int i = 0; i < 25; i++) {
            BackendServer.User fan = server.addUser("paged_fan" + i, "secret", 0);
            Reels.call(server, "PUT", "/v1/user/subscribe/" + viewer.id, server.issueToken(fan.id).accessToken, null);
        }

        MainActivity main = openFeed("paged_viewer");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.feed_recycler_view);
        MainLooper.waitUntil("the first page", () -> list.getAdapter().getItemCount() == 20);
        // paged_fan24 subscribed last, so it is the newest event and comes first.
        assertEquals("paged_fan24", ((TextView) Reels.listedAt(list, 0).findViewById(R.id.title_view)).getText().toString());
        Reels.listedAt(list, 19);
        // Card 19, the last of the first page, is brought into view; scrolling by one pixel then
        // makes the list ask for the events before it.
        list.scrollBy(0, 1);

        MainLooper.waitUntil("the second page", () -> list.getAdapter().getItemCount() == 25);
        // The second page adds the five oldest, ending with paged_fan0.
        assertEquals("paged_fan0", ((TextView) Reels.listedAt(list, 24).findViewById(R.id.title_view)).getText().toString());
    }

    @Test
    public void anEmptyFeedSaysSo() {
        server.addUser("empty_viewer", "secret", 0);
        MainActivity main = openFeed("empty_viewer");
        // With no events the no_feed_items view becomes visible and the list stays at zero items.
        MainLooper.waitUntil("the empty card", () -> main.findViewById(R.id.no_feed_items).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.feed_recycler_view)).getAdapter().getItemCount());
    }

    private static BackendServer.User followed(BackendServer.User viewer, String name) {
        BackendServer.User user = server.addUser(name, "secret", 0);
        viewer.following.add(user.id);
        return user;
    }

    /** Signed in as the user, from the start to the feed by the drawer. */
    private static MainActivity openFeed(String username) {
        signIn(username, "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feed, 0);
        MainLooper.settle(100);
        return main;
    }

    /** A card's title as it reads: its title and type lines joined. */
    private static String title(View card) {
        String text = ((TextView) card.findViewById(R.id.title_view)).getText().toString();
        TextView type = (TextView) card.findViewById(R.id.typeView);
        // Cards without a typeView give their title alone; trim drops spaces at either end of the
        // joined text.
        return (type == null ? text : text + type.getText()).trim();
    }

    private static int shadowDrawable(View view) {
        // getCreatedFromResId returns the resource the background drawable was loaded from, so it
        // can be compared with an R.drawable id.
        return org.robolectric.Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
