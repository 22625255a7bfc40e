/*
 * showFrame runs on the caller's thread. It locks the surface's canvas, paints it black, draws the
 * bitmap centred at the largest scale that fits, and posts the canvas in a finally so the surface
 * is released even if drawing throws. target is reused for every frame, so frames are expected
 * from one thread at a time.
 */
package com.talrilin.stream.videoSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the GoPro's live preview. GoProWrapper hands it each decoded frame, which is drawn
 * letterboxed to keep the camera's aspect ratio. Frames that arrive before the surface exists are
 * skipped.
 */
public class PreviewSurface extends SurfaceView {

    private final Rect target = new Rect();

    public PreviewSurface(Context context) {
        super(context);
    }

    public PreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showFrame(Bitmap frame) {
        SurfaceHolder holder = getHolder();
        if (frame == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        // lockCanvas can return null when the surface cannot be drawn on yet.
        if (canvas == null) {
            return;
        }
        try {
            // Takes the smaller of the two ratios so the whole frame fits. A 1080x1920 canvas and
            // a 432x240 frame give min(2.5, 8) = 2.5, so the frame is drawn at 1080x600 with top =
            // (1920 - 600) / 2 = 660.
            float scale = Math.min(canvas.getWidth() / (float) frame.getWidth(), canvas.getHeight() / (float) frame.getHeight());
            int width = Math.round(frame.getWidth() * scale);
            int height = Math.round(frame.getHeight() * scale);
            int left = (canvas.getWidth() - width) / 2;
            int top = (canvas.getHeight() - height) / 2;
            target.set(left, top, left + width, top + height);
            // Black fills the bars outside target and covers what the previous frame left there.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, null, target, null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
