/*
 * Owns the camera and the streaming recorder and runs their setup on a dedicated HandlerThread.
 * The post-and-wait methods hand a Runnable to the thread's looper and then block the caller in
 * wait() until that Runnable calls notifyWaiter, so each caller must already hold this object's
 * monitor, as CameraController does. frontCamera and backCamera start at back-camera defaults,
 * which configureCamera changes only on a front-only device; the toggle and restart paths read
 * them to choose the next camera. restartCamera and the local MediaRecorder path run directly on
 * the caller's thread.
 */
package com.melrator.stream.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;

import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.Model.StreamingSize;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

public class CameraThread extends HandlerThread {
    private Camera camera;
    private org.bytedeco.javacv.FFmpegFrameRecorder streamRecorder;
    public MediaRecorder mediaRecorder;
    private Handler handler = null;
    /**
     * True while the open camera is the front one.
     */
    private Boolean frontCamera = false;
     private Boolean previewing = true;
     /**
      * Cleared only when Camera.open finds no back-facing camera; while it is false, the toggle
      * and restart paths keep the front camera.
      */
     private Boolean backCamera = true;

    CameraThread() {
        super("CameraHandlerThread");
        start();
        // Created after start(), because getLooper blocks until the started thread has prepared
        // its looper; the handler then runs every posted Runnable on CameraHandlerThread.
        handler = new Handler(getLooper());
    }

    // Wakes the caller blocked in wait() once the posted work is done
    synchronized void notifyWaiter(){
        // Synchronized because notify needs this monitor, which the handler can only get once the
        // caller's wait() has released it, so the notification cannot arrive before the wait.
        this.notify();
    }

