package com.melrator.stream.Login;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.g_2;

import com.google.android.gms.analytics.f_2;
import com.google.android.gms.analytics.i;
import com.melrator.stream.Application.StreamApplication;

public class LoginHelper extends Fragment {

    /**
     * Nothing is sent for a null activity; the activity's Application must be a StreamApplication
     * or the cast throws.
     */
    public void trackScreen(String screenName, g_2 activity) {
        if (activity != null) {
            i mTracker = ((StreamApplication) activity.getApplication()).getTracker(
                    StreamApplication.TrackerId.APP_TRACKER);
            mTracker.a(screenName);
            mTracker.a(new f_2.a_2().a());
        }
    }


    public void showActivitiesDialog(Context context) {
        android.support.v7.app.f_2.a_2 builder = new android.support.v7.app.f_2.a_2(context);
        builder.a("Error Occurred");
        builder.b("Facebook login will not work if \"Don't keep activities\" is turned on in the developer options.");
        // OK only dismisses the dialog.
        builder.a("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.support.v7.app.f_2 alert = builder.b();
        alert.show();
    }

    /**
     * Same null and Application rules as trackScreen; category is set before action.
     */
    public void trackEvent(String category, String action, g_2 activity) {
        if (activity != null) {
            i mTracker = ((StreamApplication) activity.getApplication()).getTracker(
                    StreamApplication.TrackerId.APP_TRACKER);
            mTracker.a(new f_2.b_2()
                    .a(category)
                    .b(action)
                    .a());
        }
    }
}
