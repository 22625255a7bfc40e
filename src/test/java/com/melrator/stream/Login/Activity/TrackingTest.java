package com.melrator.stream.Login.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Log;

import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics: the screens (TrackingFragment, LoginHelper) and events (the sign-up dialog,
 * LoginHelper) of a sign-up reach the served Google Analytics tracker of the application. Google
 * Analytics reports each hit it takes under the tag GAv4; this build has no tracking id, so it
 * keeps none.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTestBase {

    static boolean hitTaken(String... params) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            boolean all = item.msg.contains("Missing tracking id");
            for (String p : params) {
                all &= item.msg.contains(p);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signUpScreensAndEventsReachTheAppTracker() {
        Application app = RuntimeEnvironment.getApplication();
        // The device grants the manifest's normal permissions at install; Google Analytics checks them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        AuthenticateDelegateActivity activity = SignUpEmailTest.signUpFromDrawer("tracked_user", "tracked@example.com", "secret1");
        MainLooper.waitUntil("the sign-up done", () -> SignUpEmailTest.fragment(activity, "PopularSuggestionsFragment") != null);

        MainLooper.waitUntil("the hits", () -> hitTaken("t=event", "ea=Sign Up Email Success", "ec=Login/Sign Up Activity"));
        assertTrue(hitTaken("t=screenview", "cd=Find Users Fragment"));
        assertTrue(hitTaken("t=event", "ea=Sign Up Clicked"));
        assertTrue(hitTaken("t=screenview", "cd=Sign UP Email Fragment"));
        assertEquals("Sign UP Email Fragment", ((StreamApplication) app).getTracker(StreamApplication.TrackerId.APP_TRACKER).get("&cd"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }
}
