package com.melrator.stream.Playback;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * Device stand-in: the display's part for a TextureView, which Robolectric doesn't draw in hardware: once the
 * view is attached to a window it has its SurfaceTexture, as the compositor gives it on a device.
 */
@Implements(TextureView.class)
public class ShadowDisplayedTextureView extends ShadowView {

    @RealObject
    private TextureView textureView;

    private SurfaceTexture texture;

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        if (texture == null && textureView.isAttachedToWindow()) {
            texture = new SurfaceTexture(false);
        }
        return texture;
    }
}
