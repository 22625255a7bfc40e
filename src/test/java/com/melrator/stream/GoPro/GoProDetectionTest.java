/*
 * Drives GoPro detection end to end under Robolectric. wifi() fakes a Wi-Fi join or loss and
 * broadcasts CONNECTIVITY_ACTION, MainActivity reacts, and goProDialog() reads back whether the
 * GoPro dialog fragment is showing. Each test sets the test backend's camera fields (on, firmware,
 * preview), signs a fresh user in and builds MainActivity before changing Wi-Fi. It then waits
 * with MainLooper, since the dialog only appears after the broadcast has been handled. The last
 * test checks the drawer's GoPro entry instead of detection.
 */
package com.melrator.stream.GoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * A GoPro found on the Wi-Fi: MainActivity's connectivity receiver posts a WifiConnectionEvent,
 * GoProDetector checks the phone's address and asks the camera stand-in for its firmware, and
 * GoProDialogFragment offers to go live.
 */
@RunWith(RobolectricTestRunner.class)
public class GoProDetectionTest extends AppTestBase {

    /** An address in the camera's network: the GoPro setting points at the stand-in on 127.0.0.1. */
    static final String ON_CAMERA_WIFI = "127.0.0.23";

    /**
     * Resets the shared backend's camera to answering, with a firmware the tests expect to be
     * offered and preview off. Tests that need another camera state override these fields
     * afterwards.
     */
    @Before
    public void armPhoneOffWifi() {
        // GoPro detection runs on ARM devices only (DeviceInfo.isArmDevice).
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        server.goproOn = true;
        server.goproFirmware = "HD4.02.05.00.00";
        server.goproPreview = false;
    }

    /** The phone joins (address) or leaves (null) a Wi-Fi network; Android broadcasts the change. */
    static void wifi(String address) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A non-null address gives a CONNECTED, available Wi-Fi NetworkInfo and null gives
        // DISCONNECTED, so one helper covers both joining and leaving.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                address != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                address != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // On leaving, the WifiInfo stays blank with no address or SSID, so nothing left from an
        // earlier join can look like the camera's network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (address != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(address));
            shadowOf(info).setSSID("GP-HERO4");
        }
        // Both shadows are set before the broadcast below, so the receiver sees the new network
        // state when CONNECTIVITY_ACTION arrives.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Adds the user with role 0 and signs in before the activity is built, so MainActivity starts
     * with a session. Each test passes its own username.
     */
    static MainActivity signedInMain(String username) {
        server.addUser(username, "secret", 0);
        signIn(username, "secret");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Dialog goProDialog(MainActivity activity) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GoProDialogFragment");
        // A fragment that is absent, has no dialog yet, or whose dialog was dismissed all count as
        // no dialog (null), which lets assertNull cover a withdrawn offer.
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f.getDialog() : null;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void joiningCameraWifiOffersToGoLiveAndLeavingItWithdrawsTheOffer() throws Exception {
        MainActivity activity = signedInMain("gopro_detect");
        assertNull(goProDialog(activity));

        wifi(ON_CAMERA_WIFI);
        MainLooper.waitUntil("the GoPro dialog", () -> goProDialog(activity) != null);
        assertEquals("A GoPro camera is connected. Stre.am from it now?", message(goProDialog(activity)));

        // Leaving the network must remove the dialog. settle(50) gives the broadcast handling time
        // to run before the check.
        wifi(null);
        MainLooper.settle(50);
        assertNull(goProDialog(activity));
    }

    @Test
    public void oldFirmwareIsToldToUpdateButAHero4SessionIsOffered() throws Exception {
        MainActivity activity = signedInMain("gopro_old_firmware");

        // Set before joining so detection sees the old version. The dialog still appears, but with
        // the update message and the gopro_open button hidden.
        server.goproFirmware = "HD3.01.02.00.00";
        wifi(ON_CAMERA_WIFI);
        MainLooper.waitUntil("the GoPro dialog", () -> goProDialog(activity) != null);
        assertEquals("This GoPro's firmware is too old to stre.am. Update the camera and try again.", message(goProDialog(activity)));
        assertEquals(View.GONE, goProDialog(activity).findViewById(R.id.gopro_open).getVisibility());
        // Closing the dialog and leaving Wi-Fi return to the starting state, so the next join with
        // the Session firmware is detected afresh.
        goProDialog(activity).findViewById(R.id.closeButton).performClick();
        wifi(null);
        MainLooper.settle(50);

        server.goproFirmware = "HERO4 Session HX1.01.01.00";
        wifi(ON_CAMERA_WIFI);
        MainLooper.waitUntil("the GoPro dialog", () -> goProDialog(activity) != null);
        assertEquals("A GoPro camera is connected. Stre.am from it now?", message(goProDialog(activity)));
    }

    @Test
    public void noDialogOutsideTheCamerasNetworkOrWhenTheCameraDoesNotAnswer() throws Exception {
        MainActivity activity = signedInMain("gopro_off_network");

        // An address outside 127.x, so the phone is not on the camera's network. settle(300)
        // leaves time for any dialog to appear before asserting there is none.
        wifi("192.0.2.23");
        MainLooper.settle(300);
        assertNull(goProDialog(activity));

        // With the camera not answering, detection must neither show the dialog nor record a found
        // GoPro in AppPreferences.
        server.goproOn = false;
        wifi(ON_CAMERA_WIFI);
        MainLooper.settle(300);
        assertNull(goProDialog(activity));
        assertFalse(AppPreferences.isGoProFound());

        // Rejoining once the camera answers again shows that a failed attempt does not block later
        // detection.
        server.goproOn = true;
        wifi(ON_CAMERA_WIFI);
        MainLooper.waitUntil("the GoPro dialog once the camera answers", () -> goProDialog(activity) != null);
    }

    @Test
    public void drawerShowsTheGoProInstructions() {
        MainActivity activity = signedInMain("gopro_reader");
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);

        // Runs the drawer item and then the pending fragment transactions synchronously, so the
        // GoPro screen is in R.id.container and the title is set before the assertions.
        nav.getMenu().performIdentifierAction(R.id.nav_gopro, 0);
        activity.getSupportFragmentManager().executePendingTransactions();

        View screen = activity.findViewById(R.id.container);
        assertNotNull(shownText(screen, activity.getString(R.string.gopro_instructions)));
        assertEquals("GoPro", activity.getSupportActionBar().getTitle().toString());
    }
}
