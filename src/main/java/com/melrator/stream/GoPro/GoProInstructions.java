/*
 * Sets the fragment's own toolbar as the host's action bar with an up arrow that acts as back,
 * then reports the screen view through trackScreen.
 */
package com.melrator.stream.GoPro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;

/**
 * Tells the user how to stream from a GoPro: join the camera's Wi-Fi, after which the main screen
 * detects it and offers GoPro streaming.
 */
public class GoProInstructions extends TrackingFragment {

    public static GoProInstructions newInstance() {
        return new GoProInstructions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gopro_instructions, container, false);
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Must run before getSupportActionBar below, which then returns the bar this toolbar
        // backs.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.gopro_instructions_title);
        // The up arrow calls the activity's back handling, so it leaves the screen just as the
        // back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Runs each time the view is created, so coming back to this screen reports it again.
        trackScreen("GoPro Instructions", activity);
        return rootView;
    }
}
