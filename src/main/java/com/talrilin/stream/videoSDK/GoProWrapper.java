/*
 * Runs one camera session across the UI thread and several worker threads. connect's thread probes
 * the camera over HTTP and starts the preview thread. The preview thread grabs frames, draws them
 * and hands each one to send. beginStreaming's thread opens a recorder and installs it under
 * recorderLock. The threads share the previewing and streaming flags, the current recorder, and
 * the audio settings the grabber reports. A stream begun before the preview has opened is made
 * with no audio, because audioChannels is still 0.
 */
package com.talrilin.stream.videoSDK;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.melrator.stream.Common.ApiConfig;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to a GoPro over the camera's HTTP API, shows its live preview (432x240) on a
 * PreviewSurface and, while streaming, sends the same frames to an RTMP address as FLV. The
 * camera's address is the setting ApiConfig.GOPRO_URL. Every callback arrives on the activity's UI
 * thread.
 */
public class GoProWrapper {

    /**
     * Shared instances handed to onError as values, not thrown.
     */
    public static final Error LOST_CONNECTION_GOPRO = new Error("Lost connection to the GoPro");
    public static final Error STREAM_FAILED = new Error("Sending the GoPro stream failed");

    static final String INFO_PATH = "/gp/gpControl/info";
    static final String START_PREVIEW_PATH = "/gp/gpControl/execute?p1=gpStream&c1=restart";
    static final String PREVIEW_PATH = "/live/amba.ts";

    private final Activity activity;
    private final PreviewSurface previewSurface;
    private final Callbacks callbacks;
    private volatile boolean previewing = false;
    private volatile FFmpegFrameRecorder recorder;
    private final Object recorderLock = new Object();
    /**
     * Guarded by recorderLock. Every beginStreaming and stopStreaming increments it, so a recorder
     * that finishes opening after a later call sees a different number and is closed instead of
     * installed.
     */
    private int streamGeneration = 0;
    private volatile boolean streaming = false;
    /**
     * Stays 0 until the preview's grabber opens. sampleRate keeps 44100 if the grabber reports no
     * rate.
     */
    private int audioChannels = 0;
    private int sampleRate = 44100;
    private Thread previewThread;

    public GoProWrapper(Activity activity, PreviewSurface previewSurface, Callbacks callbacks) {
        this.activity = activity;
        this.previewSurface = previewSurface;
        this.callbacks = callbacks;
    }

