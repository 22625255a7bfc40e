package com.melrator.stream.Playback;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.MainLooper;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.StandInTwitterApi;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import backend.BackendServer;

/**
 * Shared steps of the watching tests: open a stream from the live list, act as another user, link
 * the social accounts that sharing uses.
 */
public final class Watching {

    private Watching() {
    }

    /** Playback is gated to ARM devices (Common.DeviceInfo): the test device is one. */
    public static void armDevice() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
    }

    /** Starts the app, taps the card of the streamer's stream in the live list and returns the main screen. */
    public static MainActivity tapStreamCard(String streamer) {
        return tapStreamCard(streamer, () -> { });
    }

    /** As tapStreamCard, with something happening between the list's loading and the tap. */
    public static MainActivity tapStreamCard(String streamer, Runnable meanwhile) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
        MainLooper.waitUntil("the card of " + streamer, () -> card(list, streamer) != null);
        meanwhile.run();
        card(list, streamer).findViewById(R.id.stream_card_view).performClick();
        return main;
    }

    /** From the start to the player of the streamer's live stream, its event feed connected. */
    public static PlaybackActivity watch(String streamer) {
        return watchAfter(streamer, () -> { });
    }

    /** As watch, with something happening between the list's loading and the tap on the card. */
    public static PlaybackActivity watchAfter(String streamer, Runnable meanwhile) {
        MainActivity main = tapStreamCard(streamer, meanwhile);
        MainLooper.waitUntil("the player to open", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        MainLooper.waitUntil("the live view count", () -> !"0".contentEquals(
                ((TextView) player.findViewById(R.id.text_watch)).getText()));
        return player;
    }

    /** The laid-out card of the given streamer's stream, scrolling the list to it; null when not listed. */
    public static View card(RecyclerView list, String username) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && username.contentEquals(((TextView) holder.itemView.findViewById(R.id.usernameView)).getText())) {
                return holder.itemView;
            }
        }
        return null;
    }

    /**
     * The signed-in user had linked a Twitter account (as account settings does): the Twitter Kit
     * stand-in signs in the account and the app keeps its token.
     */
    public static void linkTwitter(String account) {
        System.setProperty("stubs.twitter.account", account);
        TwitterSession session = StandInTwitterApi.signIn();
        Twitter.getSessionManager().setActiveSession(session);
        AppPreferences.saveTwitterAuthToken(session.getAuthToken());
    }

    /** The user had linked a Facebook account: the ASNE stand-in signs it in. */
    public static void linkFacebook(String account) {
        System.setProperty("stubs.facebook.account", account);
        new FacebookSocialNetwork(null, RuntimeEnvironment.getApplication(), null).requestLogin();
    }

    /** Forgets the accounts of the sign-in stand-ins, so that later tests start unlinked. */
    public static void forgetSocialAccounts() {
        System.clearProperty("stubs.twitter.account");
        System.clearProperty("stubs.facebook.account");
    }

    /** Calls the backend as the given user would from another device; returns the HTTP status. */
    public static int call(BackendServer server, BackendServer.User as, String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + server.issueToken(as.id).accessToken);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) {
                    in.readAllBytes();
                }
            }
            return status;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
