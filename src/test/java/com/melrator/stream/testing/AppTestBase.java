package com.melrator.stream.testing;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.TokenClient;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.UserAuthResponse;
import com.melrator.stream.S3Queue.ClipUploadQueue;
import com.melrator.stream.Utils.AppPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import backend.BackendServer;

/**
 * Base for tests that run the app against the backend stand-in (stubs/server). The server starts
 * once per Robolectric sandbox (its class loader holds this class, the server and the app's
 * classes alike), and the app is pointed at it before any app class reads Common.ApiConfig.
 * The application is created lazily, on the first use of it (Robolectric.buildActivity,
 * RuntimeEnvironment.getApplication()), so that StreamApplication.onCreate runs whole in every
 * test after the app's singletons of the previous test were dropped here.
 */
@LazyApplication(LazyLoad.ON)
public abstract class AppTestBase {

    protected static BackendServer server;

    /** The app's singletons that keep the previous test's application, preferences or bus. */
    private static final Class<?>[] SINGLETONS = {
            AppPreferences.class, OttoBusProvider.class, ClipUploadQueue.class, ServiceClient.class, TokenClient.class
    };

    @Before
    public final void startBackend() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
        }
        System.setProperty("stream.api.url", server.baseUrl());
        System.setProperty("stream.gopro.url", server.baseUrl());
        for (Class<?> c : SINGLETONS) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // ButterKnife's @OnClick ignores clicks until a runnable it posts enables them again; a test
        // that ended before the looper ran it would leave the next tests' clicks ignored.
        Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.set(null, true);
    }

    /**
     * The server lives as long as the sandbox: streams a test left live (a player's feed still
     * counting as a viewer) would crowd the live lists of later tests.
     */
    @After
    public final void endLiveStreams() {
        boolean watched;
        synchronized (server) {
            watched = server.streams.values().stream().anyMatch(s -> !"TERMINATED".equals(s.state) && !s.subs.isEmpty());
        }
        server.endLiveStreams();
        // An open feed now gets StreamTerminated: it is to reach this test's app, not the next test's start.
        if (watched) {
            MainLooper.settle(300);
        }
    }

    /**
     * Signs in as the app does after a successful email sign-in: asks the backend for a token and
     * keeps it and the user in the preferences. Call it before starting the activity.
     */
    protected static void signIn(String username, String password) {
        RuntimeEnvironment.getApplication();
        UserAuthResponse response = ServiceClient.getInstance().getUnauthenticatedTokenService()
                .login(username, password, "", "").toBlocking().first();
        AppPreferences.saveOAuthToken(response.getOauth());
        AppPreferences.saveUser(response.getUser());
    }

    /** The first shown TextView under root whose text is the given one, or null (also while root is not there yet). */
    protected static TextView shownText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = shownText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The image resources that each count (by id, under root) shows at its left, in the order of ids. */
    protected static List<Integer> countImages(View root, int... ids) {
        List<Integer> images = new ArrayList<>();
        for (int id : ids) {
            Drawable left = ((TextView) root.findViewById(id)).getCompoundDrawables()[0];
            images.add(left == null ? 0 : Shadows.shadowOf(left).getCreatedFromResId());
        }
        return images;
    }

    /** Contrast ratio (1 to 21, as WCAG counts it) of color, drawn with its alpha, on the first plain colour behind view. */
    protected static double contrast(int color, View view) {
        while (!(view.getBackground() instanceof ColorDrawable)) {
            view = (View) view.getParent();
        }
        int back = ((ColorDrawable) view.getBackground()).getColor() | 0xFF000000;
        double a = Color.luminance(ColorUtils.compositeColors(color, back)) + 0.05, b = Color.luminance(back) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }
}
