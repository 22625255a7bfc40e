/*
 * Base fragment that reports Google Analytics screen views and events through the app tracker held
 * by the application object. Each call does nothing when the activity passed in is null.
 */
package com.melrator.stream;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melrator.stream.Application.StreamApplication;

public class TrackingFragment extends Fragment {

	/**
	 * The tracker keeps the screen name, so later hits on it carry that name too.
	 */
	public void trackScreen(String name, AppCompatActivity activity) {
		if (activity != null) {
			StreamApplication application = (StreamApplication) activity.getApplication();
			Tracker tracker = application.getTracker(StreamApplication.TrackerId.APP_TRACKER);
			tracker.setScreenName(name);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Sends one event hit with only a category and an action.
	 */
	public void trackEvent(String category, String action, AppCompatActivity activity) {
		if (activity != null) {
			StreamApplication application = (StreamApplication) activity.getApplication();
			Tracker tracker = application.getTracker(StreamApplication.TrackerId.APP_TRACKER);
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action).build());
		}
	}

}
