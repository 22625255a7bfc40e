package com.melrator.stream.Utils;

import android.graphics.Matrix;
import android.util.Log;
import android.view.TextureView;

/**
 * Letterboxes a video inside its TextureView by scaling and centering it, keeping the video's
 * aspect ratio.
 */
public class VideoScaler {

    public static void adjustAspectRatio(TextureView textureView, int mvWidth, int mvHeight) {
        // Center video in textureView
        int tvWidth = textureView.getWidth();
        int tvHeight = textureView.getHeight();
        int newWidth, newHeight;
        Log.v("TV", mvWidth + ", " + tvHeight);
        double mp_aspect = mvHeight / ((double) mvWidth);

        if (tvHeight > (int) (tvWidth * mp_aspect)) { // limited by narrow width; restrict height
            newWidth = tvWidth;
            newHeight = (int) (tvWidth * mp_aspect);
        } else { // limited by short height; restrict width
            newWidth = (int) (tvHeight / mp_aspect);
            newHeight = tvHeight;
        }
        int xoff = (tvWidth - newWidth) / 2;
        int yoff = (tvHeight - newHeight) / 2;

        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        txform.setScale(newWidth / (float) tvWidth, newHeight / (float) tvHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }
}
