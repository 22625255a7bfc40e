package com.melrator.stream.Camera;

import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Device stand-in: the phone's camcorder: Robolectric's MediaRecorder writes no file, while the app
 * parses what it recorded (mp4parser). This stand-in writes, when recording stops, a small real
 * MP4 at the output path, as long as the recording ran: H.264 video of the size and frame rate
 * set (a bar moving across the picture), a sync sample each second, in a 90 kHz track as
 * MediaRecorder writes it, and AAC sound when an AAC encoder was set. Like the device, it fails
 * to stop a recording that holds no frame yet.
 */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        long ms = System.currentTimeMillis() - startedAt;
        int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        int frames = (int) (ms * rate / 1000);
        if (startedAt == 0 || frames == 0) {
            throw new RuntimeException("stop failed: no frame recorded");
        }
        startedAt = 0;
        try {
            write(getOutputPath(), getVideoWidth(), getVideoHeight(), rate, frames,
                    getAudioEncoder() == MediaRecorder.AudioEncoder.AAC);
        } catch (Exception e) {
            throw new RuntimeException("stop failed", e);
        }
        super.stop();
    }

    public static void write(String path, int width, int height, int rate, int frames, boolean sound) throws Exception {
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, width, height, sound ? 1 : 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setFrameRate(rate);
        recorder.setGopSize(rate);
        recorder.setVideoBitrate(1_000_000);
        recorder.setOption("video_track_timescale", "90000");
        if (sound) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(44100);
        }
        recorder.start();
        try {
            Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 1);
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            short[] tone = new short[44100 / rate];
            for (int i = 0; i < frames; i++) {
                int bar = (i * 8) % width;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels.put(y * frame.imageStride + x, (byte) (Math.abs(x - bar) < 16 ? 235 : 40));
                    }
                }
                recorder.record(frame);
                if (sound) {
                    for (int s = 0; s < tone.length; s++) {
                        tone[s] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * tone.length + s) / 44100));
                    }
                    recorder.recordSamples(ShortBuffer.wrap(tone));
                }
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }
}
