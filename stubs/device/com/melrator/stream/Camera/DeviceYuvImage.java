/*
 * Draws NV21 frames into a JPEG with the JDK encoder.
 */
package com.melrator.stream.Camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-in: the phone's JPEG encoder for camera frames: Robolectric has no YuvImage, whose
 * compressToJpeg is native and writes nothing there, while the app reads the picture back
 * (ExifInterface). This stand-in turns the NV21 frame's rectangle into RGB and writes it as a JPEG
 * of the given quality with the JDK's encoder.
 */
@Implements(YuvImage.class)
public class DeviceYuvImage {

    private byte[] data;
    private int format;
    private int width;

    /**
     * Height and strides are ignored here, unlike YuvImage, which keeps them and rejects formats
     * other than NV21 and YUY2.
     */
    @Implementation
    protected void __constructor__(byte[] yuv, int format, int width, int height, int[] strides) {
        this.data = yuv;
        this.format = format;
        this.width = width;
    }

    /**
     * Unlike YuvImage, this returns false for YUY2 and skips its checks on rectangle bounds and on
     * quality being 0 to 100.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (format != ImageFormat.NV21) {
            return false;
        }
        BufferedImage picture = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        int height = data.length * 2 / 3 / width;
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int px = rectangle.left + x;
                int py = rectangle.top + y;
                int luma = data[py * width + px] & 0xff;
                int chroma = width * height + (py / 2) * width + (px & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                picture.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
