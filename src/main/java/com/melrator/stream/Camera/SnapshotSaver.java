package com.melrator.stream.Camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves one preview frame as a JPEG in DCIM/Camera and plays the shutter click. The frame is
 * copied at once, so the camera may reuse its buffer, and written on a thread of its own.
 */
public class SnapshotSaver {

    private final Context context;
    private final byte[] frame;
    private final int format;
    private final int width;
    private final int height;
    private final int orientation;
    private final SoundPool soundPool;

    public SnapshotSaver(Context context, Camera camera, byte[] data, int orientation, SoundPool soundPool) {
        this.context = context;
        Camera.Parameters params = camera.getParameters();
        format = params.getPreviewFormat();
        width = params.getPreviewSize().width;
        height = params.getPreviewSize().height;
        frame = data.clone();
        this.orientation = orientation;
        this.soundPool = soundPool;
    }

    /**
     * The orientation, in degrees, goes into the file's EXIF tag, and a non-empty description
     * into its image description. The pool holds the one click sound, loaded first, so its id is
     * 1.
     */
    public void save(final String description) {
        if (soundPool != null) {
            soundPool.play(1, 1.0F, 1.0F, 0, 0, 1.0F);
        }
        final File file = CameraUtils.createImageFile(context);
        if (file == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        new YuvImage(frame, format, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, out);
                    } finally {
                        out.close();
                    }
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation(orientation)));
                    if (description.length() > 0) {
                        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description);
                    }
                    exif.saveAttributes();
                    CameraUtils.scanFile(file, context);
                } catch (IOException | RuntimeException e) {
                    Log.e("SnapshotSaver", "Unable to save snapshot " + file, e);
                }
            }
        }).start();
    }

    private static int exifOrientation(int degrees) {
        switch ((degrees + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
