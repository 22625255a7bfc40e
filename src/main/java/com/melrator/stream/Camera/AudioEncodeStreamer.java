/*
 * Captures microphone audio in fixed frames on a poll thread and sends each frame two ways. A
 * clone, cut to the samples actually read, goes to CaptureActivity.streamRecorder while recording
 * is on. The full array, zero-padded, goes to the encoder set through setEncoder. start() raises
 * the static running flag and launches the encode thread and then the poll thread. stop() lowers
 * the flag, wakes the encode thread and joins both threads. The poll thread owns the shared
 * recorder from setup to release, and arrays passed to queueBuffer are reused as read buffers.
 */
package com.melrator.stream.Camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Polls the shared audio recorder on one thread and hands each frame to the stream recorder and
 * the encoder. A second thread drains a frame queue into the stream recorder.
 */

public class AudioEncodeStreamer {
    AvcEncoder encoder;
    final boolean enabled = false;
    /**
     * Static, so every instance shares it; start() sets it true before the threads run, so a stop()
     * that comes first still ends the poll loop that it joins.
     */
    public static volatile boolean running = false;

    public AudioPollTask poller = new AudioPollTask();
    public AudioEncodeTask encodeTask = new AudioEncodeTask();

    private ConcurrentLinkedQueue<ShortBuffer> frameQueue = new ConcurrentLinkedQueue<ShortBuffer>();

    private Runnable pendingTask;
    private Thread encodeThread;
    private Thread pollThread;

    public class AudioPollTask implements Runnable {

        /**
         * Pool of read arrays with capacity 50, pre-filled with 25 in run(). The loop takes one
         * array per read and never returns it, so only queueBuffer refills the pool. When the pool
         * is empty, a new array is allocated.
         */
        ArrayBlockingQueue<short[]> freeBuffers = new ArrayBlockingQueue<short[]>(50);
        int lastRead = 0;
        public int frameSamples = 1024,
                readErrors = 0,
                pollCount = 0,
                bufferSize;

        @Override
        public void run() {

            final int RATE = 44100;
            int min_buffer_size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),

            part_of_buffer_to_send = 24;
            bufferSize = frameSamples * part_of_buffer_to_send;


            // bufferSize starts at 1024 * 24 = 24576. If the platform minimum is larger, say
            // 30000, bufferSize becomes ((30000 / 1024) + 1) * 1024 * 2 = 30 * 2048 = 61440. That
            // is a whole number of frames times two bytes per 16-bit sample.
            if (bufferSize < min_buffer_size) {
                // Calculate the number of InputBuffers needed
                // to hold min_buffer_size
                bufferSize = ((min_buffer_size / frameSamples) + 1) * frameSamples * 2;
            }

            for (int x = 0; x < 25; x++) {
                freeBuffers.add(new short[frameSamples]);
            }

            AudioRecorderSingleton.audioSingleton.initRecorderWith(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            AudioRecorderSingleton.audioSingleton.restartRecording();

            Log.i("AudioSoftwarePoller", "SW recording begin");

            while (running) {
                // Taken before the blocking read, so the encoder's timestamp marks when the read
                // began.
                long audioPresentationTimeNs = System.nanoTime();

                short[] this_buffer;

                if (freeBuffers.isEmpty()) {
                    this_buffer = new short[frameSamples];
                } else {
                    this_buffer = freeBuffers.poll();
                }

                // Blocks for up to frameSamples shorts. lastRead is either the count read or a
                // negative error code, and only positive counts reach the recorder or the encoder
                // below.
                lastRead = AudioRecorderSingleton.audioSingleton.readBuffer(this_buffer, frameSamples);

                if (lastRead == AudioRecord.ERROR_INVALID_OPERATION || lastRead == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e("AudioSoftwarePoller", "Read error");
                }

                pollCount++;

                try {
                    if (lastRead > 0 && CaptureActivity.streamRecorder != null) {
                        // Cloned because the same array is later zero-padded and passed to the
                        // encoder. The buffer's limit is lastRead, so a short read of 600 sends
                        // only 600 samples.
                        ShortBuffer audioFrame = ShortBuffer.wrap(this_buffer.clone(), 0, lastRead);
                        if (CaptureActivity.recording == true) {
                            CaptureActivity.streamRecorder.recordSamples(new Buffer[]{audioFrame});
                        }

                        // Counted whenever a frame was read, even when recording is off and
                        // nothing was sent.
                        countFrame();
                    }
                } catch (Exception e) {
                    Log.v("AudioSoftwarePoller", "Stream Recorder may have died");
                }

                if (encoder != null && lastRead > 0) {
                    // The encoder gets the whole array; samples past lastRead are cleared to silence.
                    Arrays.fill(this_buffer, lastRead, this_buffer.length, (short) 0);
                    encoder.encodeAudio(this_buffer, audioPresentationTimeNs);
                }
            }

            if (AudioRecorderSingleton.audioSingleton != null) {
                // Released here on the poll thread once stop() clears running; stop() joins
                // this thread.
                AudioRecorderSingleton.audioSingleton.releaseRecorder();
            }
        }
    }

    public class AudioEncodeTask implements Runnable {

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Exits once running is false or the stream recorder is null.
            while (CaptureActivity.streamRecorder != null && running) {

                try {
                    synchronized (frameQueue) {
                        // Checked under the same lock that stop() uses for notifyAll. Once running
                        // is cleared, this thread either sees it here or is already waiting when
                        // the notify arrives.
                        if (frameQueue.isEmpty() && running) {
                            frameQueue.wait();
                        }
                    }

                    if (frameQueue.isEmpty() == false) {
                        ShortBuffer frame = frameQueue.poll();
                        if (CaptureActivity.streaming) {
                            CaptureActivity.streamRecorder.recordSamples(new Buffer[]{frame});
                        }
                    }
                } catch (Exception e) {}

            }
        }
    }

    public void setEncoder(AvcEncoder avcEncoder) {
        encoder = avcEncoder;
    }

    /**
     * Returns an array to the poll pool. offer() drops it silently when the pool already holds 50
     * arrays.
     */
    public void queueBuffer(short[] buffer) {
        poller.freeBuffers.offer(buffer);
    }

    public void start() {
        running = true;
        encodeThread = new Thread(encodeTask);
        encodeThread.start();

        pollThread = new Thread(poller);
        pollThread.start();
    }

    public void stop() {

        running = false;

        // Clearing running ends both loops. The queue is emptied and waiters are woken before the
        // joins, so the encode thread is not left in wait(). The poll thread exits only after its
        // current read returns, and then releases the recorder itself.
        frameQueue.clear();
        synchronized (frameQueue) {
            frameQueue.notifyAll();
        }

        try {

            if (encodeThread != null) encodeThread.join();
            if (pollThread != null) pollThread.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        pendingTask = null;

        encodeThread = null;
        pollThread = null;
    }

    int framesThisSecond = 0, framesPerSecond = 0;
    long lastSecond = 0;

    /**
     * Tracks a per-second frame rate by comparing whole epoch seconds. The first call, with
     * lastSecond still 0, logs 0 and starts the count. After that, each change of second stores
     * the previous second's count in framesPerSecond.
     */
    private void countFrame() {

        if (lastSecond < System.currentTimeMillis() / 1000) {

            Log.e("Audio", "** Audio Frames Recorded Per Second: " + framesThisSecond);

            framesPerSecond = framesThisSecond;
            framesThisSecond = 0;
            lastSecond = System.currentTimeMillis() / 1000;
        }

        framesThisSecond++;
    }

}
