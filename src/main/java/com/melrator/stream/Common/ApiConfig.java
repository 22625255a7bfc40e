package com.melrator.stream.Common;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings for the backend and the sign-in providers. API_URL points the app at the backend
 * stand-in on this machine; the system property "stream.api.url" moves it elsewhere. The Twitter
 * consumer key and secret are placeholders for the Twitter Kit stand-in, not real keys.
 */
public class ApiConfig {

    public static String API_URL = System.getProperty("stream.api.url", "http://127.0.0.1:8080");

    /**
     * The GoPro camera's HTTP API and live preview, served on this machine by the stand-in; the
     * system property "stream.gopro.url" moves it elsewhere.
     */
    public static String GOPRO_URL = System.getProperty("stream.gopro.url", "http://127.0.0.1:8080");

    public static final String TWITTER_CONSUMER_KEY = "stream-local-twitter-key";
    public static final String TWITTER_CONSUMER_SECRET = "stream-local-twitter-secret";

    /**
     * Facebook read permissions asked for at sign-in.
     */
    public static final ArrayList<String> FACEBOOK_PERMISSIONS =
            new ArrayList<>(Arrays.asList("public_profile", "email", "user_friends"));
}
