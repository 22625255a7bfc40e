package com.melrator.stream.Camera;

import android.hardware.Camera;
import android.os.Process;
import android.util.Log;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends the camera's preview frames to the stream recorder. onPreviewFrame queues NV21 frames with
 * addFrame and notifies the queue; an encode thread takes them in order and records them, stamped
 * with their time since the first frame. The recorder scales each frame to the stream size.
 */
public class VideoEncoderCore {

    private final ConcurrentLinkedQueue<QueuedFrame> frameQueue = new ConcurrentLinkedQueue<>();
    private Thread encodeThread;
    private volatile boolean encoding = false;
    private Frame frame;
    private long firstFrameTimeMs = -1;

    int framesThisSecond = 0, framesPerSecond = 0;
    long lastSecond = 0;

    public VideoEncoderCore(Camera camera) {
    }

    public ConcurrentLinkedQueue<QueuedFrame> getFrameQueue() {
        return frameQueue;
    }

    public int getFramesPerSecond() {
        return framesPerSecond;
    }

    public void addFrame(byte[] data, long timeMs, int width, int height) {
        addFrame(data, timeMs, width, height, false);
    }

    /**
     * The buffer is queued as it is, so the camera must not get it back until it is recorded.
     * flipped marks a frame from a camera mounted upside down, which is turned 180 degrees.
     */
    public void addFrame(byte[] data, long timeMs, int width, int height, boolean flipped) {
        frameQueue.add(new QueuedFrame(data, timeMs, width, height, flipped));
    }

    public void startEncoding() {
        encoding = true;
        firstFrameTimeMs = -1;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                while (encoding) {
                    try {
                        if (frameQueue.isEmpty()) {
                            synchronized (frameQueue) {
                                frameQueue.wait(100);
                            }
                        }
                        QueuedFrame queued = frameQueue.poll();
                        if (queued != null && CaptureBackend.streaming && CaptureBackend.streamRecorder != null) {
                            record(queued);
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (FrameRecorder.Exception | RuntimeException e) {
                        Log.v("VideoEncoderCore", "Stream Recorder may have died");
                    }
                }
            }
        });
        encodeThread.start();
    }

    /**
     * Frames still queued are dropped.
     */
    public void stopEncoding() {
        encoding = false;
        frameQueue.clear();
        synchronized (frameQueue) {
            frameQueue.notifyAll();
        }
        try {
            if (encodeThread != null) {
                encodeThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        encodeThread = null;
    }

    private void record(QueuedFrame queued) throws FrameRecorder.Exception {
        if (frame == null || frame.imageWidth != queued.width || frame.imageHeight != queued.height) {
            // Two 8-bit channels at full width is how the recorder takes an NV21 image.
            frame = new Frame(queued.width, queued.height, Frame.DEPTH_UBYTE, 2);
        }
        ByteBuffer image = (ByteBuffer) frame.image[0];
        image.clear();
        if (queued.flipped) {
            putRotated(image, queued.data, queued.width, queued.height);
        } else {
            image.put(queued.data, 0, Math.min(queued.data.length, image.remaining()));
        }
        image.rewind();
        if (firstFrameTimeMs < 0) {
            firstFrameTimeMs = queued.timeMs;
        }
        synchronized (CaptureBackend.streamRecorder) {
            long timestamp = 1000L * (queued.timeMs - firstFrameTimeMs);
            if (timestamp > CaptureBackend.streamRecorder.getTimestamp()) {
                CaptureBackend.streamRecorder.setTimestamp(timestamp);
            }
            CaptureBackend.streamRecorder.record(frame);
        }
        countFrame();
    }

    /**
     * Turning an NV21 image 180 degrees reverses the luma plane and the order of the VU pairs.
     */
    private static void putRotated(ByteBuffer image, byte[] data, int width, int height) {
        int lumaSize = width * height;
        for (int i = lumaSize - 1; i >= 0; i--) {
            image.put(data[i]);
        }
        for (int i = Math.min(data.length, lumaSize * 3 / 2) - 2; i >= lumaSize; i -= 2) {
            image.put(data[i]);
            image.put(data[i + 1]);
        }
    }

    private void countFrame() {
        if (lastSecond < System.currentTimeMillis() / 1000) {
            framesPerSecond = framesThisSecond;
            framesThisSecond = 0;
            lastSecond = System.currentTimeMillis() / 1000;
        }
        framesThisSecond++;
    }

    public static class QueuedFrame {
        final byte[] data;
        final long timeMs;
        final int width;
        final int height;
        final boolean flipped;

        QueuedFrame(byte[] data, long timeMs, int width, int height, boolean flipped) {
            this.data = data;
            this.timeMs = timeMs;
            this.width = width;
            this.height = height;
            this.flipped = flipped;
        }
    }
}
