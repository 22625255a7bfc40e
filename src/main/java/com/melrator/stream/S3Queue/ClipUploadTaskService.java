package com.melrator.stream.S3Queue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the queued clip uploads one at a time: each start takes the head task, a finished task is
 * removed and the next one started, and the service stops once the queue is empty.
 */
public class ClipUploadTaskService extends Service implements ClipUploadTask.UploadCallback {

    private ClipUploadQueue queue;
    private boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        queue = ClipUploadQueue.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        return START_STICKY;
    }

    private void executeNext() {
        // One upload at a time; a start while one runs leaves it to the finished task's callback.
        if (running) {
            return;
        }
        ClipUploadTask task = queue.peek();
        if (task != null) {
            running = true;
            task.execute(this);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onUploadSucceeded(String result) {
        running = false;
        queue.remove();
        executeNext();
    }

    @Override
    public void onUploadStopped() {
        // Cancelled or its file is gone: it can't succeed, so it leaves the queue too. A cancel
        // has already emptied the queue.
        running = false;
        if (queue.size() > 0) {
            queue.remove();
        }
        executeNext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
