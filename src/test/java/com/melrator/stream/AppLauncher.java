package com.melrator.stream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start command, not a test (it asserts nothing; its name keeps the plain test run from
 * picking it up):
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the backend stand-in with a streamer, a live stream and a like, then the app as Android
 * does: StreamApplication from the manifest and the launcher activity. Lets it load and saves
 * what the screen shows as target/screens/&lt;Activity&gt;.png.
 *   -Dstart.activity=.Login.Activity.AuthenticateDelegateActivity   any declared activity instead
 *   -Dstart.extras=SCREEN=1,EXIT=false   its extras (true/false as boolean, digits as int, else text)
 *   -Dstart.login=true                   signed in (as "you", password "secret")
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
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
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        MainLooper.settle(3000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("build.dir", "target"), "screens/" + activityClass.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activityClass.getName() + " saved to " + file.getAbsolutePath());
    }
}
