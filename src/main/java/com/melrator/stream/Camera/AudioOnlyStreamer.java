/*
 * Streams microphone audio alone through two threads that share frameQueue. The record thread
 * restarts the shared recorder, reads blocks of samples and queues a copy of each. The send thread
 * waits on the queue and passes frames to CaptureActivity.streamRecorder while streaming is on.
 * The constructor must run first, because it sizes the sample array from the recorder's buffer
 * size. startThreads() launches the send thread before the record thread, and stop() sets stopped,
 * empties the queue, wakes the sender, joins both threads and releases the recorder.
 */
package com.melrator.stream.Camera;

import android.os.Process;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An audio only streaming class. Reads from the shared AudioRecorderSingleton on one thread and
 * sends the queued frames to the stream recorder on another.
 */

public class AudioOnlyStreamer {

    protected String tag = "AudioStreamOnly";

    private Thread sendThread;
    private Thread recordThread;
    private Runnable sendTask;
    private Runnable recordTask;

    private volatile boolean stopped = false;
    short[] samples;
    int lastRead;

    private ConcurrentLinkedQueue<ShortBuffer> frameQueue = new ConcurrentLinkedQueue<ShortBuffer>();

    public AudioOnlyStreamer() {

        initSingleton();

    }

    protected void initSingleton() {

        // The static flag is set by any successful init in AudioRecorderSingleton, so a recorder
        // set up elsewhere is not rebuilt here. Either way, the record thread calls
        // restartRecording before reading.
        if (AudioRecorderSingleton.initialized == false) {
            Log.v("ARSingleton", "Initializing Singleton");
            AudioRecorderSingleton.audioSingleton.initRecorder();
        } else {
            Log.v("ARSingleton", "Already Initialized");
        }

        int bufferSize = AudioRecorderSingleton.audioSingleton.getBufferSize();

        // Sized to the recorder's minimum buffer size, because readBuffer(short[]) reads exactly
        // that many shorts into the array.
        samples = new short[bufferSize];
    }

    public void startThreads() {

        sendTask = new Runnable() {
            @Override
            public void run() {

                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                while (CaptureActivity.streamRecorder != null && !stopped) {

                    try {
                        synchronized (frameQueue) {
                            // Tested under the lock that stop() holds for notifyAll. A sender that
                            // still sees stopped as false is therefore already waiting when the
                            // notify arrives.
                            if (frameQueue.isEmpty() && !stopped) {
                                frameQueue.wait();
                            }
                        }

                        if (!frameQueue.isEmpty()) {
                            ShortBuffer frame = frameQueue.poll();
                            if (CaptureActivity.streaming) {
                                CaptureActivity.streamRecorder.recordSamples(new Buffer[]{frame});
                            }
                            // Counted for every frame taken off the queue, whether or not it was
                            // streamed.
                            countRecorded();
                        }
                    } catch (Exception e) {
                        Log.e(tag, "Error sending audio frame", e);
                    }
                }
            }
        };

        recordTask = new Runnable() {

            @Override
            public void run() {

                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                Log.v(tag, "audioRecord.startRecording()");

                AudioRecorderSingleton.audioSingleton.restartRecording();

                while (CaptureActivity.streamRecorder != null && !stopped) {

                    try {

                        lastRead = AudioRecorderSingleton.audioSingleton.readBuffer(samples);

                        // A negative count is an error code, including the one readBuffer returns
                        // when no recorder exists. It ends the loop, so the recorder is released
                        // below.
                        if (lastRead < 0) {
                            Log.e(tag, "Audio read failed: " + lastRead);
                            break;
                        }

                        // Cloned because samples is overwritten by the next read.
                        ShortBuffer audioFrame = ShortBuffer.wrap(samples.clone(), 0, lastRead);

                        // A zero-length read queues nothing. The notify follows the add, so a
                        // waiting sender finds the frame.
                        if (lastRead > 0) {
                            frameQueue.add(audioFrame);
                            synchronized (frameQueue) {
                                frameQueue.notifyAll();
                            }

                            countQueued();
                        }
                    } catch (Exception e) {
                        Log.v("Error", Log.getStackTraceString(e));
                    }
                }

                Log.v(tag, "AudioThread Finished, release audioRecord");

                if (AudioRecorderSingleton.audioSingleton != null) {
                    AudioRecorderSingleton.audioSingleton.releaseRecorder();
                    Log.v(tag, "audioRecord released");
                }
            }
        };

        sendThread = new Thread(sendTask);
        sendThread.start();

        recordThread = new Thread(recordTask);
        recordThread.start();
    }

    int framesRecorded = 0, framesPerSecond = 0;
    long lastSecond = 0;

    /**
     * Only the send thread calls countRecorded and only the record thread calls countQueued, so
     * each set of counters has a single writer. The first call logs 0 because lastSecond starts at
     * 0.
     */
    private void countRecorded() {

        if (lastSecond < System.currentTimeMillis() / 1000) {

            Log.e("AS", "** Audio Frames Recorded Per Second: " + framesRecorded);

            framesPerSecond = framesRecorded;
            framesRecorded = 0;
            lastSecond = System.currentTimeMillis() / 1000;
        }

        framesRecorded++;
    }

    int queuedThisSecond = 0, queuedPerSecond = 0;
    long lastQueueSecond = 0;

    private void countQueued() {

        if (lastQueueSecond < System.currentTimeMillis() / 1000) {

            Log.e("AS", "** Audio Frames Queued Per Second: " + queuedThisSecond);

            queuedPerSecond = queuedThisSecond;
            queuedThisSecond = 0;
            lastQueueSecond = System.currentTimeMillis() / 1000;
        }

        queuedThisSecond++;
    }

    public void stop() {

        stopped = true;

        //Finish and dump frameQueue
        frameQueue.clear();
        synchronized (frameQueue) {
            frameQueue.notifyAll();
        }

        try {

            // The record thread is joined first; it exits once its current blocking read returns.
            if (recordThread != null) recordThread.join();
            if (sendThread != null) sendThread.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The record thread has already released the recorder on exit. releaseRecorder skips a
        // recorder whose state is 0 and catches exceptions from stop() and release().
        if (AudioRecorderSingleton.audioSingleton != null) {
            AudioRecorderSingleton.audioSingleton.releaseRecorder();
            Log.v(tag, "audioRecord released");
        }

        recordTask = null;
        sendTask = null;

        recordThread = null;
        sendThread = null;
    }

}
