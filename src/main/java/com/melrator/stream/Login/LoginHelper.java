/*
 * Helper methods for the login screens. It sends Google Analytics screen views and events through
 * the app-wide tracker from StreamApplication. It also shows a dialog explaining that Facebook
 * login fails when the "Don't keep activities" developer option is on. The analytics methods do
 * nothing when given a null activity.
 */
package com.melrator.stream.Login;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melrator.stream.Application.StreamApplication;

/**
 * Extends Fragment, but its methods use only their arguments.
 */
public class LoginHelper extends Fragment {

    public void trackScreen(String screenName, AppCompatActivity activity) {
        if (activity != null) {
            // The activity's Application must be a StreamApplication, or this cast fails.
            Tracker mTracker = ((StreamApplication) activity.getApplication()).getTracker(
                    StreamApplication.TrackerId.APP_TRACKER);
            // The screen name stays set on the tracker, so later hits sent from it carry this name
            // too.
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }


    public void showActivitiesDialog(Context context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle("Error Occurred");
        builder.setMessage("Facebook login will not work if \"Don't keep activities\" is turned on in the developer options.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only closes the dialog; no other action follows.
                dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public void trackEvent(String category, String action, AppCompatActivity activity) {
        if (activity != null) {
            Tracker mTracker = ((StreamApplication) activity.getApplication()).getTracker(
                    StreamApplication.TrackerId.APP_TRACKER);
            // An event hit with a category and action only; no label or value is set.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }
    }
}