    public void startCamera(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(LogLevel.DEBUG.toString(), "camera opened in handler");
                configureCamera(context);
                notifyWaiter();
                Log.v(LogLevel.VERBOSE.toString(), "CameraHandlerThread Thread ID: " + Process.myTid());
                Log.v(LogLevel.VERBOSE.toString(), "CameraHandlerThread Thread Priority: " + Process.getThreadPriority(Process.myTid()));
            }
        });
        try {
            // Posting first and waiting second works only because the caller holds the monitor
            // throughout; without it, wait() throws IllegalMonitorStateException.
            wait();
        }
        catch(InterruptedException e) {
            Log.w(LogLevel.DEBUG.toString(), "wait was interrupted");
        }
    }

    public void toggleCamera(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(LogLevel.VERBOSE.toString(), "camera toggled in handler");
                reconfigureCamera(context);
                notifyWaiter();
            }
        });
        try {
            wait();
        }
        catch(InterruptedException e) {
            Log.w(LogLevel.DEBUG.toString(), "wait was interrupted");
        }
    }

    private void configureCamera(Context context) {
        // Camera.open() with no index opens the first back-facing camera and returns null when
        // there is none, which is the only case that switches to the front camera and marks the
        // device as front-only.
        camera = Camera.open();
        if (camera == null) {
            camera = openFrontCamera();
            backCamera = false;
            frontCamera = true;
        }

        Camera.Parameters params = camera.getParameters();
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        // Set the default settings for auto-focus and flash
        if(supportedFocusModes != null &&
                supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO.toString())) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        if(supportedFlashModes != null &&
                supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF.toString())) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        // Set the target frame rate
        int[] closestRange = CameraUtils.getFpsRange(params);
        // A null range leaves the camera's default fps; otherwise element 0 is passed as the
        // minimum and element 1 as the maximum.
        if (closestRange != null) {
            params.setPreviewFpsRange(
                    closestRange[0],
                    closestRange[1]);
        }

        // The size is chosen from the screen's pixel width and height; the preview always takes
        // it, while the picture size is set only if the camera lists it.
        StreamingSize startingSize = CameraUtils.getOptimalPreviewSize(
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels, camera);
        int startingWidth = startingSize.getWidth();
        int startingHeight = startingSize.getHeight();
        if(CameraUtils.supportsPictureSize(params, startingWidth, startingHeight)) {
            params.setPictureSize(startingWidth, startingHeight);
        }
        params.setPreviewSize(startingWidth, startingHeight);
        Log.v("setPreviewSize", startingWidth + "w, " + startingHeight + "h");

        // The recording hint is set before the single setParameters call, which applies every
        // change above at once.
        params.setRecordingHint(true);
        camera.setParameters(params);
    }

    /**
     * Scans camera indexes in order and returns the first front-facing one that opens; an index
     * whose open throws RuntimeException is skipped after its trace is printed, and if none opens
     * it throws NoSuchElementException.
     */
    private Camera openFrontCamera() throws NoSuchElementException {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();

        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                try {
                    Log.v("camera orientation", ""+cameraInfo.orientation);
                    return Camera.open( camIdx );
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        String err = "Can't find front camera.";
        throw new NoSuchElementException(err);
    }

    /**
     * Toggles facing. Example on a device with both cameras: with the front open it releases it,
     * opens the back and sets frontCamera false; with the back open it falls to the else branch
     * and opens the front. On a front-only device it returns early, leaving camera and parameters
     * untouched. Each branch releases the old camera before opening, since an open camera must be
     * freed before it can be opened again.
     */
    public void reconfigureCamera( Context context) {
        if(frontCamera && backCamera) {
            camera.release();
            camera = openCamera();
            frontCamera = false;
            if (camera == null) {
                // The back camera could not be opened, so the front camera is kept.
                camera = openFrontCamera();
                frontCamera = true;
            }
        }
        else {
            if(frontCamera && !backCamera) return;
            camera.release();
            camera = openFrontCamera();
            frontCamera = true;
        }

        // Any RuntimeException from reading, sizing or applying the parameters drops to the
        // fallback, which keeps only a 640x480 preview and the recording hint.
        try {
            Camera.Parameters params = camera.getParameters();

            // Set the target frame rate
            int[] closestRange = CameraUtils.getFpsRange(params);
            if (closestRange != null) {
                params.setPreviewFpsRange(
                        closestRange[0],
                        closestRange[1]);
            }
            StreamingSize supportedSize = CameraUtils.getOptimalPreviewSize(
                    context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels, camera);
            if(CameraUtils.supportsPictureSize(params, supportedSize.getWidth(), supportedSize.getHeight())) {
                params.setPictureSize(supportedSize.getWidth(), supportedSize.getHeight());
            }
            params.setPreviewSize(supportedSize.getWidth(), supportedSize.getHeight());
            params.setRecordingHint(true);
            camera.setParameters(params);

        } catch (RuntimeException e1) {
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(640, 480);
            params.setRecordingHint(true);
            camera.setParameters(params);
        }
    }

    /**
     * Reopens the camera with the same facing it already had: front stays front, back stays back.
     * Unlike the toggle, it does not switch, unless the back camera can't be opened.
     */
    public void restartCamera(Context context) {
        // Runs on the caller's thread rather than the handler, so the reopened camera delivers its
        // callbacks to the caller's looper; the release comes first so that the same facing can be
        // opened again.
        if(frontCamera && backCamera) {
            camera.release();
            camera = openFrontCamera();
            frontCamera = true;
        }
        else {
            if(frontCamera && !backCamera) return;
            camera.release();
            camera = openCamera();
            frontCamera = false;
            if (camera == null) {
                // The back camera could not be opened, so the front camera is used instead.
                camera = openFrontCamera();
                frontCamera = true;
            }
        }
        Camera.Parameters params = camera.getParameters();
        // Set the target frame rate
        int[] closestRange = CameraUtils.getFpsRange(params);
        if (closestRange != null) {
            params.setPreviewFpsRange(
                    closestRange[0],
                    closestRange[1]);
        }
        StreamingSize supportedSize = CameraUtils.getOptimalPreviewSize(
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels, camera);
        params.setPreviewSize(supportedSize.getWidth(), supportedSize.getHeight());
        if(CameraUtils.supportsPictureSize(params, supportedSize.getWidth(), supportedSize.getHeight())) {
            params.setPictureSize(supportedSize.getWidth(), supportedSize.getHeight());
        }
        params.setRecordingHint(true);
        try {
            // Here only the apply step is guarded, unlike the toggle, where reading and sizing the
            // parameters are inside the try as well.
            camera.setParameters(params);
        } catch (RuntimeException e1) {
            Camera.Parameters params1 = camera.getParameters();
            params1.setPreviewSize(640, 480);
            params1.setRecordingHint(true);
            camera.setParameters(params1);
        }
    }

    /**
     * Written by the posted startRecording result and by setStarted, cleared by
     * stopStreamRecorder, and read by callers after their wait returns.
     */
    boolean recorderStarted = false;

    public void setStarted(boolean started){
        recorderStarted = started;
    }

    void startRecorder(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A value of -1 raises the handler thread one step above the default priority 0,
                // and the change stays on that thread for every later Runnable.
                Process.setThreadPriority(-1);
                Log.v(LogLevel.DEBUG.toString(), "recorder started in handler");
                recorderStarted = startRecording(context);
                notifyWaiter();
            }
        });
        try {
            wait();
        } catch (InterruptedException e) {
            Log.w(LogLevel.DEBUG.toString(), "wait was interrupted");
        }
    }

    /**
     * Reports true only when CaptureActivity.streamRecorder exists and starts. The caught exception
     * is only printed.
     */
    public Boolean startRecording(Context context) {
        Boolean successfullyStarted = false;

        // Reads the static recorder on CaptureActivity, not this object's streamRecorder field, so
        // it starts whatever that static field holds.
        if (CaptureActivity.streamRecorder != null) {
            try {
                CaptureActivity.streamRecorder.start();
                Log.v("StreamRecorder", "started");
                successfullyStarted = true;
            } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }
        return successfullyStarted;
    }

    private void initStreamRecorder(String outputBroadcastUrl, int width, int height) {
        Log.d(LogLevel.DEBUG.toString(), "init streamRecorder");
        Log.v("init_wh", width + "w, " + height + "h");
        // The fourth argument is the audio channel count, here mono; the codecs, format and
        // bitrates below take effect only once the recorder is started.
        streamRecorder = new org.bytedeco.javacv.FFmpegFrameRecorder(outputBroadcastUrl, width, height, 1);
        streamRecorder.setAudioCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC);
        streamRecorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_FLV1);

        streamRecorder.setVideoOption("preset", "fast");

        streamRecorder.setPixelFormat(org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P);
        streamRecorder.setSampleRate(44100);
        // Video runs at 400 kbps and audio at 64 kbps with 44.1 kHz sampling, whatever width and
        // height are passed in.
        streamRecorder.setVideoBitrate(400000);
        streamRecorder.setAudioBitrate(64000);

        streamRecorder.setFormat("flv");
        Log.d(LogLevel.DEBUG.toString(), "streamRecorder initialize success");
    }

    /**
     * Hands the given camera to a new MediaRecorder and starts an MPEG-4 H.264 recording at 30 fps
     * into the given file, returning true once started. The camera parameter shadows the field,
     * and the work runs on the caller's thread.
     */
    public boolean startLocalRecording(int width, int height, int bitrate, Camera camera, SurfaceHolder surfaceHolder, File currentDeviceVideo) {
        // initialize video camera
        mediaRecorder = new MediaRecorder();
        // Step 1: Unlock and set camera to MediaRecorder
        camera.stopPreview();
        // The preview must stop and the camera be unlocked before MediaRecorder can take it; the
        // failure path below locks it again and restarts the preview.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        // Step 2: Set sources
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // MediaRecorder needs the source set before the output format, and the format before size,
        // rate and encoder; other orders throw IllegalStateException.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoEncodingBitRate(bitrate);

        mediaRecorder.setOutputFile(currentDeviceVideo.getAbsolutePath());

        // Step 5: Set the preview output
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        // Step 6: Prepare configured MediaRecorder
        try {
            // Only the IOException from prepare leads to the cleanup path; a RuntimeException from
            // start passes on to the caller.
            mediaRecorder.prepare();
            Log.v("RECORDER", "STARTING");
            mediaRecorder.start();
        } catch (IOException e) {
            Log.e(LogLevel.ERROR.toString(), "Unable to start local recording: " + e.getMessage());
            releaseMediaRecorder();
            camera.lock();
            camera.startPreview();
            return false;
        }
        return true;
    }

    /**
     * Stops, resets and releases in that order, each step in its own try, so a stop that fails on
     * a recorder that never started still lets reset and release run; the camera is left unlocked
     * for the caller to lock again.
     */
    public void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // clear recorder configuration
            synchronized (mediaRecorder) {
                try { mediaRecorder.stop(); } catch (RuntimeException e) { /*ignore cleanup errors*/ }
                try { mediaRecorder.reset(); } catch (RuntimeException e) { /*ignore cleanup errors*/ }
                try { mediaRecorder.release(); } catch (RuntimeException e) { /*ignore cleanup errors*/ }
            }
        }
        // Cleared in every case, so a second call finds null and does nothing.
        mediaRecorder = null;
    }

    public void openRecorder(final String streamUrl, final int width, final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(-1);
                Log.v(LogLevel.DEBUG.toString(), "recorder opened in handler");
                initStreamRecorder(streamUrl, width, height);
                notifyWaiter();
            }
        });
        try {
            wait();
        } catch (InterruptedException e) {
            Log.w(LogLevel.DEBUG.toString(), "wait was interrupted");
        }
    }

    /**
     * Runs stopStreamRecorder on the handler thread and blocks until it finishes, under the same
     * monitor rule as the other posted calls.
     */
    public void destroyRecorder() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(-1);
                Log.v(LogLevel.DEBUG.toString(), "recorder destroyed in handler");
                stopStreamRecorder();
                notifyWaiter();
            }
        });
        try {
            wait();
        } catch (InterruptedException e) {
            Log.w(LogLevel.DEBUG.toString(), "wait was interrupted");
        }
    }

    public void stopStreamRecorder() {
        if (streamRecorder != null) {
            Log.v(LogLevel.VERBOSE.toString(), "Finishing recording, calling stop and release on streamRecorder");
            try {
                synchronized (streamRecorder) {
                    streamRecorder.stop();
                    Log.v(LogLevel.VERBOSE.toString(), "Stream recorder stopped");
                    streamRecorder.release();
                    Log.v(LogLevel.VERBOSE.toString(), "Stream recorder released");
                }
            } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
            }
            // The field and flag are cleared after the try, so they reset even when stop or
            // release throws.
            streamRecorder = null;
            recorderStarted = false;
        }
    }

    /**
     * Returns null instead of throwing when the default camera can't be opened, which lets callers
     * fall back to the front camera.
     */
    private static Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e) {
            Log.e(LogLevel.ERROR.toString(), "Unable to get camera instance.");
        }
        return c;
    }

    public Boolean getRecorderStarted() {
        return recorderStarted;
    }

    public Boolean getFrontCamera(){
        return frontCamera;
    }

    public Boolean getBackCamera(){
        return backCamera;
    }

    public Camera getCamera() {
        return camera;
    }

    public org.bytedeco.javacv.FFmpegFrameRecorder getStreamRecorder() { return streamRecorder; }
}