    /**
     * Checks that the camera answers, reports it with the Wi-Fi network's name, then asks it for
     * its preview and starts showing it. A camera that does not answer is reported as lost.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(INFO_PATH);
                    // Read on this worker thread and captured as final for the UI runnable.
                    final String ssid = currentSsid();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onFoundGoPro(ssid);
                        }
                    });
                    // The preview starts only if the restart request also gets HTTP 200. A failure
                    // here is reported as a lost camera even though onFoundGoPro has already
                    // fired.
                    request(START_PREVIEW_PATH);
                    startPreview();
                } catch (IOException e) {
                    Log.e("GoProWrapper", "GoPro not reachable at " + ApiConfig.GOPRO_URL, e);
                    reportError(LOST_CONNECTION_GOPRO);
                }
            }
        }).start();
    }

    /**
     * The phone talks to the GoPro over the camera's Wi-Fi, which has no internet, so the stream
     * needs the mobile network. A connected one is reported at once; otherwise one is requested
     * and reported when it comes up, or as unavailable.
     */
    public void switchToLTE() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivity.getAllNetworks()) {
            NetworkInfo info = connectivity.getNetworkInfo(network);
            // An already connected mobile network is reported without making a request.
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
                reportLte(true);
                return;
            }
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // With the 3000 ms timeout, onUnavailable fires if no cellular network with internet comes
        // up within 3 seconds.
        connectivity.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                reportLte(true);
            }

            @Override
            public void onUnavailable() {
                reportLte(false);
            }
        }, 3000);
    }

    /**
     * Opens the RTMP connection off the UI thread; frames are sent from then on. A failure to
     * connect is reported as STREAM_FAILED.
     */
    public void beginStreaming(final String rtmpUrl) {
        final int generation;
        // streaming turns true at once, but recorder stays null until the worker installs one, so
        // send drops frames while the connection opens.
        synchronized (recorderLock) {
            generation = ++streamGeneration;
            streaming = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 432x240 matches the preview's size. audioChannels is read when this worker runs.
                FFmpegFrameRecorder newRecorder = new FFmpegFrameRecorder(rtmpUrl, 432, 240, audioChannels);
                newRecorder.setFormat("flv");
                newRecorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_FLV1);
                newRecorder.setVideoBitrate(400000);
                if (audioChannels > 0) {
                    newRecorder.setAudioCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC);
                    newRecorder.setSampleRate(sampleRate);
                    newRecorder.setAudioBitrate(64000);
                }
                try {
                    newRecorder.start();
                    FFmpegFrameRecorder unusedRecorder;
                    synchronized (recorderLock) {
                        // Example: begin takes generation 1 and stop raises it to 2 before start
                        // returns. 1 no longer matches 2, so the new recorder is closed and
                        // recorder stays null. Of two overlapping begins, only the later one's
                        // recorder is installed. An installed recorder replaces the previous one,
                        // which is then closed.
                        if (generation == streamGeneration) {
                            unusedRecorder = recorder;
                            recorder = newRecorder;
                        } else {
                            unusedRecorder = newRecorder;
                        }
                    }
                    // Closed outside recorderLock, so a slow stop does not block begin, stop or
                    // send.
                    closeRecorder(unusedRecorder);
                } catch (FrameRecorder.Exception e) {
                    Log.e("GoProWrapper", "Unable to stream to " + rtmpUrl, e);
                    reportError(STREAM_FAILED);
                }
            }
        }).start();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void stopStreaming() {
        FFmpegFrameRecorder oldRecorder;
        synchronized (recorderLock) {
            // Incrementing the generation makes a recorder that is still opening get discarded
            // when it finishes.
            streamGeneration++;
            streaming = false;
            oldRecorder = recorder;
            recorder = null;
        }
        closeRecorder(oldRecorder);
    }

    private void closeRecorder(FFmpegFrameRecorder unusedRecorder) {
        if (unusedRecorder == null) {
            return;
        }
        // Locking on the recorder waits for any record call in send to finish before stop and
        // release run.
        synchronized (unusedRecorder) {
            try {
                unusedRecorder.stop();
                unusedRecorder.release();
            } catch (FrameRecorder.Exception e) {
                Log.e("GoProWrapper", "Stream did not close cleanly", e);
            }
        }
    }

    /**
     * Ends the preview and any stream. No callback follows.
     */
    public void stopPreview() {
        // previewing is cleared first so that runPreview's final check treats the end of the loop
        // as requested and reports nothing.
        previewing = false;
        stopStreaming();
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
    }

    private void startPreview() {
        previewing = true;
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runPreview();
            }
        });
        previewThread.start();
    }

    /**
     * Reads the preview until stopPreview. A preview that ends or fails while wanted means the
     * camera is gone.
     */
    private void runPreview() {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(ApiConfig.GOPRO_URL + PREVIEW_PATH);
        // FFmpeg's rw_timeout is in microseconds, so a camera silent for 5 seconds makes grabbing
        // fail instead of blocking.
        grabber.setOption("rw_timeout", "5000000");
        AndroidFrameConverter converter = new AndroidFrameConverter();
        try {
            grabber.start();
            // Learnt from the camera's stream so that a recorder opened later carries audio
            // matching it.
            audioChannels = grabber.getAudioChannels();
            if (grabber.getSampleRate() > 0) {
                sampleRate = grabber.getSampleRate();
            }
            Frame frame;
            // The loop ends when stopPreview clears previewing or grab returns null at the end of
            // the stream.
            while (previewing && (frame = grabber.grab()) != null) {
                // Audio frames carry no image, so they are only forwarded to send.
                if (frame.image != null) {
                    previewSurface.showFrame(converter.convert(frame));
                }
                send(frame);
            }
        } catch (FrameGrabber.Exception e) {
            Log.e("GoProWrapper", "GoPro preview failed", e);
        } finally {
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                Log.e("GoProWrapper", "GoPro preview did not close cleanly", e);
            }
        }
        // previewing is still true only when the loop ended on its own, through end of stream or a
        // grab error. The lost camera is reported once and the flag cleared.
        if (previewing) {
            previewing = false;
            reportError(LOST_CONNECTION_GOPRO);
        }
    }

    private void send(Frame frame) {
        // The volatile field is read once into a local, so a concurrent stopStreaming that nulls
        // it cannot cause a null between the check and record.
        FFmpegFrameRecorder current = recorder;
        if (!streaming || current == null) {
            return;
        }
        try {
            synchronized (current) {
                current.record(frame);
            }
        } catch (FrameRecorder.Exception | RuntimeException e) {
            Log.e("GoProWrapper", "Sending a frame failed", e);
            // Only the stream is torn down, and the preview keeps running. This happens outside
            // the recorder's monitor, so closeRecorder can take it.
            stopStreaming();
            reportError(STREAM_FAILED);
        }
    }

    /**
     * Each probe allows 5 seconds to connect and 5 to read, and any status other than 200 becomes
     * an IOException. The body is drained and discarded.
     */
    private static void request(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.GOPRO_URL + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("GoPro answered " + connection.getResponseCode() + " to " + path);
            }
            InputStream in = connection.getInputStream();
            while (in.read() != -1) {
                // The answers carry nothing the app uses.
            }
            in.close();
        } finally {
            connection.disconnect();
        }
    }

    private String currentSsid() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getSSID() : null;
        // Android reports the SSID wrapped in double quotes, so they are stripped. No connection
        // info gives "".
        return ssid != null ? ssid.replace("\"", "") : "";
    }

    private void reportLte(final boolean found) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbacks.onLTEAvailable(found);
            }
        });
    }

    private void reportError(final Error error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbacks.onError(error);
            }
        });
    }

    public interface Callbacks {
        void onError(Error e);

        void onFoundGoPro(String ssid);

        void onLTEAvailable(boolean foundLTE);
    }
}
