package backend;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Part of the backend stand-in: the video work, done with FFmpeg through JavaCV. It reads an
 * uploaded clip for its length and first picture (as the real backend's transcoder would for a
 * reel's thumbnail), and it makes the GoPro stand-in's live preview.
 */
final class Media {

    private Media() {}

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

    /**
     * Writes a live MPEG-TS preview, 432x240 at 15 frames a second, as a GoPro's /live/amba.ts
     * does: a bar sweeping across a dark picture, until on turns false or the reader goes away.
     */
    static void preview(OutputStream body, BooleanSupplier on) throws Exception {
        OutputStream out = new FilterOutputStream(body) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                this.out.write(b, off, len);
                this.out.flush();
            }
        };
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out, 432, 240, 0);
        recorder.setFormat("mpegts");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setFrameRate(15);
        recorder.setGopSize(15);
        recorder.setVideoBitrate(400000);
        // startUnsafe and releaseUnsafe, not start and stop: those hold JavaCV's one global lock,
        // which the app's preview reader (in the same JVM under test) keeps while it waits for
        // these very frames. FFmpeg 6 opens codecs safely without it.
        recorder.startUnsafe();
        try {
            Frame frame = new Frame(432, 240, Frame.DEPTH_UBYTE, 3);
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            long start = System.currentTimeMillis();
            for (int i = 0; on.getAsBoolean(); i++) {
                int bar = i * 6 % 432;
                for (int y = 0; y < 240; y++) {
                    for (int x = 0; x < 432; x++) {
                        int at = y * frame.imageStride + x * 3;
                        boolean lit = x >= bar && x < bar + 24;
                        pixels.put(at, (byte) (lit ? 255 : 96));
                        pixels.put(at + 1, (byte) (lit ? 255 : 48));
                        pixels.put(at + 2, (byte) (lit ? 255 : y));
                    }
                }
                recorder.record(frame);
                long wait = start + (i + 1) * 1000L / 15 - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } finally {
            try {
                recorder.flush();
            } catch (Exception ignored) {
                // the reader is gone
            }
            recorder.releaseUnsafe();
        }
    }
}
