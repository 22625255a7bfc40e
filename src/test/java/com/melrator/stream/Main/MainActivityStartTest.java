/*
 * Boots the app under Robolectric against the test backend `server` and checks the first screen.
 * It checks the live list filled from streams created on the server, the drawer's menu and header
 * when signed out and when signed in, and Back closing an open drawer. Each test seeds the server
 * or signs in before building MainActivity.
 */
package com.melrator.stream.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The start: Android creates StreamApplication from the manifest, then the launcher MainActivity,
 * whose main screen lists the live streams the backend has.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends AppTestBase {

    @Test
    public void launcherShowsLiveStreamsFromBackendLoggedOut() {
        BackendServer.User streamer = server.addUser("start_streamer", "secret", 0);
        server.createLiveStream(streamer.id, "Harbour at dawn");

        // setup() drives the activity through create, start and resume, but the stream list still
        // arrives later, so it is awaited on the main looper rather than asserted at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof StreamApplication);
        View screen = activity.getWindow().getDecorView();
        MainLooper.waitUntil("the live stream in the list", () -> shownText(screen, "Harbour at dawn") != null);
        // The card shows the streamer's name beside the title, so both strings from the server
        // appear on screen.
        assertNotNull(shownText(screen, "start_streamer"));

        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Signed out, the menu offers Login and not Logout, and the header's username line is gone
        // rather than left empty.
        assertNotNull(nav.getMenu().findItem(R.id.nav_login));
        assertNull(nav.getMenu().findItem(R.id.nav_logout));
        assertEquals(View.GONE, nav.getHeaderView(0).findViewById(R.id.header_username).getVisibility());
    }

    @Test
    public void drawerShowsSignedInUsersHeader() {
        server.addUser("start_viewer", "secret", 0);
        // Signing in before the activity is built means the header and menu are already signed in
        // after setup, so the assertions below need no wait.
        signIn("start_viewer", "secret");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        TextView username = (TextView) nav.getHeaderView(0).findViewById(R.id.header_username);
        assertEquals(View.VISIBLE, username.getVisibility());
        // The header prefixes the username with @.
        assertEquals("@start_viewer", username.getText().toString());
        assertNotNull(nav.getMenu().findItem(R.id.nav_logout));
        assertNull(nav.getMenu().findItem(R.id.nav_login));
    }

    @Test
    public void backClosesTheOpenDrawerAndKeepsTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.getDrawerLayout();
        drawer.openDrawer(GravityCompat.START);
        // Nothing draws here, so the drawer's slides are stepped by hand.
        MainLooper.waitUntil("the drawer to open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        // Back with the drawer open only closes it, and the activity must not be finishing
        // afterwards.
        activity.onBackPressed();
        MainLooper.waitUntil("the drawer to close", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(activity.isFinishing());
    }
}
