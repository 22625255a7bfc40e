/*
 * Handles the buttons on clip upload notifications. A "cancel" broadcast, or one with no reason,
 * empties the persisted upload queue and stops the running upload. A "retry" broadcast lets the
 * upload loop try again and shows a waiting notification. Both paths work through static fields of
 * ClipUploadTask, which its upload loop checks, and through the task's intent_id, which is both
 * the notification id and the OkHttp request tag. The flag changes and notification calls run on a
 * new thread started from onReceive.
 */
package com.melrator.stream.S3Queue;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.R;

public class CancelUploadsBroadcastReceiver extends BroadcastReceiver{
	private NotificationManager notificationManager;

	@Override
	public void onReceive(final Context context, Intent intent) {
		final int intent_id = intent.getIntExtra("intent_id", -1);
		String reason = intent.getStringExtra("reason");
		final Context appContext = StreamApplication.getAppContext();
		// A missing reason is treated as a cancel.
		if (reason == null || reason.equals("cancel")) {
			// Each remove posts a QueueSizeEvent, so listeners see the count fall one by one to
			// zero. The queue is emptied before the thread below stops the running upload.
			while (ClipUploadQueue.getInstance().size() > 0) {
				ClipUploadQueue.getInstance().remove();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// This static flag is shared by every ClipUploadTask. The upload loop exits at
					// its next check, which may come only after its current 30-second pause.
					ClipUploadTask.cancelled = true;
					// Cancels the OkHttp call tagged with this id, which makes executeUpload
					// report code 2.
					StreamApplication.getHttpClient().cancel(intent_id);
					NotificationManager mNotifyManager =
							(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotifyManager.cancel(intent_id);
				}
			}).start();
		}
		else if (reason.equals("retry")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Give the running upload loop another attempt
					ClipUploadTask.retryCount = 4;
					Intent stopIntent = new Intent(appContext.getPackageName()+"CancelUploadsBroadcastReceiver");
					stopIntent.putExtra("intent_id", intent_id);
					stopIntent.putExtra("reason", "cancel");
					PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(appContext, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notificationManager = (NotificationManager)
							appContext.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext);
					mBuilder.mActions.clear();
					mBuilder.setSmallIcon(getNotificationIcon())
							.setContentTitle("Clipcast Upload")
							.setContentText("Waiting to Retry")
							.setProgress(0, 0,true)
							.setOngoing(true)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.addAction(R.drawable.clear_x, "Cancel All Uploads", cancelPendingIntent);
					// Replaces the task's notification under the same id, so the Retry button is
					// hidden until the loop fails again.
					notificationManager.notify(intent_id, mBuilder.build());
				}
			}).start();
		}
	}

	public int getNotificationIcon() {
		int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_white : R.drawable.icon;
		return icon;
	}
}
