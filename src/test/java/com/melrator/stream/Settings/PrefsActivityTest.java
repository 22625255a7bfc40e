/*
 * Exercises PrefsActivity in its two drawer modes. The first is notification flags that go to the
 * test BackendServer and into AppPreferences. The second is the hardware-acceleration choice that
 * the player later reads. Each test opens the screen with openFromDrawer, then drives it with
 * click, which taps the real list row so the preference's own change handling runs. checkBox reads
 * the shown state back. AboutActivityTest also calls these static helpers, so their signatures and
 * the pref_container lookup are shared.
 */
package com.melrator.stream.Settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Playback.PlaybackActivity;
import com.melrator.stream.Playback.Watching;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import backend.BackendServer;

/** The drawer's notification and app settings screens (PrefsActivity). */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest extends AppTestBase {

    /**
     * Index i here matches index i of the expected array in the round-trip test, so the order must
     * stay in step with it.
     */
    private static final String[] KEYS = {"pref_push_stream", "pref_push_subscribed", "pref_email_stream",
            "pref_email_subscribed", "pref_push_sound", "pref_push_vibrate"};

    @Test
    public void notificationFlagsAreSavedOnServerAndReadBack() {
        BackendServer.User user = server.addUser("prefs_user", "secret", 0);
        signIn("prefs_user", "secret");
        AppCompatActivity prefs = openFromDrawer(R.id.nav_notification_settings, PrefsActivity.class);

        assertEquals("Notification Settings", prefs.getSupportActionBar().getTitle());
        click(prefs, "pref_push_stream");
        // The server update happens off the click. The test polls the server's user record instead
        // of asserting right after the tap.
        MainLooper.waitUntil("push off on the server", () -> !user.sendPushNotifications);
        click(prefs, "pref_email_subscribed");
        MainLooper.waitUntil("subscriber mails off on the server and in the answer kept",
                () -> !user.sendEmailSubscribeNotifications && !AppPreferences.getUser().getSendEmailSubscribeNotifications());
        // The two flags not tapped are still on at the server, so each click changed only its own
        // flag.
        assertTrue(user.sendEmailNotifications && user.sendPushSubscribeNotifications);
        click(prefs, "pref_push_sound");
        click(prefs, "pref_push_vibrate");
        assertTrue(AppPreferences.isPushSoundEnabled() && AppPreferences.isPushVibrateEnabled());

        // A freshly built screen shows what was stored. Traced against KEYS: push stream and email
        // subscribed were turned off, sound and vibrate were turned on, and the rest stayed on,
        // giving false, true, true, false, true, true.
        AppCompatActivity again = openFromDrawer(R.id.nav_notification_settings, PrefsActivity.class);
        boolean[] shown = new boolean[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            shown[i] = checkBox(again, KEYS[i]).isChecked();
        }
        assertArrayEquals(new boolean[]{false, true, true, false, true, true}, shown);
    }

    @Test
    public void soundNeedsAPushTypeOn() {
        BackendServer.User user = server.addUser("sound_user", "secret", 0);
        signIn("sound_user", "secret");
        AppCompatActivity prefs = openFromDrawer(R.id.nav_notification_settings, PrefsActivity.class);
        click(prefs, "pref_push_sound");
        assertTrue(AppPreferences.isPushSoundEnabled());

        // The server's answer with both push types off turns sound off.
        click(prefs, "pref_push_stream");
        MainLooper.waitUntil("push off on the server", () -> !user.sendPushNotifications);
        // With the subscribed push type still on, sound stays checked. Only the answer with both
        // push types off clears it.
        assertTrue(checkBox(prefs, "pref_push_sound").isChecked());
        click(prefs, "pref_push_subscribed");
        MainLooper.waitUntil("sound off", () -> !checkBox(prefs, "pref_push_sound").isChecked());
        assertFalse(AppPreferences.isPushSoundEnabled());

        // Turning it on again is refused with a word why.
        click(prefs, "pref_push_sound");
        assertFalse(checkBox(prefs, "pref_push_sound").isChecked());
        assertFalse(AppPreferences.isPushSoundEnabled());
        assertEquals("You must first turn push notifications on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedUpdateShowsErrorAndKeepsStoredFlags() {
        BackendServer.User user = server.addUser("gone_user", "secret", 0);
        signIn("gone_user", "secret");
        AppCompatActivity prefs = openFromDrawer(R.id.nav_notification_settings, PrefsActivity.class);
        // The user is removed under the server's lock, so the next update is refused as an unknown
        // token.
        synchronized (server) {
            server.users.remove(user.id);
        }

        click(prefs, "pref_email_stream");
        MainLooper.waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() != null
                && shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Access token expired or unknown") != null);
        // The user kept locally still has email notifications on, because the refused change was
        // not stored.
        assertTrue(AppPreferences.getUser().getSendEmailNotifications());
    }

    @Test
    public void hardwareAccelerationChoiceIsKeptAndUsedByThePlayer() {
        Watching.armDevice();
        BackendServer.User streamer = server.addUser("prefs_streamer", "secret", 0);
        server.createLiveStream(streamer.id, "Night market");
        AppCompatActivity prefs = openFromDrawer(R.id.nav_app_settings, PrefsActivity.class);

        assertEquals("App Settings", prefs.getSupportActionBar().getTitle());
        // Hardware acceleration starts checked, so a single click turns it off.
        assertTrue(checkBox(prefs, "pref_hw_accel").isChecked());
        click(prefs, "pref_hw_accel");
        assertFalse(AppPreferences.isHwAcceleration());

        MainActivity main = Watching.tapStreamCard("prefs_streamer");
        MainLooper.waitUntil("the player opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The intent the main screen started is passed to a real PlaybackActivity build, so the
        // player is created from exactly that intent.
        Robolectric.buildActivity(PlaybackActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Polls until the newest player has media, the point at which the decoder choice can be
        // read.
        MainLooper.waitUntil("the stream playing", () -> newestPlayer() != null && newestPlayer().getMedia() != null);
        assertFalse(newestPlayer().getMedia().isHWDecoderEnabled());
    }

    /**
     * Takes the last entry of the live-player list as the newest one. It returns null on an empty
     * list, so the polling caller waits instead of failing on an index.
     */
    private static MediaPlayer newestPlayer() {
        List<MediaPlayer> players = MediaPlayer.getLivePlayers();
        return players.isEmpty() ? null : players.get(players.size() - 1);
    }

    /** Taps the drawer item and starts the activity it asks for, which must be the expected one. */
    static <T extends AppCompatActivity> T openFromDrawer(int itemId, Class<T> expected) {
        // Each call builds a new MainActivity, so drawer state never carries over between calls.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when nothing handles the item, which fails the
        // test at once.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building the expected class with the captured intent starts it with whatever extras the
        // drawer put on it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static PreferenceFragment preferences(Activity activity) {
        // The settings sit in a framework PreferenceFragment, hence the platform fragment manager
        // and not the support one.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.pref_container);
    }

    static CheckBoxPreference checkBox(Activity activity, String key) {
        return (CheckBoxPreference) preferences(activity).findPreference(key);
    }

    /** Taps the row of the preference with the given key, as the user does. */
    static void click(Activity activity, String key) {
        // PreferenceFragment lists its rows in the view with the platform id android.R.id.list.
        ListView list = (ListView) preferences(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Matching is by key alone among adapter items that are Preference objects. Any other item
        // type is skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // getChildAt takes a position relative to the first visible row, so the index is
                // shifted by getFirstVisiblePosition.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                // Idling the main looper runs the change listeners and posted work before the
                // caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row carries the key, for example a key not on this mode's screen.
        throw new AssertionError("no preference row " + key);
    }
}
