package com.melrator.stream.Camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-in: the phone's sound encoder and MP4 muxer: Robolectric's MediaCodec hands the
 * samples it is given back unencoded and its MediaMuxer writes them as they come, so the app's
 * audio part of a local recording would be no MP4 that mp4parser can read. This stand-in keeps
 * the 16-bit samples written to the track and, when the muxer stops, writes them to the output
 * path as the device would have: an MP4 with one AAC track at the track's sample rate.
 */
@Implements(MediaMuxer.class)
public class DeviceMediaMuxer {

    private String path;
    private int sampleRate = 44100;
    private int channels = 1;
    private final ByteArrayOutputStream samples = new ByteArrayOutputStream();

    @Implementation
    protected void __constructor__(String path, int format) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        return 0;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        byte[] bytes = new byte[info.size];
        ByteBuffer view = data.duplicate();
        view.position(info.offset);
        view.get(bytes);
        samples.write(bytes, 0, bytes.length);
    }

    @Implementation
    protected void stop() throws Exception {
        short[] pcm = new short[samples.size() / 2];
        ByteBuffer.wrap(samples.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, channels);
        recorder.setFormat("mp4");
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        recorder.setSampleRate(sampleRate);
        recorder.start();
        try {
            recorder.recordSamples(ShortBuffer.wrap(pcm));
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    @Implementation
    protected void release() {
    }
}
