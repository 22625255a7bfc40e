package backend;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Part of the backend stand-in: reads an uploaded clip with FFmpeg (JavaCV) for its length and its
 * first picture, as the real backend's transcoder would for a reel's thumbnail.
 */
final class MediaProbe {

    private MediaProbe() {}

    /** Returns {length in ms (Long), first frame as JPEG (byte[], or null when it has no picture)}. */
    static Object[] probe(byte[] video) throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        try {
            Files.write(file.toPath(), video);
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
            grabber.start();
            try {
                long ms = grabber.getLengthInTime() / 1000;
                Frame frame = grabber.grabImage();
                byte[] jpeg = null;
                if (frame != null) {
                    BufferedImage image = new Java2DFrameConverter().convert(frame);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(image, "jpg", out);
                    jpeg = out.toByteArray();
                }
                return new Object[]{ms, jpeg};
            } finally {
                grabber.release();
            }
        } finally {
            file.delete();
        }
    }
}
