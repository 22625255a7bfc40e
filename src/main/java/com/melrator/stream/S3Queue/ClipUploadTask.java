/*
 * Uploads one video file by HTTP PUT on its own thread, shows progress in a notification and
 * reports the result to the Tape callback on the main thread. The loop in execute retries failed
 * attempts every 30 seconds and changes the notification text and buttons as attempts fail. It
 * stops on success, on a vanished file or on cancellation. executeUpload makes one attempt and
 * returns a code that the loop turns into those states. The static cancelled and retryCount fields
 * are shared with CancelUploadsBroadcastReceiver, which sets them to stop or extend the loop.
 */
package com.melrator.stream.S3Queue;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Camera.CameraUtils;
import com.melrator.stream.Common.ActionType;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Model.CreateClipResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.network.ProgressRequestBody;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.tape.Task;

import java.io.File;

import javax.net.ssl.SSLException;

import org.parceler.Parcels;

public class ClipUploadTask implements Task<ClipUploadTask.UploadCallback>{
    /**
     * Callbacks are posted through this handler because execute works on its own thread.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all tasks. It is reset when execute starts and set either by the receiver or by a
     * cancelled call.
     */
    public static boolean cancelled = false;
    /**
     * Counts failed attempts that reached the network. Attempts run only while it is below 6, so
     * there are six in all unless the receiver lowers it.
     */
    public static int retryCount = 0;
    Context context;
    /**
     * Gson skips transient fields when the task is written to the queue file, so execute rebuilds
     * them.
     */
    transient OkHttpClient httpClient;
    ProgressRequestBody.ProgressListener progressListener;
    Request request;
    ProgressRequestBody progressBody;
    private transient NotificationManager notificationManager;
    private transient NotificationCompat.Builder notificationBuilder;
    /**
     * Used as the notification id, the OkHttp request tag and the pending-intent extra, so a
     * single value lets the receiver address all three.
     */
    private int intentId;
    /**
     * The last whole percent shown; the listener posts a new notification only when it changes.
     */
    int progress = 0;
    private long fileLength;
    private File file;
    private String url;
    private boolean fileMissing = false;
    private boolean succeeded = false;
    /**
     * Set only on passes that actually made an attempt, so passes without a network do not use up
     * retries.
     */
    private boolean uploading = false;
    /**
     * Kept so the loop can check after each pass whether the call was cancelled.
     */
    private transient Call call;
    public interface UploadCallback {
        void onUploadSucceeded(String result);

        void onUploadStopped();

    }

    public ClipUploadTask(File file, String url) {
        this.file = file;
        this.url = url;
    }

