package com.melrator.stream.Camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.MenuItem;

import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.LocationUtils;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in: the phone the capture tests and the start run on, standing in for its devices: an ARM CPU,
 * external storage, a back camera with a torch and a front one without (both zoom), whose preview
 * frames a feeder thread hands to the preview callback as the camera's own thread would (a bar
 * moving across the picture), a microphone that gives a tone at the pace of real time, an AAC
 * encoder with a device's buffer size (Robolectric's codec passes the samples through;
 * {@link DeviceMediaMuxer} encodes them), an accelerometer for the angle, and location on. The
 * window system's part, making the preview surface, is {@link #surfaceReady}. Each test starts
 * with a fresh process's statics: the capture screen's are cleared.
 */
public final class CaptureRig {

    private final CaptureActivity activity;
    private final ActivityController<CaptureActivity> controller;
    private final Thread feeder;
    private volatile boolean feeding = true;
    private int frameIndex;

    private CaptureRig(ActivityController<CaptureActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        feeder = new Thread(this::feed, "camera-frames");
    }

    /** Sets the phone up; call before the capture screen starts. */
    public static void install() throws Exception {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        for (int id = 0; id < 2; id++) {
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            ShadowCamera.ShadowParameters lens = Shadow.extract(params);
            lens.setSupportedFlashModes(id == 0 ? new String[]{"off", "torch"} : new String[]{"off"});
            params.setFlashMode("off");
            params.set("zoom-supported", "true");
            params.set("max-zoom", "30");
            params.setZoom(0);
            camera.setParameters(params);
            camera.release();
        }
        ShadowAudioRecord.setSourceProvider(record -> new Microphone());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        if (shadowSensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
            shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        CaptureBackend.streamRecorder = null;
        CaptureBackend.frameBuffers = null;
        CaptureBackend.outputFiles = null;
        CaptureBackend.saveToDevice = false;
        CaptureBackend.streaming = false;
        CaptureBackend.recording = false;
        CaptureBackend.switchingCamera = false;
        CaptureBackend.timeLimitReached = false;
        AudioRecorderSingleton.initialized = false;
        AudioEncodeStreamer.running = false;
        Field tracker = LocationUtils.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
    }

    /** Picks the drawer item on the main screen and starts the capture screen it asks for. */
    public static CaptureRig open(MainActivity main, int navItem) {
        MenuItem item = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(navItem);
        main.onNavigationItemSelected(item);
        return start(shadowOf(main).getNextStartedActivity());
    }

    /** Starts the capture screen from the intent the app sent, its surface made and its camera running. */
    public static CaptureRig start(Intent intent) {
        CaptureRig rig = new CaptureRig(Robolectric.buildActivity(CaptureActivity.class, intent).setup());
        rig.surfaceReady();
        rig.tilt(270);
        rig.feeder.start();
        return rig;
    }

    public CaptureActivity activity() {
        return activity;
    }

    /** The preview surface is created and laid out, as the window system does after the first layout. */
    public void surfaceReady() {
        ShadowSurfaceView surface = Shadow.extract(activity.previewView);
        surface.getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
    }

    /**
     * The device is held at the given angle (OrientationEventListener's degrees: 0 upright
     * portrait, 270 landscape with the top to the left): one accelerometer reading.
     */
    public void tilt(int degrees) {
        double angle = Math.toRadians(90 - degrees);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{(float) (-Math.cos(angle) * SensorManager.GRAVITY_EARTH),
                        (float) (Math.sin(angle) * SensorManager.GRAVITY_EARTH), 0f})
                .build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /** The camera open now, or null. */
    public Camera camera() {
        return activity.camera;
    }

    /** Stops the camera feed and takes the screen through pause, stop and destroy. */
    public void close() throws InterruptedException {
        feeding = false;
        feeder.join();
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void feed() {
        while (feeding) {
            Camera camera = activity.camera;
            try {
                if (camera != null && !shadowOf(camera).isReleased()) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    shadowOf(camera).invokePreviewCallback(picture(size.width, size.height, frameIndex++));
                }
            } catch (RuntimeException e) {
                // the camera was switched or released under the feed: the next frame goes to the new one
            }
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A microphone that hears a 440 Hz tone and gives its samples at the pace of real time. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long startedAt = -1;
        private long delivered;

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            if (startedAt < 0) {
                startedAt = System.nanoTime();
            }
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (delivered + i) / 44100));
            }
            delivered += sizeInShorts;
            long wait = startedAt + delivered * 1_000_000_000L / 44100 - System.nanoTime();
            try {
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return sizeInShorts;
        }
    }

    /** An NV21 picture: a bright bar that moves across a grey ramp, neutral colour. */
    private static byte[] picture(int width, int height, int index) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        int bar = (index * 8) % width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) (Math.abs(x - bar) < 16 ? 235 : 16 + (x * 134 / width));
            }
        }
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
