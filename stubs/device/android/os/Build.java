package android.os;

/**
 * Device stand-in (stubs/device) seen only by the JVM's own class loader, never by the app: RxJava 1.1's
 * rx.internal.util.PlatformDependent looks up android.os.Build$VERSION through
 * ClassLoader.getSystemClassLoader(), where android-all's real class fails to initialise
 * (SystemProperties.native_get is bound only inside Robolectric's sandbox), so every observeOn
 * crashed. The sandbox takes android.os.Build from the android-all jar first, so the app and the
 * shadows keep the real class. Test code that needs more of Build than SDK_INT uses ShadowBuild.
 */
public class Build {

    public static class VERSION {
        public static final int SDK_INT = 35;
    }
}
