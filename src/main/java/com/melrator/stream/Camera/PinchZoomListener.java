package com.melrator.stream.Camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.ScaleGestureDetector;

/**
 * Zooms the camera with a pinch: spreading the fingers zooms in, pinching zooms out, one zoom step
 * for every 5 % of change in the span. A camera that cannot zoom, and the front camera, stay as
 * they are. A new listener is made for each camera that is opened.
 */
public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private final Camera camera;
    private final boolean frontCamera;
    private float pendingScale = 1.0F;

    public PinchZoomListener(Camera camera, boolean frontCamera) {
        this.camera = camera;
        this.frontCamera = frontCamera;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        pendingScale *= detector.getScaleFactor();
        int steps = (int) ((pendingScale - 1.0F) / 0.05F);
        if (steps == 0 || frontCamera) {
            return true;
        }
        pendingScale = 1.0F;
        try {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                int zoom = Math.max(0, Math.min(params.getMaxZoom(), params.getZoom() + steps));
                params.setZoom(zoom);
                camera.setParameters(params);
            }
        } catch (RuntimeException e) {
            // The camera was released or rejected the value; the pinch is ignored.
            Log.v("PinchZoomListener", "Zoom not applied");
        }
        return true;
    }
}
