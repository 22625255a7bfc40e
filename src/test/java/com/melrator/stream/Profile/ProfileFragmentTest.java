/*
 * Robolectric tests for ProfileFragment, run against the in-process BackendServer. The user's own
 * profile is opened from the drawer, and another user's profile through a MainActivity intent that
 * carries ACTION_PROFILE and a parcelled User. Each test seeds users, follows, live streams or
 * reel clips on the server, then polls the shown counts, details, buttons and stream list. Between
 * them the tests cover reel playback through ClipPlayback (also after a pause and resume), paging
 * of another user's streams, following and the subscriber and subscription lists, the photo
 * pick-crop-upload round trip, and the hidden profile of a user who blocked the viewer.
 */
package com.melrator.stream.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.melrator.stream.Common.ActionType;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.User;
import com.melrator.stream.Playback.ClipPlayback;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Profiles: one's own from the drawer, another user's from anywhere that opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends AppTestBase {

    /**
     * Built in each test, or by openProfileOf, and read by top() and screen().
     */
    private MainActivity activity;

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View screen() {
        // Needs a fragment in the container, so callers wait for top() before reading it.
        return top().getView();
    }

    /** A count on the profile, as shown ("2 " below a thousand). */
    private String count(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString().trim();
    }

    /** Opens another user's profile as the popup's "View Full Profile" and notifications do. */
    private RecyclerView openProfileOf(BackendServer.User shown) {
        // Only the id and username are set, so everything else on the profile comes from the
        // server load.
        User user = new User();
        user.setId(shown.id);
        user.setUsername(shown.username);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(ActionType.class.getName(), Parcels.wrap(ActionType.ACTION_PROFILE));
        intent.putExtra("user", Parcels.wrap(user));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainLooper.waitUntil("profile", () -> top() instanceof ProfileFragment);
        // The stream list lives in the recycler view, which also holds the header and details
        // rows.
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    /**
     * Puts a clip straight into the server's clip map under a random id, with a one-byte video. It
     * is package-visible and static, so other tests can seed reels too.
     */
    static BackendServer.Clip addReelClip(BackendServer.User owner, long durationMs) {
        BackendServer.Clip clip = new BackendServer.Clip();
        clip.id = UUID.randomUUID().toString();
        clip.userId = owner.id;
        clip.duration = durationMs;
        clip.created = System.currentTimeMillis();
        clip.video = new byte[] {0};
        server.clips.put(clip.id, clip);
        return clip;
    }

    @Test
    public void ownProfileFromDrawerShowsDetailsCountsAndReel() {
        BackendServer.User me = server.addUser("pf_self", "secret", 0);
        me.displayName = "Self Shown";
        me.aboutMe = "Streams\nat dawn";
        me.location = "Harbour";
        BackendServer.User fan = server.addUser("pf_self_fan", "secret", 0);
        // pf_self_fan and pf_self_fan2 follow the user, giving 2 subscribers. The user follows
        // pf_self_fan back, giving 1 subscription.
        fan.following.add(me.id);
        me.following.add(fan.id);
        server.addUser("pf_self_fan2", "secret", 0).following.add(me.id);
        // One live stream gives a stream count of 1, and the 95000 ms clip below fills the reel.
        server.createLiveStream(me.id, "one");
        addReelClip(me, 95000);
        signIn("pf_self", "secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        MainLooper.waitUntil("own profile", () -> top() instanceof ProfileFragment);
        // The bio was stored with a line break, and the wait expects it shown as "Streams at
        // dawn".
        MainLooper.waitUntil("counts", () -> shownText(screen(), "Streams at dawn") != null
                && "2".equals(count(R.id.numSubscribers)) && "1".equals(count(R.id.profileNumStreams)));
        assertEquals("@pf_self", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Self Shown", ((TextView) screen().findViewById(R.id.value_name)).getText().toString());
        assertEquals("Harbour", ((TextView) screen().findViewById(R.id.value_location)).getText().toString());
        assertEquals("2", count(R.id.numSubscribers));
        assertEquals("1", count(R.id.numSubscribed));
        assertEquals("1", count(R.id.profileNumStreams));
        // The user's own profile hides the subscribe button.
        assertEquals(View.GONE, screen().findViewById(R.id.subscribe).getVisibility());

        // The reel ring turns once the reel has clips, and a tap plays them.
        MainLooper.waitUntil("reel ring turning", () -> screen().findViewById(R.id.reel_image).getAnimation() != null);
        screen().findViewById(R.id.reel_layout).performClick();
        // The tap is expected to start ClipPlayback, read back from the activity's started
        // intents.
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipPlayback.class.getName(), played.getComponent().getClassName());
    }

    @Test
    public void reelStillPlaysAfterAPauseWithoutStop() {
        // One 5000 ms clip is enough to give the user a reel.
        addReelClip(server.addUser("pf_reel", "secret", 0), 5000);
        signIn("pf_reel", "secret");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        MainLooper.waitUntil("reel ring turning", () -> top() instanceof ProfileFragment
                && screen().findViewById(R.id.reel_image).getAnimation() != null);

        // A dialog-style screen on top pauses the profile without stopping it.
        controller.pause().resume();
        // Tapped straight after resume with no wait, so the reel must be playable as soon as
        // resume has run.
        screen().findViewById(R.id.reel_layout).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertNotNull("reel played", played);
        assertEquals(ClipPlayback.class.getName(), played.getComponent().getClassName());
    }

    @Test
    public void othersProfilePagesOnlyTheirStreams() {
        BackendServer.User owner = server.addUser("pf_owner", "secret", 0);
        // 25 of the owner's streams is more than one page of 20, and pf_other's stream must never
        // mix into the list.
        for (int i = 0; i < 25; i++) {
            server.createLiveStream(owner.id, "pf own " + i);
        }
        BackendServer.User other = server.addUser("pf_other", "secret", 0);
        server.createLiveStream(other.id, "pf not theirs");
        server.addUser("pf_visitor", "secret", 0);
        signIn("pf_visitor", "secret");

        RecyclerView list = openProfileOf(owner);
        // Two fixed rows (header space and details), then one card a stream, 20 a page.
        MainLooper.waitUntil("first page", () -> list.getAdapter().getItemCount() == 22);
        // Each poll scrolls to the last item so the list asks for more. 27 = 2 + 25 once the
        // second page of 5 arrives.
        MainLooper.waitUntil("second page", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 27;
        });
        // Settling and then checking 27 again shows no further page was added and nothing was
        // doubled.
        MainLooper.settle(200);
        assertEquals(27, list.getAdapter().getItemCount());
        // Scrolling to the last position should show the card for pf own 24, while pf_other's
        // stream must be absent.
        list.scrollToPosition(26);
        MainLooper.settle(50);
        assertNotNull(shownText(list, "pf own 24"));
        assertNull(shownText(list, "pf not theirs"));
    }

    @Test
    public void followButtonThenCountsOpenSubscribersAndSubscriptions() {
        BackendServer.User star = server.addUser("pf_star", "secret", 0);
        star.aboutMe = "Sings at noon";
        BackendServer.User idol = server.addUser("pf_idol", "secret", 0);
        star.following.add(idol.id);
        BackendServer.User me = server.addUser("pf_fan", "secret", 0);
        signIn("pf_fan", "secret");
        RecyclerView list = openProfileOf(star);
        // Another user's profile shows the subscribe button, and the subscriber count starts at 0.
        MainLooper.waitUntil("follow button", () -> screen().findViewById(R.id.subscribe).getVisibility() == View.VISIBLE
                && "0".equals(count(R.id.numSubscribers)));
        // Opened with only id and username, the bio comes with the full user.
        MainLooper.waitUntil("their bio", () -> shownText(list, "Sings at noon") != null);

        screen().findViewById(R.id.subscribe).performClick();
        MainLooper.waitUntil("followed on the server", () -> me.following.contains(star.id));
        // After the follow, the shown subscriber count goes from 0 to 1.
        MainLooper.waitUntil("count up", () -> "1".equals(count(R.id.numSubscribers)));
        // The session user's own count is kept from the answer.
        assertEquals(1, AppPreferences.getUser().getSubscribedToCount());

        // numSubscribers opens SubscribersFragment, which now lists pf_fan. numSubscribed opens
        // SubscriptionsFragment, which lists pf_idol, whom pf_star follows.
        list.findViewById(R.id.numSubscribers).performClick();
        MainLooper.waitUntil("subscribers list", () -> top() instanceof SubscribersFragment && shownText(screen(), "pf_fan") != null);
        activity.onBackPressed();
        MainLooper.waitUntil("back on the profile", () -> top() instanceof ProfileFragment);
        list.findViewById(R.id.numSubscribed).performClick();
        MainLooper.waitUntil("subscriptions list", () -> top() instanceof SubscriptionsFragment && shownText(screen(), "pf_idol") != null);
        activity.onBackPressed();

        MainLooper.waitUntil("back on the profile", () -> top() instanceof ProfileFragment);
        // The subscribe button toggles, so a second tap unfollows.
        screen().findViewById(R.id.subscribe).performClick();
        MainLooper.waitUntil("unfollowed on the server", () -> !me.following.contains(star.id));
    }

    @Test
    public void ownAvatarPicksCropsAndUploadsANewPhoto() throws Exception {
        BackendServer.User me = server.addUser("pf_photo", "secret", 0);
        signIn("pf_photo", "secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        MainLooper.waitUntil("own profile", () -> top() instanceof ProfileFragment);

        screen().findViewById(R.id.profile_pic).performClick();
        // The avatar tap starts a GET_CONTENT picker, and the test answers it with an image file
        // it writes itself.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picked = new File(activity.getCacheDir(), "picked.png");
        // A 400 by 300 solid red PNG in the activity's cache directory.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult hands the picker's answer to the activity as the result for that picker
        // intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // android-crop's own screen: the user keeps the offered square and taps Done.
        Intent cropRequest = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), cropRequest.getComponent().getClassName());
        // Robolectric does not start activities by itself, so the crop screen is built from the
        // captured intent.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        MainLooper.settle(100);
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        // The crop screen is finishing once Done has set its result, and that result is then
        // passed back to MainActivity for the crop request.
        MainLooper.waitUntil("crop done", () -> crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(activity).receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        MainLooper.waitUntil("photo on the server", () -> me.photo != null);
        // The shown picture is no longer the default profile icon once the new photo is loaded.
        MainLooper.waitUntil("new photo shown", () ->
                shadowOf(((ImageView) screen().findViewById(R.id.profile_pic)).getDrawable()).getCreatedFromResId() != R.drawable.icon_profile_default);
        assertEquals("Photo uploaded successfully. It may take a few minutes to appear", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileOfAUserWhoBlockedYouStaysHidden() {
        BackendServer.User hider = server.addUser("pf_hider", "secret", 0);
        hider.location = "Secret place";
        BackendServer.User me = server.addUser("pf_blocked_viewer", "secret", 0);
        // pf_hider blocks the viewer, and the location set above must not reach the screen.
        hider.blocked.add(me.id);
        signIn("pf_blocked_viewer", "secret");

        openProfileOf(hider);
        // A viewer who is blocked gets a notice instead of the profile, with no subscribe button,
        // no reel and no details.
        MainLooper.waitUntil("blocked notice", () -> shownText(screen(), "User has blocked you from viewing profile") != null);
        assertEquals(View.GONE, screen().findViewById(R.id.subscribe).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.reel_layout).getVisibility());
        assertNull(shownText(screen(), "Secret place"));
    }
}
