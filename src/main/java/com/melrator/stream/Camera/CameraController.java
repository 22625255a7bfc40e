/*
 * Gives callers a blocking front end to one CameraThread, which does the camera and recorder work
 * on its own looper thread. Each camera and stream-recorder call locks the CameraThread object and
 * waits inside it until the posted work has run, then returns what that work left behind: the
 * Camera, the FFmpeg recorder or the start flag. startCamera has to run before the toggle and
 * restart calls, as those release the camera already held. The local MediaRecorder calls and the
 * getters go straight to the thread object without taking its lock.
 */
package com.melrator.stream.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.melrator.stream.Common.LogLevel;

import java.io.File;

public class CameraController {

    private CameraThread cameraThread = new CameraThread();

    public Camera startCamera(Context context) {
        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }
        // The lock is required: CameraThread.startCamera calls wait() on itself, which needs this
        // monitor, and holding it from before the post keeps the handler from notifying before the
        // wait begins.
        synchronized(cameraThread) {
            cameraThread.startCamera(context);
            return cameraThread.getCamera();
        }
    }

    /**
     * Switches facing through toggleCamera: front to back when the device has both cameras, back
     * to front otherwise; on a front-only device the same Camera comes back unchanged.
     */
    public Camera openFrontCamera(Context context) {
        if (cameraThread == null) {
            Log.e(LogLevel.ERROR.toString(), "CameraThread: Attempted to toggle with null thread.");
            throw new IllegalStateException("CameraThread: Attempted to toggle with null thread.");
        }
        synchronized (cameraThread) {
            cameraThread.toggleCamera(context);
            return cameraThread.getCamera();
        }
    }

    /**
     * Maps to restartCamera, which reopens the current facing. The camera switch is openFrontCamera.
     */
    public Camera openBackCamera(Context context) {
        if (cameraThread == null) {
            Log.e(LogLevel.ERROR.toString(), "CameraThread: Attempted to toggle with null thread.");
            throw new IllegalStateException("CameraThread: Attempted to toggle with null thread.");
        }
        synchronized(cameraThread) {
            cameraThread.restartCamera(context);
            return cameraThread.getCamera();
        }
    }

    public org.bytedeco.javacv.FFmpegFrameRecorder createRecorder(String outputBroadcastUrl,
                                                          int width,
                                                          int height) {
        if(cameraThread == null) {
            Log.e(LogLevel.ERROR.toString(), "CameraThread: Attempted to open recorder with null thread.");
            throw new IllegalStateException("CameraThread: Attempted to toggle with null thread.");
        }
        synchronized(cameraThread) {
            // Builds a new FFmpegFrameRecorder on the handler thread and returns it configured but
            // not yet started.
            cameraThread.openRecorder(outputBroadcastUrl, width, height);
            return cameraThread.getStreamRecorder();
        }
    }

    public void stopRecorder() {
        if(cameraThread == null) {
            Log.e(LogLevel.ERROR.toString(), "CameraThread: Attempted to stop recorder with null thread.");
            throw new IllegalStateException("CameraThread: Attempted to toggle with null thread.");
        }
        synchronized(cameraThread) {
            cameraThread.destroyRecorder();

        }
    }

    public Boolean startRecorder(Context context) {
        if(cameraThread == null) {
            Log.e(LogLevel.ERROR.toString(), "CameraThread: Attempted to start recorder with null thread.");
            throw new IllegalStateException("CameraThread: Attempted to toggle with null thread.");
        }
        synchronized(cameraThread) {
            cameraThread.startRecorder(context);

            // The flag holds whether the recorder in CaptureActivity.streamRecorder started, as
            // set by the posted startRecording.
            return cameraThread.getRecorderStarted();
        }
    }

    public void setStreaming(boolean state){
        if(cameraThread != null) {
            // Writes the started flag directly, without posting to the handler or taking the lock.
            cameraThread.setStarted(state);
        }
    }

    public boolean startLocalRecording(int width, int height, int bitrate, Camera camera, SurfaceHolder surfaceHolder, File currentDeviceVideo) {
        return cameraThread.startLocalRecording(width, height, bitrate, camera, surfaceHolder, currentDeviceVideo);
    }

    public void releaseMediaRecorder() {
        cameraThread.releaseMediaRecorder();
    }

    public void quitThread() {
        synchronized(cameraThread) {
            cameraThread.quit();
        }
    }

    public Boolean getFrontCamera() {
        return cameraThread.getFrontCamera();
    }

    public Boolean hasBackCamera() {
        return cameraThread.getBackCamera();
    }
}
