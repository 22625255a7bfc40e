/*
 * Runs a live stream from a camera reached through GoProWrapper, with streaming as the shared flag
 * that every path checks. onCreate binds the views, connects the wrapper for preview and registers
 * a connectivity receiver. A record tap asks the wrapper to switch to LTE and posts a 3-second
 * timeout; onLTEAvailable cancels that timeout and calls startStream, which sends a createStream
 * request stamped with requestTime. The reply comes back on the Otto bus to onCreateStreamEvent,
 * which starts the RTMP stream, shows the stream fragments and notification, and begins one-second
 * live updates. handleStreamEnd undoes all of it for user stops, server terminations, wrapper
 * errors and refused creates.
 */
package com.melrator.stream.GoPro;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talrilin.stream.videoSDK.GoProWrapper;
import com.talrilin.stream.videoSDK.PreviewSurface;
import com.melrator.stream.Api.ApiError;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.share.ShareActivity;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Bus.sse.SseEventFragment;
import com.melrator.stream.Camera.StatsFragment;
import com.melrator.stream.Camera.ToastHelper;
import com.melrator.stream.Camera.ToastType;
import com.melrator.stream.Model.CreateStreamInput;
import com.melrator.stream.Model.CreateStreamResponse;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.StreamStats;
import com.melrator.stream.Model.StreamTerminatedEvent;
import com.melrator.stream.Model.UpdateStreamInput;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.WifiConnectionEvent;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.LocationUtils;
import com.melrator.stream.Utils.SocialNetworkUtils;
import com.melrator.stream.Views.CircularProgressView;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.services.StatusesService;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;

/**
 * Implements GoProWrapper.Callbacks so the wrapper can report a found camera (onFoundGoPro), the
 * LTE check result (onLTEAvailable) and errors (onError).
 */
public class GoProActivity extends ShareActivity implements GoProWrapper.Callbacks{

    @Bind(R.id.record_button_container)
    RelativeLayout recordButtonContainer;
    @Bind(R.id.record)
    ImageButton captureButton;
    @Bind(R.id.record_inner_ring)
    ImageButton captureButtonInnerRing;
    @Bind(R.id.record_outer_ring)
    ImageButton captureButtonOuterRing;
    @Bind(R.id.button_home)
    FloatingActionButton homeButton;
    @Bind(R.id.progress_spinner)
    CircularProgressView progressWheel;
    @Bind(R.id.chat_container)
    FrameLayout interactionContainer;
    @Bind(R.id.previewScreen)
    PreviewSurface mPreviewSurface;
    @Bind(R.id.live_start_container)
    RelativeLayout liveStartContainer;
    @Bind(R.id.text_twitter_pre_stream)
    TextView textTwitterPreStream;
    @Bind(R.id.text_facebook_pre_stream)
    TextView textFacebookPreStream;
    @Bind(R.id.stream_title)
    EditText streamTitleEditText;
    @Bind(R.id.button_location_pre_stream)
    FloatingActionButton locationButtonPreStream;
    @Bind(R.id.button_facebook_autopost)
    FloatingActionButton facebookAutopostButton;
    @Bind(R.id.button_twitter_autopost)
    FloatingActionButton twitterAutopostButton;
    @Bind(R.id.ui_layout)
    RelativeLayout uiLayout;

    /**
     * These animation objects are rebuilt by initRecordAnimation after every stop, so each stream
     * starts with a fresh color animator.
     */
    Animation outerRingAnimation, innerRingAnimation;
    ValueAnimator recordColorAnimator;
    GradientDrawable recordButtonDrawable;

    /**
     * Set to false when the record animation starts and to true when it stops. The delayed
     * inner-ring runnable reads it, so a stop within the 300 ms delay keeps the inner ring from
     * starting.
     */
    boolean recording;
    /**
     * Set only by onError. Once set, dismissing the error dialog without stats, or calling
     * setUiHidden(false), closes the activity.
     */
    private boolean finishWhenDone = false;
    private Stream currentStream;
    /**
     * True from a successful create response until handleStreamEnd. It decides what the record
     * button and back press do, whether onStop finishes the activity, and whether the location
     * loop keeps running.
     */
    private boolean streaming;
    /**
     * Holds the timestamp of the latest create request. Replies carrying any other value are
     * dropped, so resetting it to 0 makes a reply still in flight be ignored.
     */
    protected long requestTime = 0;
    private String rtmpUrl;

