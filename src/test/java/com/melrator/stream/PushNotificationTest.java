/*
 * A Play Services device is installed before each test. Each test then does one of three things:
 * signs in and starts MainActivity, drives the sign-in screen itself, or launches MainActivity
 * with a push's extras. The registration id is kept in the SharedPreferences file named after
 * CaptureActivity's simple name, next to the app version it was made for. The tests compare that
 * stored id with the device tokens the backend holds for the user. Startup work runs off the main
 * thread, so every check waits through MainLooper.waitUntil.
 */
package com.melrator.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Common.ActionType;
import com.melrator.stream.Login.Activity.AuthenticateDelegateActivity;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.User;
import com.melrator.stream.Playback.PlaybackActivity;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;
import com.melrator.stream.testing.PlayServicesDevice;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import backend.BackendServer;

/**
 * Push notifications: a signed-in start registers the device with the gcm stand-in and sends the
 * token to the backend; a push's extras opened in MainActivity show their stream or profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends AppTestBase {

    @Before
    public void phoneWithPlayServices() throws Exception {
        // Runs before every test, so each one starts on a device that reports Play Services.
        PlayServicesDevice.install();
    }

    @Test
    public void signedInStartRegistersForPushAndSendsTheTokenToTheBackend() {
        BackendServer.User user = server.addUser("push_fan", "secret", 0);
        signIn("push_fan", "secret");

        Robolectric.buildActivity(MainActivity.class).setup();

        // server.user is looked up again on every poll so the check reads the backend's current
        // record.
        MainLooper.waitUntil("the device token on the backend", () -> !server.user(user.id).androidDeviceTokens.isEmpty());
        // The preferences file is named after CaptureActivity, and "" is the default when no id
        // has been stored.
        String registered = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CaptureActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString("registration_id", "");
        // The first token the backend holds is the same id the device stored.
        assertEquals(registered, server.user(user.id).androidDeviceTokens.get(0));
        // The sent flag is set separately from the upload, so it is waited for on its own.
        MainLooper.waitUntil("the token marked sent", AppPreferences::isDeviceTokenSent);
    }

    @Test
    public void theSignInScreenRegistersForPushAndTheSignInSendsThatToken() {
        BackendServer.User user = server.addUser("push_signin", "secret", 0);
        Intent signIn = new Intent(RuntimeEnvironment.getApplication(), AuthenticateDelegateActivity.class).putExtra("reason", 1);
        // The sign-in screen is opened directly, with no earlier signIn.
        AuthenticateDelegateActivity activity = Robolectric.buildActivity(AuthenticateDelegateActivity.class, signIn).setup().get();
        SharedPreferences gcm = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CaptureActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // Registration happens as soon as the sign-in screen opens, before any credentials are
        // entered.
        MainLooper.waitUntil("the registration", () -> !gcm.getString("registration_id", "").isEmpty());

        // The email option reveals the sign-in form, and the settle lets it appear before its
        // fields are filled.
        activity.findViewById(R.id.email_log_in).performClick();
        MainLooper.settle(100);
        ((EditText) activity.findViewById(R.id.signInUserNameInput)).setText("push_signin");
        ((EditText) activity.findViewById(R.id.signInPasswordInput)).setText("secret");
        activity.findViewById(R.id.signInSubmitButton).performClick();

        MainLooper.waitUntil("the device token on the backend", () -> !server.user(user.id).androidDeviceTokens.isEmpty());
        // The sign-in sends the id the screen registered earlier.
        assertEquals(gcm.getString("registration_id", ""), server.user(user.id).androidDeviceTokens.get(0));
    }

    @Test
    public void aRegistrationFromAnOlderAppVersionIsReplacedBeforeItIsSent() {
        BackendServer.User user = server.addUser("push_updater", "secret", 0);
        signIn("push_updater", "secret");
        SharedPreferences gcm = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CaptureActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // commit() writes synchronously, so MainActivity's startup reads this stale id, stored for
        // app version 0.
        gcm.edit().putString("registration_id", "token-of-version-0").putInt("appVersion", 0).commit();

        Robolectric.buildActivity(MainActivity.class).setup();

        MainLooper.waitUntil("the device token on the backend", () -> !server.user(user.id).androidDeviceTokens.isEmpty());
        String registered = gcm.getString("registration_id", "");
        // A new id replaces the stale one, and the stored version becomes 1.
        assertNotEquals("token-of-version-0", registered);
        assertEquals(1, gcm.getInt("appVersion", 0));
        // The backend holds only the new id, so the stale token was never sent.
        assertEquals(Collections.singletonList(registered), server.user(user.id).androidDeviceTokens);
    }

    @Test
    public void streamPushOpensTheLiveStream() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        BackendServer.User streamer = server.addUser("push_streamer", "secret", 0);
        BackendServer.Stream live = server.createLiveStream(streamer.id, "Live from the pier");
        // Only the stream id is set, so the title checked below must come from the backend.
        Stream pushed = new Stream();
        pushed.setId(live.id);
        // Each push extra is Parceler-wrapped, and the action sits under the key named after
        // ActionType's class.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ActionType.class.getName(), Parcels.wrap(ActionType.NOTIFICATION_STREAM))
                .putExtra("stream", Parcels.wrap(pushed));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();

        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        MainLooper.waitUntil("the playback screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent playback = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        // Playback gets the stream as a Serializable extra, with its title filled in from the
        // backend.
        assertEquals("Live from the pier", ((Stream) playback.getSerializableExtra("stream")).getTitle());
    }

    @Test
    public void subscriptionPushOpensTheSubscribersProfile() {
        BackendServer.User follower = server.addUser("push_follower", "secret", 0);
        // Only the id and username are set on the pushed user.
        User pushed = new User();
        pushed.setId(follower.id);
        pushed.setUsername(follower.username);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(ActionType.class.getName(), Parcels.wrap(ActionType.NOTIFICATION_SUBSCRIPTION))
                .putExtra("user", Parcels.wrap(pushed));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();

        // The profile shows the user's name with an "@" in front.
        MainLooper.waitUntil("the profile", () -> shownText(main.getWindow().getDecorView(), "@push_follower") != null);
    }
}
