/*
 * Application subclass that sets up process-wide services when the process starts and exposes them
 * through static accessors. onCreate records the instance and application context, touches the
 * preferences, bus and clip upload queue singletons so they exist early, creates the shared HTTP
 * client, and registers the Fabric kits for Twitter, Crashlytics and MoPub using the configured
 * key pair. getTracker lazily builds analytics trackers and caches them per id.
 */
package com.melrator.stream.Application;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mopub.common.MoPub;
import com.melrator.stream.R;
import com.melrator.stream.S3Queue.ClipUploadQueue;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Common.ApiConfig;
import com.squareup.okhttp.OkHttpClient;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class StreamApplication extends MultiDexApplication {

    private static StreamApplication instance;

    /**
     * Null until onCreate runs, so getAppContext returns null if it is called earlier.
     */
    private static Context appContext;

    private static OkHttpClient httpClient;

    public enum TrackerId {
        APP_TRACKER
    }

    HashMap<TrackerId, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate()
    {
        super.onCreate();

        StreamApplication.instance = this;

        appContext = getApplicationContext();

        // trigger init
        AppPreferences.getInstance();
        OttoBusProvider.getInstance();

        // create aws upload queue
        Gson gson = new Gson();
        httpClient = new OkHttpClient();
        ClipUploadQueue.getInstance();

        //initialize twitter kit
        TwitterAuthConfig authConfig =
                new TwitterAuthConfig(ApiConfig.TWITTER_CONSUMER_KEY, ApiConfig.TWITTER_CONSUMER_SECRET);

        Fabric.with(this, new Twitter(authConfig), new Crashlytics(), new MoPub());
    }

    /**
     * Synchronized so two first calls for one id cannot both create a tracker; every id is built
     * from the same XML configuration and then cached in the map.
     */
    synchronized public Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports(this);
            Tracker t = analytics.newTracker(R.xml.global_tracker);
            t.enableAutoActivityTracking(true);

            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    public static Context getAppContext()
    {
        return StreamApplication.appContext;
    }

    /**
     * Normally returns the client made in onCreate; it creates one lazily only if called before
     * that.
     */
    public static OkHttpClient getHttpClient() {
        if(httpClient == null) {
            httpClient = new OkHttpClient();
        }

        return httpClient;
    }
}