    GoProWrapper goProWrapper = null;

    /**
     * waitingForLte is true from a record tap until onLTEAvailable or the timeout runs.
     * lteAvailable holds the last result the wrapper reported.
     */
    private Handler lteHandler;
    private Runnable lteTimeoutRunnable;
    private boolean lteAvailable;
    private boolean waitingForLte;

    private Handler locationHandler;
    private Runnable locationUpdater;
    /**
     * Only the Twitter "Account Not Linked" dialog is stored here, so that onPause can dismiss it.
     */
    AlertDialog alertDialog;

    /**
     * Set to this in onCreate. The timeout runnable and the Twitter callbacks use it for toasts;
     * they run after onCreate has assigned it.
     */
    Context context2;

    private BroadcastReceiver connectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_pro);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Removes a fragment restored under SOCIAL_NETWORK_TAG and clears the inherited
        // socialNetworkManager. executePendingTransactions applies the removal immediately instead
        // of on a later frame.
        Fragment socialNetworksFragment = getSupportFragmentManager().findFragmentByTag("SOCIAL_NETWORK_TAG");
        if (socialNetworksFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(socialNetworksFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
            socialNetworkManager = null;
        }

        lteHandler = new Handler(Looper.getMainLooper());
        // Runs 3000 ms after a record tap unless onLTEAvailable has removed it first. If no LTE
        // was reported, it hides the spinner and clears waitingForLte, so a late onLTEAvailable no
        // longer starts a stream.
        lteTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if(!lteAvailable) {
                    progressWheel.setVisibility(View.GONE);
                    waitingForLte = false;
                    Toast.makeText(context2,"LTE Unavailable",Toast.LENGTH_SHORT).show();
                }
            }
        };

        // On each connectivity broadcast, the receiver posts GO_PRO_DISCONNECTED on the bus. It
        // does so only when the bus exists, Wi-Fi is neither connected nor connecting, and a
        // camera was found earlier.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (!OttoBusProvider.isNotCreated()) {
                    if (!wifiNetwork.isConnectedOrConnecting()) {
                        if (AppPreferences.isGoProFound()) {
                            OttoBusProvider.getInstance().post(new WifiConnectionEvent(WifiConnectionEvent.EVENT.GO_PRO_DISCONNECTED));
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        this.registerReceiver(connectivityReceiver, filter);

        context2 = this;

        locationHandler = new Handler();
        // While streaming, each run reposts itself for 1000 ms later and then sends one live
        // update, which gives one updateStream call per second. The first run that finds streaming
        // false removes the pending post, which ends the loop.
        locationUpdater = new Runnable() {
            @Override
            public void run() {
                if (streaming) {
                    locationHandler.postDelayed(locationUpdater, 1000);
                    updateStreamLive();
                } else {
                    stopLocationUpdates();
                }
            }
        };

        // Binding must come first: initRecordAnimation reads captureButton's drawable, and the
        // wrapper is handed mPreviewSurface.
        ButterKnife.bind(this);
        initRecordAnimation();

        goProWrapper = new GoProWrapper(this, mPreviewSurface, this);
        goProWrapper.connect();

        // When idle, a tap shows the spinner, marks the LTE wait, asks the wrapper to switch to
        // LTE and arms the 3-second timeout. While streaming, the same tap asks the user to
        // confirm the stop instead.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!streaming) {
                    progressWheel.setVisibility(View.VISIBLE);
                    waitingForLte = true;
                    goProWrapper.switchToLTE();
                    lteHandler.postDelayed(lteTimeoutRunnable,3000);
                } else {
                    confirmStopStreaming();
                }
            }
        });

        // Resetting requestTime to 0 first means a create reply still in flight fails the match in
        // onCreateStreamEvent, so leaving during a request cannot start a stream.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTime = 0;
                if(streaming) {
                    endStream();
                }
                finish();
            }
        });

        // The Twitter button is preselected only when the stored preference is on and a valid
        // Twitter session exists.
        if(AppPreferences.isAutopostTwitter()) {
            if (SocialNetworkUtils.hasValidTwitterSession()) {
                twitterAutopostButton.setSelected(true);
                setTwitterPostText(true);
            }
        }

        // Location updates are started, then the stored preference is applied again. If device
        // location is off, the publish preference is forced off.
        LocationUtils.startLocationUpdates(StreamApplication.getAppContext());
        if(LocationUtils.isLocationEnabled(StreamApplication.getAppContext())) {
            if (AppPreferences.getPublishLocation()) {
                setLocationEnabled(true);
            }
        } else {
            if(AppPreferences.getPublishLocation()) {
                AppPreferences.setPublishLocation(false);
                setLocationEnabled(false);
            }
        }
    }

    /**
     * When device location is on, a tap flips the publish preference. For example, false becomes
     * true, an "on" toast is shown, the button is selected and the update loop is started. When
     * device location is off, the preference is forced to false. During a stream the user only
     * gets a toast, since a dialog leading to Settings would interrupt it; otherwise a dialog
     * offers to open the location settings.
     */
    @OnClick(R.id.button_location_pre_stream)
    void locationClicked() {
        boolean locationEnabled = LocationUtils.isLocationEnabled(StreamApplication.getAppContext());
        boolean pubLocationEnabled = AppPreferences.getPublishLocation();
        if(locationEnabled) {
            AppPreferences.setPublishLocation(!pubLocationEnabled);
            ToastHelper.showToggleToast(this, ToastType.LOCATION, ! pubLocationEnabled);
            setLocationEnabled(!pubLocationEnabled);
        } else {
            AppPreferences.setPublishLocation(false);
            setLocationEnabled(false);
            if(streaming) {
                Toast.makeText(this, "You must first enable Location Services on the device", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Location Services Disabled");
                builder.setMessage("You must first enable Location Services on the device. " +
                        "Would you like to go to your device settings now?");
                builder.setPositiveButton("Device Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(  Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        startActivity(myIntent);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Registering on the bus here and unregistering in onPause means create responses and
     * termination events are handled only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OttoBusProvider.register(this);
        // The notification's "End Stream" action delivers intent_kill. The extra is removed before
        // acting, so a later resume of the same intent does not end a stream again.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("intent_kill")) {
            getIntent().removeExtra("intent_kill");
            if (streaming) {
                endStream();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The notification's intents use SINGLE_TOP, so they reach a running instance here.
        // Storing the new intent lets onResume see its intent_kill extra.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OttoBusProvider.unregister(this);
        if(alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
        // The spinner is hidden here, so a pending LTE wait or create request shows no spinner
        // after a return.
        progressWheel.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pending timeout is removed; the handler and runnable are kept so a later record tap
        // can post the timeout again.
        if(lteHandler!=null && lteTimeoutRunnable != null) {
            lteHandler.removeCallbacks(lteTimeoutRunnable);
        }
        // When not streaming, leaving the screen closes the activity. While streaming, it stays
        // alive in the background, reachable through the notification.
        if(! streaming) finish();
    }

    @Override
    public void onBackPressed() {
        if(streaming) {
            confirmStopStreaming();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order of teardown matters. Location updates stop first, and nulling lteHandler makes
     * onLTEAvailable skip its removeCallbacks. handleStreamEnd(0) ends a live stream without any
     * dialog; when not streaming, it only resets requestTime. The preview is stopped and the
     * receiver registered in onCreate is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
        lteHandler = null;
        lteTimeoutRunnable = null;
        handleStreamEnd(0);
        cancelNotification();
        if(goProWrapper != null) {
            goProWrapper.stopPreview();
        }
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Builds the create request from the stored user, a fixed aspect ratio, the title if one was
     * typed, and coordinates. Coordinates are sent only when the publish preference is on, the
     * location button is selected and a fix exists; otherwise empty strings are sent. The request
     * is stamped with requestTime so onCreateStreamEvent can match its reply.
     */
    private void startStream() {
        User user = AppPreferences.getUser();
        CreateStreamInput createStreamInput = new CreateStreamInput();
        createStreamInput.setUserId(user.getId());
        createStreamInput.setUsername(user.getUsername());
        createStreamInput.setAspectRatio("432x240");

        String title = streamTitleEditText.getText().toString();
        if(title.length()>0) {
            createStreamInput.setTitle(title);
        }

        Location location = null;
        if (AppPreferences.getPublishLocation() && locationButtonPreStream.isSelected()) {
            location = LocationUtils.getLocation(StreamApplication.getAppContext());
        }
        if(location!=null) {
            createStreamInput.setLatitude(String.valueOf(location.getLatitude()));
            createStreamInput.setLongitude(String.valueOf(location.getLongitude()));
        } else {
            createStreamInput.setLatitude("");
            createStreamInput.setLongitude("");
        }

        requestTime = System.currentTimeMillis();

        // Reached with lteAvailable false when onLTEAvailable reports false during a wait. In that
        // case no request is sent and the user sees "LTE Network Unavailable".
        if(!lteAvailable) {
            progressWheel.setVisibility(View.GONE);
            Toast.makeText(this, "LTE Network Unavailable", Toast.LENGTH_LONG).show();
        } else {
            liveStartContainer.setVisibility(View.GONE);
            progressWheel.setVisibility(View.VISIBLE);
            ServiceClient.getInstance().getStreamService()
                    .createStream(StreamApiCallbacks.getAuthorizationHeader(), createStreamInput, StreamApiCallbacks.createStreamCallback(requestTime));
        }
    }

    private void endStream() {
        handleStreamEnd(0);
    }

    /**
     * The single end path. error 0 is a quiet stop. 13 and 14 show the title and banned dialogs.
     * 15 stops the preview and reports a lost camera connection. Any other positive code shows a
     * generic "Stream Error" dialog whose dismiss shows the stats, or finishes the activity when
     * finishWhenDone is set. Callers pass 0, 5, 7, 13 and 14.
     */
    private void handleStreamEnd(int error) {
        currentStream = null;
        // When not streaming, a call resets requestTime; only a refused create (error above 0) goes
        // on to its dialog. A second call, such as onDestroy after endStream, does nothing more.
        if (!streaming) {
            requestTime = 0;
            if (error == 0) return;
        }

        // The animation and notification are stopped before streaming is cleared. The wrapper is
        // stopped only if it still reports that it is streaming.
        stopRecordingAnimation();
        cancelNotification();

        streaming = false;
        if(goProWrapper!=null && goProWrapper.isStreaming()) {
            goProWrapper.stopStreaming();
        }

        // Stats must be built while the interaction fragment is still attached;
        // removeStreamFragments below removes it. A refused create never showed it: no stats.
        GoProInteractionFragment interactionFragment = getInteractionFragment();
        final StreamStats streamStats = interactionFragment == null ? null : interactionFragment.buildStreamStats();

        // The start controls come back, so a new stream can be started right away from the same
        // screen.
        removeStreamFragments();
        liveStartContainer.setVisibility(View.VISIBLE);

        // For example, a BAD_TITLE reply arrives with streaming false and error 13. It passes the
        // guard above, finds no fragments to remove, and shows this dialog. The title and banned
        // dialogs never show stats.
        if(error == 13) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Inappropriate Title");
            dialog.setMessage("The provided Livecast title has been deemed inappropriate");
            dialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        } else if(error == 14) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.user_banned_title));
            dialog.setMessage(getResources().getString(R.string.user_banned_message));
            dialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        } else if (error > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Stream Error");
            if(error == 15) {
                if(goProWrapper!=null) {
                    goProWrapper.stopPreview();
                }
                dialog.setMessage("Connection to GoPro lost");
            } else {
                dialog.setMessage(R.string.error_connection_message);
            }
            dialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (streamStats != null) {
                        showStatsFragment(streamStats);
                    } else {
                        if (finishWhenDone) finish();
                    }
                }
            });
            dialog.create().show();
        } else if (streamStats != null) {
            showStatsFragment(streamStats);
        }
    }

    /**
     * "Keep Livecasting" does nothing beyond the dialog's own dismissal, so the stream continues.
     */
    private void confirmStopStreaming() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Stop Livecasting");
        builder.setMessage("Are you sure you want to stop livecasting?");
        builder.setPositiveButton("Stop Livecasting", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                endStream();
            }
        });
        builder.setNegativeButton("Keep Livecasting", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The color animator cycles the record button's center between two colors, 1000 ms per
     * direction, reversing forever; a cancel puts the first color back. captureButton's drawable
     * must be a GradientDrawable, or the cast throws.
     */
    public void initRecordAnimation() {
        innerRingAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_inner_ring);
        outerRingAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_outer_ring);
        innerRingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        outerRingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        recordColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.record_button_center), getResources().getColor(R.color.record_button_center2));
        recordButtonDrawable = (GradientDrawable) captureButton.getDrawable();
        recordButtonDrawable.setColor(getResources().getColor(R.color.record_button_center));
        recordColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                recordButtonDrawable.setColor((Integer) animator.getAnimatedValue());
            }
        });
        recordColorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                recordButtonDrawable.setColor(getResources().getColor(R.color.record_button_center));
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        recordColorAnimator.setDuration(1000);
        recordColorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        recordColorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        recordColorAnimator.setEvaluator(new ArgbEvaluator());
    }

    /**
     * The outer ring and color cycle start immediately. The runnable first runs with ticks 0,
     * raises it to 1 and reposts itself for 300 ms later. On that second run it starts the inner
     * ring, unless a stop has set recording to true in the meantime, and then does not post again.
     */
    public void startRecordingAnimation() {
        recording = false;
        captureButtonOuterRing.setVisibility(View.VISIBLE);
        recordColorAnimator.start();
        captureButtonOuterRing.startAnimation(outerRingAnimation);
        final Handler recHandler = new Handler();
        Runnable recRunnable = new Runnable() {
            int ticks = 0;
            @Override
            public void run() {
                if(ticks==1) {
                    if(!recording) {
                        captureButtonInnerRing.startAnimation(innerRingAnimation);
                    }
                    recHandler.removeCallbacks(this);
                    return;
                }
                ticks++;
                recHandler.postDelayed(this,300);
            }
        };
        recHandler.post(recRunnable);
    }

    /**
     * cancel fires onAnimationCancel, which resets the center color. initRecordAnimation then
     * builds a new animator for the next stream.
     */
    public void stopRecordingAnimation() {
        recording = true;
        if (recordColorAnimator != null) {
            recordColorAnimator.cancel();
        }
        captureButton.clearAnimation();
        captureButtonInnerRing.clearAnimation();
        captureButtonOuterRing.clearAnimation();
        captureButtonOuterRing.setVisibility(View.GONE);
        initRecordAnimation();
    }

    /**
     * An existing stats fragment is removed before the new one is shown, so at most one stats
     * fragment sits under this tag.
     */
    public void showStatsFragment(StreamStats streamStats) {

        Fragment prev = getSupportFragmentManager().findFragmentByTag(StatsFragment.class.getName());
        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }

        StatsFragment statsFragment = StatsFragment.newInstance(streamStats);
        statsFragment.show(getSupportFragmentManager(), StatsFragment.class.getName());

    }

    /**
     * Showing the layout again closes the activity when an earlier wrapper error set
     * finishWhenDone.
     */
    public void setUiHidden(boolean hidden) {
        if(hidden) {
            uiLayout.setVisibility(View.GONE);
        } else {
            uiLayout.setVisibility(View.VISIBLE);
            if(finishWhenDone) {
                finish();
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onCreateStreamEvent(CreateStreamResponse response) {
        if(requestTime != response.getRequestTime()) {
            // Need to ignore earlier requests
            return;
        }

        // Failures map API error codes to handleStreamEnd codes: BAD_TITLE becomes 13, USER_BANNED
        // becomes 14, and any other code or a missing ApiError becomes 7. streaming is still false
        // here, so handleStreamEnd reaches its dialog only because the code is above 0.
        if (response.isFail()) {
            progressWheel.setVisibility(View.GONE);
            liveStartContainer.setVisibility(View.VISIBLE);
            ApiError error = response.getApiError();
            if(error!=null) {
                if (error.getErrorCode() != null && error.getErrorCode().equals("BAD_TITLE")) {
                    handleStreamEnd(13);
                } else if (error.getErrorCode() != null && error.getErrorCode().equals("USER_BANNED")) {
                    handleStreamEnd(14);
                } else {
                    handleStreamEnd(7);
                }
            } else {
                handleStreamEnd(7);
            }

        } else {
            progressWheel.setVisibility(View.GONE);
            startRecordingAnimation();

            currentStream = new Stream();
            currentStream.setChannelName(response.getStreamResponse().getChannelName());
            currentStream.setServerName(response.getStreamResponse().getServerName());
            currentStream.setId(response.getStreamResponse().getStreamId());
            currentStream.setShortId(response.getStreamResponse().getShortId());
            currentStream.setUserProfilePicUrl(response.getStreamResponse().getProfilePicUrl());

            String streamTitle;

            rtmpUrl = String.format("rtmp://%s/livecf/%s", currentStream.getServerName(),currentStream.getChannelName());
            Log.d("Streaming to ",rtmpUrl);

            // Set the stream title
            if(streamTitleEditText.getText().toString().length()>0) {
                streamTitle = streamTitleEditText.getText().toString();
                currentStream.setTitle(streamTitle);
            }

            currentStream.setCity(response.getStreamResponse().getCity());
            currentStream.setRegion(response.getStreamResponse().getRegion());
            currentStream.setCountry(response.getStreamResponse().getCountry());


            // streaming is set before the wrapper starts and before the fragments appear. The
            // location loop started below depends on it being true.
            streaming = true;
            if(goProWrapper!=null) {
                goProWrapper.beginStreaming(rtmpUrl);
            }
            showStreamFragments();

            showStreamingNotification();
            // The live updates start here, once streaming is true; onLTEAvailable's start came
            // before it and only removed itself.
            if(AppPreferences.getPublishLocation()) {
                startLocationUpdates();
            }
            // A tweet is sent only when the preference is on, the button is selected, and a stored
            // token is present and not expired. A failure whose message reports a duplicate status
            // is not shown. Any other failure, or an IllegalStateException while obtaining the
            // client or sending, shows the relink toast.
            if(AppPreferences.isAutopostTwitter()) {
                if (twitterAutopostButton.isSelected()) {
                    if (isTwitterLinked()) {
                        String tweetText = buildTweetText();
                        try {
                            StatusesService statusesService = com.twitter.sdk.android.Twitter.getApiClient().getStatusesService();
                            statusesService.update(tweetText, null, false, null, null, null, null, null, new com.twitter.sdk.android.core.Callback<Tweet>() {
                                @Override
                                public void success(Result<Tweet> result) {
                                }

                                @Override
                                public void failure(TwitterException exception) {
                                    if(!(exception.getMessage() != null && exception.getMessage().contains("message - Status is a duplicate."))) {
                                        Toast t = Toast.makeText(context2, "Autopost to Twitter failed. You may need to relink in account settings.", Toast.LENGTH_LONG);
                                        t.setGravity(Gravity.CENTER, 0, 0);
                                        t.show();
                                    }
                                }
                            });
                        } catch (IllegalStateException e) {
                            Toast t = Toast.makeText(context2, "Autopost to Twitter failed. You may need to relink in account settings.", Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    }
                }
            }
        }
    
    }

    /**
     * The trimmed title is quoted into the text when non-empty and left out otherwise. Both forms
     * end with the username and the stream's short id after '#'. currentStream must already be
     * set, so this is called only after a successful create.
     */
    protected String buildTweetText(){
        String tweetText;
        String streamTitle = streamTitleEditText.getText().toString().trim();
        if(streamTitle!=null && streamTitle.length()>0) {
            tweetText = "\uD83D\uDD34 [LIVE] " +
                    "\""+streamTitle+"\"" +
                    " on #golivecast http://livecast.example/" +
                    AppPreferences.getUser().getUsername() + "#" + currentStream.getShortId();
        } else {
            tweetText = "\uD83D\uDD34 [LIVE] " +
                    "on #golivecast http://livecast.example/" +
                    AppPreferences.getUser().getUsername() + "#" + currentStream.getShortId();
        }
        return tweetText;
    }

    /**
     * Fragments left from an earlier stream are removed first. The interaction fragment then goes
     * into interactionContainer, and the SSE fragment is added without a container. Each commit is
     * executed immediately, so getInteractionFragment finds the new fragment right after this
     * call.
     */
    private void showStreamFragments() {

        // Remove them if they are already up
        Fragment interactionFragment = getSupportFragmentManager().findFragmentByTag("INTERACTION_GOPRO_FRAGMENT");
        if (interactionFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(interactionFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        Fragment sseFragment = getSupportFragmentManager().findFragmentByTag("SSE_GOPRO_FRAGMENT");
        if (sseFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(sseFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        if(currentStream!=null) {
            GoProInteractionFragment goProInteractionFragment = GoProInteractionFragment.newInstance(currentStream);
            getSupportFragmentManager().beginTransaction().replace(interactionContainer.getId(), goProInteractionFragment, "INTERACTION_GOPRO_FRAGMENT").commit();
            getSupportFragmentManager().executePendingTransactions();

            getSupportFragmentManager().beginTransaction().add(SseEventFragment.newInstance(currentStream), "SSE_GOPRO_FRAGMENT").commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * The SSE fragment is released before it is removed. These commits are not executed
     * immediately, which is why handleStreamEnd builds its stats before calling this method.
     */
    private void removeStreamFragments() {
        SseEventFragment sseFragment = (SseEventFragment) getSupportFragmentManager().findFragmentByTag("SSE_GOPRO_FRAGMENT");
        if(sseFragment != null) {
            sseFragment.release();
            getSupportFragmentManager().beginTransaction().remove(sseFragment).commit();
        }
        Fragment interactionFragment = getSupportFragmentManager().findFragmentByTag("INTERACTION_GOPRO_FRAGMENT");
        if(interactionFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(interactionFragment).commit();
        }
    }

    /**
     * Runs the updater once, right away. While streaming, that sends an update and schedules the
     * next one; otherwise it only removes any pending run.
     */
    void startLocationUpdates() {
        if(locationHandler!=null) {
            locationUpdater.run();
        }
    }

    void stopLocationUpdates() {
        if(locationHandler!=null) {
            locationHandler.removeCallbacks(locationUpdater);
        }
    }

    /**
     * Sends live=true with the current coordinates, or empty strings when publishing is off, the
     * button is deselected or no fix exists. Nothing is sent while currentStream is null, and the
     * reply goes to the bus callback.
     */
    protected void updateStreamLive() {
        Location location = null;
        if(AppPreferences.getPublishLocation() && locationButtonPreStream.isSelected()) {
            location = LocationUtils.getLocation(StreamApplication.getAppContext());
        }
        UpdateStreamInput input = new UpdateStreamInput();
        input.setLive(true);
        if(location!=null) {
            input.setLatitude(String.valueOf(location.getLatitude()));
            input.setLongitude(String.valueOf(location.getLongitude()));
        } else {
            input.setLatitude("");
            input.setLongitude("");
        }
        if (currentStream != null) {
            ServiceClient.getInstance().getStreamService()
                    .updateStream(StreamApiCallbacks.getAuthorizationHeader(),currentStream.getId(),input,StreamApiCallbacks.busCallback());
        }
    }

    /**
     * Disabling during a stream sends one last update. The button is already deselected by then,
     * so that update carries empty coordinates.
     */
    protected void setLocationEnabled(boolean enabled) {
        if(enabled) {
            locationButtonPreStream.setSelected(true);
            startLocationUpdates();
        } else {
            locationButtonPreStream.setSelected(false);
            stopLocationUpdates();
            if(streaming) {
                updateStreamLive();
            }
        }
    }

    protected void setTwitterPostText(boolean isLinkedTwitter){
        if (isLinkedTwitter){
            textTwitterPreStream.setText("Tell my friends on Twitter");
        }else {
            textTwitterPreStream.setText("Don't tell my friends on Twitter");
        }

    }

    /**
     * Linked means a stored token exists and has not expired. onCreate instead checks
     * SocialNetworkUtils.hasValidTwitterSession.
     */
    private boolean isTwitterLinked(){
        TwitterAuthToken tAuthToken = AppPreferences.getTwitterAuthToken();
        return (tAuthToken != null && !tAuthToken.isExpired());
    }

    /**
     * Both intents reopen this activity with SINGLE_TOP, so they reach the running instance
     * through onNewIntent. The kill intent's intent_kill extra is handled in onResume. The
     * notification is ongoing, so it cannot be swiped away, and it uses id 8366, the same id
     * cancelNotification removes.
     */
    private void showStreamingNotification() {
        Intent resumeIntent = new Intent(this, this.getClass());
        resumeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent killIntent = new Intent(this, this.getClass());
        killIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        killIntent.putExtra("intent_kill",true);

        // Distinct request codes keep the two pending intents from being merged
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent kIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 1, killIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder n  = new NotificationCompat.Builder(this)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle("Livecast")
                .setContentText("Streaming from GoPro")
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pIntent)
                .setOngoing(true)
                .addAction(R.drawable.gopro_notification, "Return", pIntent)
                .addAction(R.drawable.clear_x, "End Stream", kIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(8366, n.build());
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(8366);
    }

    /**
     * API 21 and later get the white icon; earlier versions get the standard icon.
     */
    public int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_white : R.drawable.icon;
    }

    /**
     * A server-side termination ends a live stream with code 5. That shows the generic error
     * dialog, and the stats appear on dismiss.
     */
    @com.squareup.otto.Subscribe
    public void terminateStream(StreamTerminatedEvent event) {
        if(streaming) {
            handleStreamEnd(5);
        }
    }

    @com.squareup.otto.Subscribe
    public void networkEvent(WifiConnectionEvent event) {

    }

    /**
     * Returns null when no fragment is attached under the tag. The cast fails if a fragment of
     * another type holds it.
     */
    public GoProInteractionFragment getInteractionFragment() {
        return (GoProInteractionFragment) getSupportFragmentManager().findFragmentByTag("INTERACTION_GOPRO_FRAGMENT");
    }

    /**
     * Runs on the UI thread because the body touches views. finishWhenDone is set first, so while
     * streaming, the error dialog's dismiss closes the activity when there are no stats. When not
     * streaming, only the LOST_CONNECTION_GOPRO error, matched by identity, stops the preview and
     * finishes; other errors leave the screen open with the preview hidden.
     */
    @Override
    public void onError(final Error e) {
        GoProActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GoProActivity.this,"Go Pro Connection Lost",Toast.LENGTH_LONG).show();
                mPreviewSurface.setVisibility(View.INVISIBLE);
                finishWhenDone = true;
                if(streaming) {
                    handleStreamEnd(5);
                } else {
                    if(e == GoProWrapper.LOST_CONNECTION_GOPRO) {
                        if(goProWrapper!=null) {
                            goProWrapper.stopPreview();
                        }
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onFoundGoPro(String ssid) {
        // The record controls appear only after the wrapper reports a camera.
        recordButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The result is always recorded and the timeout is removed, but the rest happens only if a
     * record tap is still waiting. After the timeout has run, waitingForLte is false, so a late
     * report only updates lteAvailable. startStream runs on the UI thread, and with foundLTE false
     * it shows the unavailable toast and sends no request.
     */
    @Override
    public void onLTEAvailable(boolean foundLTE) {
        lteAvailable = foundLTE;
        if(lteHandler!=null) {
            lteHandler.removeCallbacks(lteTimeoutRunnable);
        }
        if(waitingForLte) {
            waitingForLte = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startStream();
                }
            });

            // The location preference is applied again, the same way as in onCreate. Without
            // device location, the preference is forced off.
            LocationUtils.startLocationUpdates(StreamApplication.getAppContext());
            if(LocationUtils.isLocationEnabled(StreamApplication.getAppContext()) && AppPreferences.getPublishLocation()) {
                setLocationEnabled(true);
            } else {
                if(AppPreferences.getPublishLocation()) {
                    AppPreferences.setPublishLocation(false);
                    setLocationEnabled(false);
                }
                Log.v("Location Enabled", "false");
            }
        }
    }

    /**
     * The toggle is driven by the stored preference, not by the button's state. Turning it on
     * requires a linked Twitter token; otherwise a dialog is stored in alertDialog so that onPause
     * can dismiss it.
     */
    @OnClick(R.id.button_twitter_autopost)
    void twitterAutopost() {
        boolean switchOn = AppPreferences.isAutopostTwitter();
        boolean toggle;
        if(!switchOn) {
            toggle = true;
        } else {
            toggle = false;
        }

        if(toggle) {
            if(isTwitterLinked()) {
                AppPreferences.setAutopostTwitter(true);
                twitterAutopostButton.setSelected(true);
                setTwitterPostText(true);
            } else {
                alertDialog = new AlertDialog.Builder(context2).setTitle("Account Not Linked")
                        .setMessage("You must link your Twitter account before connecting to GoPro.")
                        .setPositiveButton("Dimiss", null)
                        .create();
                alertDialog.show();
            }
        } else {
            AppPreferences.setAutopostTwitter(false);
            twitterAutopostButton.setSelected(false);
            setTwitterPostText(false);
        }
    }

}
