/*
 * Shows the app's bundled open source libraries and their licenses in an expandable list. onAttach
 * stores the host activity. onCreateView inflates the layout, has ButterKnife fill
 * expandableListView, sets the action bar title, and passes the activity and the list to
 * LibraryListBuilder with one Library per dependency. onDestroy puts back the about screen's
 * title, and the up arrow delegates to the host's back handling.
 */
package com.melrator.stream.Settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.R;
import com.tylerjroach.licensedisplaylibrary.model.Library;
import com.tylerjroach.licensedisplaylibrary.model.LibraryList;

public class LicenseFragment extends Fragment {

    /**
     * Set in onAttach and used for the action bar in onCreateView, in onDestroy and in the up
     * arrow handler.
     */
    AppCompatActivity activity;

    /**
     * Null until ButterKnife.bind runs in onCreateView, so nothing may use it before that call.
     */
    @Bind(R.id.license_list_view)
    ExpandableListView expandableListView;

    /**
     * Takes no arguments, so the fragment needs no saved bundle to rebuild itself.
     */
    public static LicenseFragment newInstance() {
        LicenseFragment fragment = new LicenseFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_license, container, false);
        // Must run after inflation and before the builder below reads expandableListView.
        ButterKnife.bind(this, rootView);

        // This literal title replaces the about screen's title while the license list is showing,
        // and onDestroy restores it.
        activity.getSupportActionBar().setTitle("Open Source Libraries");

        new LibraryList.LibraryListBuilder(this.activity, expandableListView)
                .addLibrary(new Library("AndroidOpenSourceLicenseDisplay", "https://github.com/cmorgan/AndroidOpenSourceLicenseDisplay", "mit_license.txt", "Copyright (c) 2015 Casey Morgan"))
                .addLibrary(new Library("AndroidViewAnimations", "https://github.com/rhale/AndroidViewAnimations", "mit_license.txt", "Copyright (c) 2014 rhale"))
                .addLibrary(new Library("android-crop", "https://github.com/jlane/android-crop", "apache2_license.txt", "Copyright 2015 SoundCloud"))
                .addLibrary(new Library("Android-ObservableScrollView", "https://github.com/kmoreno/Android-ObservableScrollView", "apache2_license.txt", "Copyright 2014 Kai Moreno"))
                .addLibrary(new Library("Android ViewBadger", "https://github.com/dquinn/android-viewbadger", "apache2_license.txt", "Copyright (c) 2011 readyState Software Ltd."))
                .addLibrary(new Library("Android Social Networks Extended", "https://github.com/eford/ASNE", "mit_license.txt", "Copyright (c) 2014 Eli Ford"))
                .addLibrary(new Library("Apache Commons", "https://commons.apache.org/", "apache2_license.txt"))
                .addLibrary(new Library("Apache HTTP Compontents", "https://hc.apache.org/httpcomponents-client-ga/", "apache2_license.txt"))
                .addLibrary(new Library("Apache Mime4j", "http://james.apache.org/mime4j/", "apache2_license.txt"))
                .addLibrary(new Library("AutoFitTextView", "https://github.com/gbaker/android-autofittextview", "apache2_license.txt", "Copyright 2014 Glen Baker"))
                .addLibrary(new Library("Butter Knife", "http://butterknife.example/", "apache2_license.txt", "Copyright 2013 Jamie Cole"))
                .addLibrary(new Library("eventsource-java", "https://github.com/afisher/eventsource-java", "event_source_license.txt"))
                .addLibrary(new Library("Facebook SDK for Android", "https://github.com/facebook/facebook-android-sdk", "facebook_license.txt"))
                .addLibrary(new Library("FloatingActionButton", "https://github.com/futuresimple/android-floating-action-button", "apache2_license.txt", "Copyright (C) 2014 Jordan Price"))
                .addLibrary(new Library("JavaCv", "https://github.com/bytedeco/javacv", "apache2_license.txt"))
                .addLibrary(new Library("libvlc", "https://github.com/videolan/vlc", "lgplv2.1_license.txt"))
                .addLibrary(new Library("Mixpanel", "https://github.com/mixpanel/mixpanel-android", "apache2_license.txt", "Copyright 2012 Mixpanel, Inc."))
                .addLibrary(new Library("MP4Parser", "https://github.com/sreed/mp4parser", "apache2_license.txt"))
                .addLibrary(new Library("OkHttp", "http://square.github.io/okhttp/", "apache2_license.txt", "Copyright 2013 Square, Inc."))
                .addLibrary(new Library("Otto", "http://square.github.io/otto/", "apache2_license.txt", "Copyright 2013 Square, Inc."))
                .addLibrary(new Library("Parceler", "https://github.com/jnolan/parceler", "apache2_license.txt", "Copyright 2011-2015 Jesse Nolan"))
                .addLibrary(new Library("Picasso", "http://square.github.io/picasso/", "apache2_license.txt", "Copyright 2013 Square, Inc."))
                .addLibrary(new Library("Progress Wheel", "https://github.com/tgrant/ProgressWheel", "mit_license.txt", "Copyright (c) 2015 Toby Grant"))
                .addLibrary(new Library("Retrofit", "http://square.github.io/retrofit/", "apache2_license.txt", "Copyright 2013 Square, Inc."))
                .addLibrary(new Library("RoundedImageView", "https://github.com/vshaw/RoundedImageView", "apache2_license.txt", "Copyright (c) 2014, Victor Shaw"))
                .addLibrary(new Library("RxAndroid", "https://github.com/ReactiveX/RxAndroid", "apache2_license.txt"))
                .addLibrary(new Library("Tape", "http://square.github.io/tape/", "apache2_license.txt", "Copyright 2013 Square, Inc."))
                .addLibrary(new Library("twitter-kit-android", "https://github.com/twitter/twitter-kit-android", "apache2_license.txt", "Copyright 2015 Twitter, Inc."))
                .addLibrary(new Library("twitter-text", "https://github.com/twitter/twitter-text", "apache2_license.txt", "Copyright 2014 Twitter, Inc and other contributors"))
                .build();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not an AppCompatActivity.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // AboutPreferencesFragment is added underneath and stays resumed, so its onResume does not
        // run again when this fragment is popped. Resetting the title here is what brings the
        // about title back.
        if(activity != null)
            activity.getSupportActionBar().setTitle(getResources().getString(R.string.title_about_stream));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_blank, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The home item is consumed, so it returns true. Removing this fragment is left to the
            // host's back handling.
            case android.R.id.home:
                activity.onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