    /**
     * All work, including the blocking upload and the 30-second pauses, runs on a new thread, so
     * execute returns at once. One callback is posted when the loop ends.
     */
    public void execute(final UploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                context = StreamApplication.getAppContext();
                // Clears the static flags left behind by an earlier task or cancel.
                cancelled = false;
                retryCount = 0;
                fileLength = file.length();
                httpClient = StreamApplication.getHttpClient();
                // The cast keeps only the low 32 bits of the current time in milliseconds.
                intentId = (int) System.currentTimeMillis();
                Intent stopIntent = new Intent(context.getPackageName()+"CancelUploadsBroadcastReceiver");
                stopIntent.putExtra("intent_id", intentId);
                stopIntent.putExtra("reason", "cancel");
                // Both pending intents use request code 0 with FLAG_UPDATE_CURRENT and differ only
                // by action. The newest task's extras therefore replace those of any earlier
                // intent with the same action.
                final PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent cancelIntent = new Intent("com.melrator.stream.CancelUploadsBroadcastReceiver");
                cancelIntent.putExtra("intent_id", intentId);
                cancelIntent.putExtra("reason", "retry");
                final PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setContentTitle("Clipcast Upload")
                        .setContentText("Clip upload in progress")
                        .setSmallIcon(getNotificationIcon())
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .addAction(R.drawable.clear_x, "Cancel All Uploads", cancelPendingIntent);

                progressListener = new ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(long num) {
                        // For a 2,000,000-byte file with 1,234,567 bytes sent, this gives 61.7,
                        // which is shown as 61. Notifying only when the whole percent changes
                        // keeps updates to about one hundred.
                        double percent = (((double) num / (double) fileLength) * 100);
                        if (progress != (int) percent) {
                            progress = (int) percent;
                            notificationBuilder.setProgress(100, progress,false);
                            notificationManager.notify(intentId, notificationBuilder.build());
                        }
                    }
                };
                progressBody = new ProgressRequestBody("video/mp4", file, progressListener);
                // Built once and reused for every attempt. Only an SSL failure in executeUpload
                // replaces it with one for a new URL.
                request = new Request.Builder().url(url).put(progressBody).tag(intentId).build();
                while (!succeeded && !fileMissing && !cancelled) {
                    uploading = false;
                    // A deleted file ends the loop without another attempt.
                    if (!file.exists()) {
                        fileMissing = true;
                    } else if (retryCount < 6 && isNetworkAvailable()) {
                        uploading = true;
                        // Actions are cleared before being added again so that repeated passes do
                        // not stack duplicate buttons.
                        notificationBuilder.mActions.clear();
                        notificationBuilder.setContentText("Clip upload in progress");
                        notificationBuilder.setOngoing(true);
                        notificationBuilder.addAction(R.drawable.clear_x, "Cancel All Uploads", cancelPendingIntent);
                        notificationManager.notify(intentId, notificationBuilder.build());
                        // A result of 0 leaves every flag false, so the failure path below runs.
                        int uploadResult = executeUpload();
                        if (uploadResult == 1) {
                            succeeded = true;
                        } else if(uploadResult == 2){
                            cancelled = true;
                        }
                    }
                    if (!succeeded && !fileMissing && !cancelled) {
                        try {
                            // Tracing from zero: failures at counts 0 to 4 show Waiting to Retry
                            // and the failure at 5 shows the Retry button. Once the count is 6, no
                            // attempt runs, and the loop only pauses and shows that notice again
                            // until a cancel or retry.
                            if (retryCount < 5) {
                                notificationBuilder.mActions.clear();
                                notificationBuilder.setContentText("Waiting to Retry");
                                notificationBuilder.setProgress(0, 0,true);
                                notificationBuilder.setOngoing(true);
                                notificationBuilder.addAction(R.drawable.clear_x, "Cancel All Uploads", cancelPendingIntent);
                            } else {
                                notificationBuilder.mActions.clear();
                                notificationBuilder.setContentText("Clip upload unsuccessful");
                                notificationBuilder.addAction(R.drawable.ic_action_refresh, "Retry", retryPendingIntent);
                                notificationBuilder.addAction(R.drawable.clear_x, "Cancel All Uploads", cancelPendingIntent);
                                notificationBuilder.setProgress(0, 0,false);
                                notificationBuilder.setOngoing(true);
                            }
                            if (uploading) {
                                retryCount++;
                            }
                            notificationManager.notify(intentId, notificationBuilder.build());
                            // A cancel does not cut this pause short, so it takes effect only when
                            // the pause ends. An interrupt simply starts the next pass early.
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Catches a cancel that reached the call without executeUpload reporting 2.
                    if(call != null && call.isCanceled()){
                        cancelled = true;
                    }
                }
                Log.v(file.getParent(), CameraUtils.
                        getReelOutputDir(StreamApplication.getAppContext()).getAbsolutePath());
                // Only files in the reel output directory are deleted, whatever the outcome; clips
                // stored elsewhere are kept.
                if (file.getParent().equals(CameraUtils.getReelOutputDir(StreamApplication.getAppContext()).getAbsolutePath())) {
                    file.delete();
                }
                Intent intent = new Intent(context, MainActivity.class);
                // A random action makes each intent distinct, so this pending intent is not merged
                // with the one from another upload.
                intent.setAction("UploadEvent" + Math.random());
                intent.putExtra(ActionType.class.getName(),
                        Parcels.wrap(ActionType.ACTION_PROFILE));
                intent.putExtra("user", Parcels.wrap(AppPreferences.getUser()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, intentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The callback receives the URL actually used, which may have been refreshed after
                // an SSL failure.
                if (succeeded) {
                    notificationBuilder.setContentText("Clip upload successful")
                            .setProgress(0,0,false)
                            .setAutoCancel(true)
                            .setOngoing(false);
                    notificationBuilder.mActions.clear();
                    notificationBuilder.setContentIntent(pendingIntent);
                    notificationManager.notify(intentId, notificationBuilder.build());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUploadSucceeded(url);
                        }
                    });
                } else if (cancelled) {
                    // A cancelled upload leaves no notification behind.
                    notificationManager.cancel(intentId);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUploadStopped();
                        }
                    });
                } else {
                    // Reached only when the file went missing, since the loop ends only on
                    // success, a missing file or cancellation.
                    notificationBuilder.setContentTitle("Clipcast Upload failed")
                            .setProgress(0, 0,false)
                            .setContentText("Clip upload failed")
                            .setAutoCancel(true)
                            .setOngoing(false);
                    notificationBuilder.mActions.clear();
                    notificationBuilder.setContentIntent(pendingIntent);
                    notificationManager.notify(intentId, notificationBuilder.build());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUploadStopped();
                        }
                    });
                }
            }
        }).start();
    }
    /** Returns 1 on success, 0 on failure and 2 when the call was cancelled. */
    public int executeUpload() {
        // Stays 1 only when a response arrives with status 200.
        int responseCode = 1;
        call = httpClient.newCall(request);
        try {
            Response response = call.execute();
            if (response == null || response.code() != 200) {
                if(call.isCanceled()){
                    responseCode = 2;
                    cancelled = true;
                    notificationManager.cancel(intentId);
                }
                else {
                    responseCode = 0;
                }
            }
            if (response != null) {
                // Closing the body releases the connection before the next attempt.
                response.body().close();
            }
        } catch (SSLException e) {
            // A TLS failure counts as an ordinary failed attempt, and the refresh below blocks
            // this thread on a synchronous API call.
            responseCode = 0;
            // Fetch a fresh upload URL for the next attempt
            try{
                CreateClipResponse createClipResponse = ServiceClient.getInstance().getReelService().
                        putClipSyncronous(StreamApiCallbacks.getAuthorizationHeader());
                // If the refresh throws or returns null, the next attempt uses the old URL. The
                // new request keeps the same body and tag, so progress reporting and cancel still
                // work.
                if(createClipResponse != null){
                    url = createClipResponse.getS3UploadUrl().getUrl();
                    request = new Request.Builder().url(url).put(progressBody).tag(intentId).build();
                }
            }
            catch (Exception ex){
            }
        } catch (Exception e) {
            // OkHttp makes a cancelled call throw, so the isCanceled check decides between a
            // cancel and a failure.
            Log.v("Upload Exception", "True", e);
            if(call.isCanceled()){
                responseCode = 2;
                cancelled = true;
                notificationManager.cancel(intentId);
            }
            else {
                responseCode = 0;
            }
        }
        return responseCode;
    }
    public int getNotificationIcon() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_white : R.drawable.icon;
    }
    /**
     * Checks only that some network is connected, not that the upload host can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
