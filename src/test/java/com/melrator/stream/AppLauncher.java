package com.melrator.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.gson.Gson;

import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Camera.CaptureRig;
import com.melrator.stream.Camera.DeviceMediaMuxer;
import com.melrator.stream.Camera.DeviceMediaRecorder;
import com.melrator.stream.Camera.DeviceYuvImage;
import com.melrator.stream.Model.GetStreamResponse;
import com.melrator.stream.Playback.ShadowDisplayedTextureView;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;
import com.melrator.stream.testing.PlayServicesDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The start command, not a test (it asserts nothing; its name keeps the plain test run from
 * picking it up):
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the backend stand-in with a streamer, a live stream and a like, then the app as Android
 * does: StreamApplication from the manifest and the launcher activity, on the phone of the device
 * stand-ins (stubs/device: ARM, cameras, Google Play services), turned as the activity's manifest
 * entry declares. Lets it load and saves what the screen shows as target/screens/&lt;Activity&gt;.png.
 * The live stream is the "stream" extra that the player needs (-Dstart.activity=.Playback.PlaybackActivity).
 *   -Dstart.activity=.Login.Activity.AuthenticateDelegateActivity   any declared activity instead
 *   -Dstart.extras=SCREEN=1,EXIT=false   its extras (true/false as boolean, digits as int, else text)
 *   -Dstart.login=true                   signed in (as "you", password "secret")
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {DeviceMediaRecorder.class, DeviceMediaMuxer.class, DeviceYuvImage.class, ShadowDisplayedTextureView.class})
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        CaptureRig.install();
        PlayServicesDevice.install();
        BackendServer.User streamer = server.addUser("maya", "secret", 0);
        BackendServer.Stream stream = server.createLiveStream(streamer.id, "Sunset over the harbour");
        stream.likers.add(server.addUser("sam", "secret", 0).id);
        if (Boolean.getBoolean("start.login")) {
            server.addUser("you", "secret", 0);
            signIn("you", "secret");
        }

        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName)
                : new Intent().setClassName(packageName, name.startsWith(".") ? packageName + name : name);
        try (InputStream in = new URL(server.baseUrl() + "/v1/stream?id=" + stream.id).openStream()) {
            intent.putExtra("stream", new Gson().fromJson(new InputStreamReader(in), GetStreamResponse.class).getStream()[0]);
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            if (kv[1].equals("true") || kv[1].equals("false")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else if (kv[1].matches("-?\\d{1,9}")) {
                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0)
                .screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = activityClass == CaptureActivity.class ? CaptureRig.start(intent).activity()
                : Robolectric.buildActivity(activityClass, intent).setup().get();
        MainLooper.settle(3000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("build.dir", "target"), "screens/" + activityClass.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog shown: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : dialog));
        }
        System.out.println("Screen of " + activityClass.getName() + " saved to " + file.getAbsolutePath());
    }
}
