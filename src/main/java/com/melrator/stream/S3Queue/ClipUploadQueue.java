/*
 * Keeps pending clip uploads in a file-backed Tape queue so they survive restarts, storing each
 * ClipUploadTask as JSON through GsonConverter. The single instance is built on the first
 * getInstance call. Building it registers the queue on the Otto bus and starts
 * ClipUploadTaskService when tasks were left over from an earlier run. Every add and remove posts
 * a QueueSizeEvent with the new size, and add also starts the service so the new entry gets
 * processed.
 */
package com.melrator.stream.S3Queue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.squareup.otto.Bus;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.IOException;

/**
 * Singleton managing the {@linkplain ClipUploadTask} upload queue.
 */
public class ClipUploadQueue extends TaskQueue<ClipUploadTask>{
	private final Context context;
	private static ClipUploadQueue instance = null;
	private static Gson gson= new GsonBuilder().create();
	public static ClipUploadQueue getInstance(){
		if (instance == null){
			instance = create(StreamApplication.getAppContext(), gson, OttoBusProvider.getInstance());
		}
		return instance;
	}

	private ClipUploadQueue(ObjectQueue<ClipUploadTask> delegate, Context context) {
		super(delegate);
		this.context = context;
		OttoBusProvider.register(this);
		if(size()>0){
			startUploadService();
		}
	}
	private void startUploadService() {
		context.startService(new Intent(context, ClipUploadTaskService.class));
	}
	@Override
	public void add(ClipUploadTask entry) {
		super.add(entry);
		OttoBusProvider.getInstance().post(getQueueSizeEvent());
		startUploadService();
	}
	@Override
	public void remove() {
		super.remove();
		OttoBusProvider.getInstance().post(getQueueSizeEvent());
	}
	/** Return the current size in an event object. */
	public QueueSizeEvent getQueueSizeEvent() {
		return new QueueSizeEvent(size());
	}
	/**
	 * Create a queue with a Gson-backed file object converter as backing storage.
	 */
	public static ClipUploadQueue create(Context context, Gson gson, Bus bus) {
		FileObjectQueue.Converter<ClipUploadTask> converter =
				new GsonConverter<>(gson, ClipUploadTask.class);
		// This file name is where stored tasks are found, so renaming it leaves tasks written
		// under the old name unread.
		File queueFile = new File(context.getFilesDir(), "image_upload_task_queue");
		FileObjectQueue<ClipUploadTask> delegate;
		try {
			delegate = new FileObjectQueue<>(queueFile, converter);
		} catch (IOException e) {
			// If the queue cannot be opened, getInstance throws instead of returning null.
			throw new RuntimeException("Unable to create file queue.", e);
		}
		return new ClipUploadQueue(delegate, context);
	}
}
