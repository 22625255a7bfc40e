/*
 * Runs the camera screen, which switches between a live stream with chat and a recorded reel, on
 * top of fields and helpers held by CaptureBackend. onCreate sets up listeners, gesture detectors,
 * handlers and the chat list, and ends by setting isCreated. onResume registers with the Otto bus,
 * starts the camera and sets up the social network fragment, and onPause unregisters. onStop tears
 * down streaming and recording, and may save or delete the recorded files on background threads.
 * Background work reports back through the main-thread handler by integer keys. The Otto
 * subscriber methods apply chat, mute, stats and stream-termination events to the UI between
 * onResume and onPause.
 */
package com.melrator.stream.Camera;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.melrator.stream.Adapter.ChatRecyclerAdapter;
import com.melrator.stream.Adapter.UserListAdapter2;
import com.melrator.stream.Bus.Otto.Events.NotifyChatEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Common.ApiConfig;
import com.melrator.stream.callback2.FlipAnimationListener;
import com.melrator.stream.callback2.LoadMoreListener;
import com.melrator.stream.callback2.LoadMoreScrollListener;
import com.melrator.stream.Model.ChatMessage;
import com.melrator.stream.Model.ChatResponse;
import com.melrator.stream.Model.Event;
import com.melrator.stream.Model.MuteResponse;
import com.melrator.stream.Model.MuteResponseEvent;
import com.melrator.stream.Model.StreamTerminatedEvent;
import com.melrator.stream.Model.SubscriptionIdsList;
import com.melrator.stream.Model.UnmuteResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.WatchStats;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.CharLimitFilter;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.LocationUtils;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.ArrayList;

/**
 * Activity containing the camera preview from which the user may record a reel or run a live
 * stream with chat.
 * */
public class CaptureActivity extends CaptureBackend implements LoadMoreListener {

    // LOGGING //
    private String logTag = "CAPTURE*ACTIVITY";

    /**
     * Counts consecutive readings outside the accepted angles. It starts at -1 and any accepted
     * reading resets it to 0, so the first warning can need one reading more than later ones.
     */
    private int orientationChangeCount = -1;

    /**
     * Public flag, cleared together with socialNetworkManager when onCreate removes a leftover
     * social network fragment.
     */
    public boolean socialNetworkReady = false;

    int layoutState = 0; // 0 = Keyboard closed prestream, 1 = Keyboard opened, 2 = Keyboard closed mid stream.
    /**
     * Value of the "screen" intent extra, where "reel" opens the screen in reel mode. It stays
     * null when the intent has no extras.
     */
    private String screenExtra;
    // isCreated is set at the end of onCreate and cleared by onStop, isStopped the other way round.
    private boolean isCreated;
    private boolean isStopped;
    /**
     * Holds the bottom state reported by onAtBottomChanged. While it is true, every chat update
     * scrolls to the newest message.
     */
    private boolean autoScrollChat = true;
    /**
     * Set and cleared by onMuteEvent when the current user is muted or unmuted.
     */
    private boolean chatMuted;
    /**
     * Id returned by SoundPool.load for the camera click sample, which SoundPool needs in order to
     * play it.
     */
    private int clickSoundId;

    /**
     * Toggles Twitter autoposting against the stored preference. Turning it on needs a social
     * network manager and an unexpired stored Twitter token. If either is missing, the
     * link-account dialog with id 1 opens and the preference stays off. Turning it off always
     * succeeds. Example: with the preference false and the token expired, autopostOn is true, the
     * first branch fails and the dialog is shown.
     */
    @OnClick(R.id.button_twitter_autopost)
    void twitterAutopost() {

        boolean autopostOn = !AppPreferences.isAutopostTwitter();

        if(autopostOn && socialNetworkManager != null && switchToBackCamera()) {
            AppPreferences.setAutopostTwitter(true);
            twitterAutopostButton.setSelected(true);
            setTwitterPreStreamText(true);
        }

        else if (autopostOn) {
            dialogHelper.createLinkAccountDialog(CaptureActivity.this, 1, false).show();
        }

        else {
            AppPreferences.setAutopostTwitter(false);
            twitterAutopostButton.setSelected(false);
            setTwitterPreStreamText(false);
        }
    }

    /**
     * Same toggle as twitterAutopost, except that turning it on requires social network 4 of the
     * manager to report connected, and the dialog is opened with id 4.
     */
    @OnClick(R.id.button_facebook_autopost)
    void facebookAutopost() {
        boolean autopostOn = !AppPreferences.isAutopostFacebook();

        if(autopostOn && socialNetworkManager != null && socialNetworkManager.getSocialNetwork(4).isConnected()) {
            AppPreferences.setAutopostFacebook(true);
            facebookAutopostButton.setSelected(true);
            setFacebookPreStreamText(true);
        }

        else if (autopostOn) {
            dialogHelper.createLinkAccountDialog(CaptureActivity.this, 4, false).show();
        }

        else {
            AppPreferences.setAutopostFacebook(false);
            facebookAutopostButton.setSelected(false);
            setFacebookPreStreamText(false);
        }
    }

    /**
     * Initializes the activity and starts the threads provided by the capture back-end
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so both fields already point at this activity while the
        // superclass's onCreate runs.
        context = this;
        hostActivity = this;
        super.onCreate(savedInstanceState);

        // Keeps the screen awake and hides the status bar for the whole capture session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        chatMessages = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            screenExtra = extras.getString("screen");
        }

        // Must follow setContentView, because ButterKnife looks up the views and click targets in
        // the inflated layout. It must also come before the lines below that use those views.
        ButterKnife.bind(this);

        dialogHelper = new DialogHelper();
        twitterHelper = new com.twitter.Validator();

        // One detector per touch target: a plain one, then ones tied to the reel indicator, the
        // live indicator and the start toggle. The touch listeners below feed each detector its
        // events.
        gestureDetector = new GestureDetector(this, new TapGestureListener());
        gestureDetectorThird = new GestureDetector(this, new TapGestureListener(reelIndicatorText));
        gestureDetectorSecond = new GestureDetector(this, new TapGestureListener(liveIndicatorText));
        gestureDetectorFourth = new GestureDetector(this, new TapGestureListener(startContainerToggle));

        // Runs from 0 to 1 and drives a FlipAnimationListener built on the live and save start
        // containers. It also notifies toggleAnimatorListener.
        reelColorAnimator = ValueAnimator.ofFloat(0f, 1.0f);
        reelColorAnimator.addUpdateListener(new FlipAnimationListener(liveStartContainer,
                saveStartContainer));

        reelColorAnimator.addListener(toggleAnimatorListener);

        // Returning true consumes every event, including ACTION_DOWN, so the view keeps receiving
        // the rest of each gesture and the detector can recognise complete taps.
        liveIndicatorText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetectorSecond.onTouchEvent(event);
                return true;
            }
        });

        reelIndicatorText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetectorThird.onTouchEvent(event);
                return true;
            }
        });

        startContainerToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetectorFourth.onTouchEvent(event);
                return true;
            }
        });

        // Only the Done action closes the keyboard. Returning false for any other action leaves it
        // to the default handling.
        streamTitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(context, drawerLayout);
                    handled = true;
                }
                return handled;
            }
        });

        // Caps the stream title through a CharLimitFilter with a limit of 86.
        streamTitleEditText.setFilters(new InputFilter[]{new CharLimitFilter(86)});

        // Frame Thread
        prepareStorageThread.start();
        clearStorageThread.start();

        LocationUtils.startLocationUpdates(context);
        if (LocationUtils.isLocationEnabled(context)) {
            Log.v("Location Enabled", "true");
        }

        else {
            // When location services are off, a stored preference to publish location is turned
            // off, so the buttons below show that location is not shared.
            if (AppPreferences.getPublishLocation()) {
                AppPreferences.setPublishLocation(false);
                setLocationSharing(false);
            }
            Log.v("Location Enabled", "false");
        }

        // Sound initialization
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        clickSoundId = soundPool.load(context, R.raw.camera_click, 0);

        cameraManager = new CameraController();

        // Badge on chatBadgeView that shows unreadChatCount. It stays hidden until
        // notifyChatUpdate counts an unread message.
        chatInput =  new com.readystatesoftware.viewbadger.BadgeView(context, chatBadgeView);
        chatInput.setTextColor(getResources().getColor(R.color.white));
        chatInput.setText(Integer.toString(unreadChatCount));
        chatInput.setBadgeBackgroundColor(getResources().getColor(R.color.stream_green));
        chatInput.hide();

        // The transparent scrim keeps the preview visible behind the chat drawer. The drawer is
        // locked closed here and again in onStop.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerListener(new ChatDrawerListener());
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        detailsBox.setVisibility(View.INVISIBLE);

        progressWheel.setVisibility(View.INVISIBLE);

        initCameraView();

        // Location buttons and detail text follow the stored preference, which the check above may
        // have just turned off.
        if (AppPreferences.getPublishLocation()) {
            locationButton.setSelected(true);
            locationButtonPreStream.setSelected(true);

            LocationUtils.startLocationUpdates(context);

            detailLocation.setText(getResources().getString(R.string.determining_location));
        }

        else {
            locationButton.setSelected(false);
            locationButtonPreStream.setSelected(false);
            detailLocation.setText(getResources().getString(R.string.not_sharing_location));
        }

        setupSaveToDevice();
        // The save-to-device toggle and its label reflect the stored preference.
        if(AppPreferences.getSaveReelToDevice()) {
            saveToDevicePreReel.setSelected(true);
            savePreReelText.setText(getResources().getString(R.string.reel_save_locally_true));
        } else {
            saveToDevicePreReel.setSelected(false);
            savePreReelText.setText(getResources().getString(R.string.reel_save_locally_false));
        }


        isCreated = true;

        // Detects the soft keyboard from layout changes: the keypad height is the root view's
        // height minus the height of the visible window frame.
        drawerLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        drawerLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = drawerLayout.getRootView().getHeight();

                        // The visible frame shrinks while the soft keypad is shown.
                        int keypadHeight = screenHeight - r.height();

                        // More than 200 px counts as an open keyboard. Example: a root height of
                        // 1920 and a visible frame of 1100 give 820, so during a stream the chat
                        // input widens to the full drawer width and the snapshot button is hidden.
                        // The width is changed only when layoutState changes, so repeated layout
                        // passes leave it alone.
                        if (keypadHeight > 200 && streaming) {
                            // keyboard is opened
                            if (layoutState != 1) {
                                chatEditText.requestLayout();
                                chatEditText.getLayoutParams().width = drawerLayout.getWidth();
                            }
                            layoutState = 1;
                            snapshotButton.setVisibility(View.GONE);
                        }

                        else if(streaming) {
                            captureButton.setVisibility(View.VISIBLE);
                            captureButtonInnerRing.setVisibility(View.VISIBLE);
                            captureButtonOuterRing.setVisibility(View.VISIBLE);
                            snapshotButton.setVisibility(View.VISIBLE);
                            if (layoutState != 2) {
                                chatEditText.requestLayout();
                                chatEditText.getLayoutParams().width = chatRecyclerView.getWidth();
                            }
                            layoutState = 2;
                        }

                        else {
                            layoutState = 0;
                        }
                    }
                });

        // Opens in reel mode, at layout state 3, when the intent asked for "reel" or the user is
        // in an event. Otherwise it opens in stream mode at layout state 0.
        if((screenExtra != null && screenExtra.equals("reel")) || AppPreferences.isInEvent()) {
            reelColorAnimator.start();
            stopRecordAnimation(RecordType.REEL);
            applyLayoutState(3);
            // Posted to the view's queue so the height is read after the column has been laid out,
            // not during onCreate. Example: a height of 300 px moves the column down by 100.
            textIndicatorColumn.post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator.ofFloat(textIndicatorColumn, "translationY", 0f, textIndicatorColumn.getHeight() / 3).start();
                }
            });
        }

        else {
            stopRecordAnimation(RecordType.STREAM);
            applyLayoutState(0);
        }

        // The Send action hides the keyboard and posts the message, the same steps the send button
        // below takes.
        chatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard(context, drawerLayout);
                    sendChatMessage();
                    handled = true;
                }
                return handled;
            }
        });

        chatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left, as maxChatLength minus the current text length.
                // Typing the 20th character shows maxChatLength minus 20.
                messageLimit.setText(Integer.toString(maxChatLength - chatEditText.getText()
                        .length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(context, drawerLayout);
                sendChatMessage();
            }
        });

        // Shows a warning frame while the device is held at an unsupported angle
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int degrees) {
                orientationDegrees = degrees;
                // Readings from 180 to 315 degrees count as accepted, as does -1, which
                // OrientationEventListener reports when the orientation is unknown, for example
                // when the device lies flat. An accepted reading resets the counter and removes
                // any warning.
                if ((degrees <= 315 && degrees >= 180) || degrees == -1) {
                    orientationChangeCount = 0;
                    if (orientationWarningFrame.getVisibility() == View.VISIBLE) {
                        orientationWarningFrame.setVisibility(View.GONE);
                        uiLayout.setVisibility(View.VISIBLE);
                    }
                }

                else if (degrees >= 325 || degrees <= 170) {
                    orientationChangeCount++;

                    // The warning appears once more than five readings have been counted in a row.
                    // Example: from a count of 0, readings of 10, 20, 30, 40, 50 and 60 raise it
                    // to 6 and show the frame.
                    if ((orientationChangeCount > 5 || orientationChangeCount == -1) &&
                            orientationWarningFrame.getVisibility() == View.GONE) {

                        // The warning only covers preview layouts 0, 3, 6 and 7, and is skipped
                        // when orientationWarningDismissed is set.
                        if((currentLayoutState == 0 || currentLayoutState == 6 || currentLayoutState == 3 || currentLayoutState == 7) &&
                                !orientationWarningDismissed) {
                            orientationWarningFrame.setVisibility(View.VISIBLE);
                            uiLayout.setVisibility(View.GONE);
                        }

                    }
                }
            }
        };

        // All of these handlers are created on the main thread, so anything posted to them runs
        // there.
        timerHandler = new Handler();
        locationHandler = new Handler();
        storageHandler = new Handler();

        // Receives commands from background threads as the Bundle int "key". Keys 2 and 3 stop the
        // stream with that code, 9 re-enables the capture button, and 10 shows the "toast" string
        // at the bottom of the screen. Any other key is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final Bundle b = msg.getData();
                int command = b.getInt("key");

                switch (command) {
                case 2:
                    stopStream(2);
                    break;

                case 3:
                    stopStream(3);
                    break;

                case 9:
                    captureButton.setEnabled(true);
                    break;

                case 10:
                    toast = Toast.makeText(context, b.getString("toast"), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                    break;
                }
            }
        };

        clipHandler = new Handler();
        // Reposts itself every 50 ms (20 progress updates a second) while recorderRunning is true; the
        // loop ends once recorderRunning turns false.
        clipCreatedRunnable = new Runnable() {
            @Override
            public void run() {
                if (recorderRunning) {
                    updateReelProgress(true);
                    clipHandler.postDelayed(this, 50);
                }
            }
        };

        reelToast = Toast
                .makeText(context, "Video must be at least 3 seconds,", Toast.LENGTH_SHORT);
        // Built once in onCreate and placed at the top centre, so later code can show the same
        // toast again.
        reelToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

        // Stacking from the end keeps the newest messages at the bottom. The scroll listener
        // reports back to this activity, which acts as its LoadMoreListener.
        chatLayoutManager = new LinearLayoutManager(context);
        chatLayoutManager.setStackFromEnd(true);
        chatScrollListener = new LoadMoreScrollListener(chatRecyclerView,
                chatLayoutManager);
        chatScrollListener.setLoadMoreListener(this);
        chatRecyclerView.setLayoutManager(chatLayoutManager);
        // The adapter is handed the chatMessages list created at the start of onCreate.
        chatAdapter = new ChatRecyclerAdapter(chatMessages, 2, (CaptureActivity) context, this);
        chatRecyclerView.setAdapter(chatAdapter);
        chatRecyclerView.addOnScrollListener(chatScrollListener);
        likedUsers = new ArrayList<>();

        // Remove any leftover social network fragment
        Fragment socialNetworkFragment = getSupportFragmentManager().findFragmentByTag(
                "SOCIAL_NETWORK_TAG");

        // executePendingTransactions completes the removal at once, so findFragmentByTag in
        // onResume finds nothing and builds a fresh manager.
        if (socialNetworkFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(socialNetworkFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
            socialNetworkManager = null;
            socialNetworkReady = false;
        }

        // Restores the autopost buttons from stored preferences. onResume may turn them off again
        // when the accounts are not linked.
        if(AppPreferences.isAutopostTwitter()) {
            twitterAutopostButton.setSelected(true);
            setTwitterPreStreamText(true);
        }

        if(AppPreferences.isAutopostFacebook()) {
            facebookAutopostButton.setSelected(true);
            setFacebookPreStreamText(true);
        }

        Log.v(logTag, "onCreate Stopping");
    }

    // True when a Twitter token is stored and has not expired
    private boolean switchToBackCamera() {
        TwitterAuthToken token = AppPreferences.getTwitterAuthToken();
        if(token != null && !token.isExpired()) return true;
        else return false;
    }

    /**
     * Initializes the social network manager and clears the Twitter and Facebook autopost
     * settings when those accounts are not linked
     * */
    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so Otto events arrive only while the
        // activity is in the foreground.
        OttoBusProvider.register(this);
        isStopped = false;

        // Set to true on every resume. onStop clears it only while recording is active, so file
        // cleanup runs only for a recording that the stop interrupts.
        skipFileCleanup = true;

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        // Without a logged-in user and an OAuth token, the activity finishes.
        if (AppPreferences.isUserLoggedIn() &&
                (AppPreferences.getOAuthToken() != null)) {

            // Once onStop has cleared isCreated and no camera exists, the activity relaunches
            // itself and finishes, so a fresh onCreate rebuilds everything. If the activity is
            // still created, a missing camera is simply started.
            if(!isCreated && camera == null) {
                Intent intent = new Intent(context, CaptureActivity.class);
                startActivity(intent);
                finish();
            }

            else if (camera == null) {
                camera = cameraManager.startCamera(context);
            }
        }

        else {
            finish();
        }

        // Initialize social network if not initialized before
        socialNetworkManager = (com.github.gorbin.asne.core.SocialNetworkManager) getSupportFragmentManager().findFragmentByTag("SOCIAL_NETWORK_TAG");
        if (socialNetworkManager == null) socialNetworkManager = new com.github.gorbin.asne.core.SocialNetworkManager();
        else {
            return;
        }

        // A new manager gets the Facebook network and is added as a fragment under the tag that
        // onCreate and this method search for.
        com.github.gorbin.asne.facebook.FacebookSocialNetwork fbNetwork = new com.github.gorbin.asne.facebook.FacebookSocialNetwork(socialNetworkManager, this,
                ApiConfig.FACEBOOK_PERMISSIONS);
        socialNetworkManager.addSocialNetwork(fbNetwork);
        getSupportFragmentManager().beginTransaction().add(socialNetworkManager, "SOCIAL_NETWORK_TAG")
                .commit();

        // Autopost settings are cleared for accounts that cannot be used: Twitter without a valid
        // token, and network 4 when it is not connected.
        if(!switchToBackCamera()) {
            AppPreferences.setAutopostTwitter(false);
            twitterAutopostButton.setSelected(false);
        }

        if(!socialNetworkManager.getSocialNetwork(4).isConnected()) {
            AppPreferences.setAutopostFacebook(false);
            facebookAutopostButton.setSelected(false);
        }
    }

    /**
     * Disable the orientation listener when not in focus.
     * */
    @Override
    protected void onPause() {
        super.onPause();

        // Stops sensor callbacks while the activity is not in the foreground.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }

        OttoBusProvider.unregister(this);
    }

    /**
     * Stops streaming, recording and their resources, then saves or deletes the recorded files
     * */
    @Override
    protected void onStop() {
        Log.v("ON STOP", "Starting");

        // Locked closed before teardown begins, and again after resetChat below.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // End pending chat asyncs if they exist
        endChat();

        // Must run before recording is cleared below, because this flag decides whether the file
        // cleanup block runs.
        if (recording) skipFileCleanup = false;

        // Ends an active clip recording and makes the Next and Discard buttons clickable again.
        if(recorderRunning) {
            // recorderRunning takes the result of stopping, which also ends the clipCreatedRunnable
            // loop.
            recorderRunning = stopClip();
            nextButton.setClickable(true);
            discardButton.setClickable(true);
        }

        recording = false;
        streaming = false;

        progressWheel.setVisibility(View.INVISIBLE);
        liveBar.setVisibility(View.INVISIBLE);
        detailsBox.setVisibility(View.INVISIBLE);

        // recordMode 1 resets the reel animation; any other value resets the stream animation.
        if (recordMode == 1) stopRecordAnimation(RecordType.REEL);
        else stopRecordAnimation(RecordType.STREAM);

        isCreated = false;
        isStopped = true;

        stopLocationUpdates();
        resetTimer();
        resetStreamStats();

        if(toast != null) toast.cancel();

        // The media recorder, audio recorder, writer, encoder and stream encoder are each stopped.
        // The null checks cover parts that were never created in this session.
        cameraManager.releaseMediaRecorder();
        cameraManager.stopRecorder();

        if (audioOnlyRecorder != null) audioOnlyRecorder.stop();
        if (audioWriter != null) audioWriter.stop();
        if (audioEncoder != null) audioEncoder.stop();

        if (streamEncoder != null) streamEncoder.stopEncoding();

        // Duration is measured at the end of teardown. Without a start time it is 0, which sends
        // the files to deletion. Example: a start of 10000 and a stop of 14000 give 4000 ms, also
        // below the more than 5000 ms that saving needs.
        stopTimeMs = System.currentTimeMillis();
        if (startTimeMs != 0) {
            streamDurationMs = stopTimeMs - startTimeMs;
        }

        else {
            streamDurationMs = 0;
        }

        // Clean up video files
        if (!skipFileCleanup) {
            // Runs off the main thread; UI feedback goes through handler key 10.
            Runnable saveRunnable = new Runnable() {
                @Override
                public void run() {

                    // Nothing happens unless saving is enabled, saving is allowed and output files
                    // exist.
                    if (saveToDevice && isSaveAllowed() && outputFiles != null) {

                        // Longer than five seconds: handler key 10 tells the user the target file
                        // name, then another thread muxes the audio and video files into the
                        // output file.
                        if (streamDurationMs > 5000) {

                            // Notify user of file creation
                            Message msgObj = handler.obtainMessage();
                            Bundle b = new Bundle();

                            b.putInt("key", 10);
                            b.putString("toast", "Saving video to: DCIM/Camera/"
                                    + outputFiles.getOutputFile().getName());
                            msgObj.setData(b);
                            handler.sendMessage(msgObj);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    videoMuxer = new VideoMuxer(outputFiles.getAudioFile(),
                                            outputFiles
                                                    .getVideoFile(), outputFiles.getOutputFile());
                                    videoMuxer.mux();
                                }
                            }).start();

                        }

                        else {
                            Log.v("On Stop Delete", "True");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        outputFiles.getAudioFile().delete();
                                        outputFiles.getVideoFile().delete();
                                        outputFiles.getOutputFile().delete();
                                    } catch (Exception e) {

                                    }
                                }
                            }).start();
                        }
                    }
                }
            };

            Thread saveThread = new Thread(saveRunnable);
            saveThread.start();
        }


        // Clearing the stream id means a later StreamTerminatedEvent no longer matches.
        streamId = null;
        captureButton.setEnabled(true);
        resetChat();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // recordMode 0 returns to layout state 0 and any other value to 3, the same starting
        // states that onCreate chooses.
        if (recordMode == 0) applyLayoutState(0);
        else applyLayoutState(3);

        super.onStop();
    }

    /**
     * The checks run in order. A pending request with the progress wheel showing is aborted. A
     * stream with the wheel still showing is stopped with code 7. A running stream asks for
     * confirmation in a dialog that outside taps cannot dismiss. Layout state 4 discards the
     * recorded clips. Only otherwise is the activity left.
     */
    @Override
    public void onBackPressed() {
        Log.v(logTag, "onBackPressed Starting");

        if (!streaming && progressWheel.getVisibility() == View.VISIBLE) {
            abortStreamRequest(true);
            resetStreamStats();
        }

        else if (progressWheel.getVisibility() == View.VISIBLE && streaming) {
            stopStream(7);
        }

        else if (streaming) {
            android.support.v7.app.AlertDialog dialog = DialogHelper.createStopStreamingDialog(this,
                    context);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        else if (currentLayoutState == 4) {
            discardClips();
        }

        else {
            super.onBackPressed();
        }

        Log.v(logTag, "onBackPressed Finishing");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Releases the camera
     * */
    @Override
    public void onDestroy() {
        Log.v(logTag, "onDestroy Starting");

        super.onDestroy();
        releaseCamera();
        dialogHelper = null;
        Log.v(logTag, "onDestroy Stopping");
    }

    /**
     * Stores the received subscription ids and rebuilds the likes list adapter
     *
     * @param subscriptionIdsList Ids the user is subscribed to
     */
    @Subscribe
    public void onSubscriptionIdsReceived(SubscriptionIdsList subscriptionIdsList) {
        // Each received id is appended to subscriptionIds. Every event then builds a new likes
        // adapter over likedUsers and the ids.
        for (String id : subscriptionIdsList.getSubscribedTo()) {
            subscriptionIds.add(id);
        }

        likesAdapter = new UserListAdapter2(
                (android.support.v7.app.AppCompatActivity) context,
                R.layout.user_like_container_small, likedUsers, subscriptionIds);
        viewLikesContainerListView.setAdapter(likesAdapter);

    }

    /**
     * Used to adjust chat recycler for single or group received chat messages
     */
    @Subscribe
    public void notifyChatUpdate(NotifyChatEvent notifyChatEvent) {
        // The whole update holds the chatMessages lock, and any exception is logged instead of
        // propagating back to the bus.
        try {
            synchronized (chatMessages) {
                if (chatAdapter != null) {
                    int firstVisiblePosition = chatLayoutManager
                            .findFirstVisibleItemPosition();
                    View v = chatLayoutManager.getChildAt(0);

                    // Keeps the scroll position when an item has been replaced
                    if (notifyChatEvent.isItemReplaced() && firstVisiblePosition > 0 && v != null) {
                        int offsetTop = v.getTop();
                        chatAdapter.notifyDataSetChanged();

                        if (firstVisiblePosition - 1 >= 0 && chatAdapter.getItemCount() > 0) {
                            chatLayoutManager.scrollToPositionWithOffset(firstVisiblePosition - 1,
                                    offsetTop);
                        }
                    }

                    else {
                        chatAdapter.notifyDataSetChanged();
                    }
                }

                // Reason 0, or an at-bottom state reported by onAtBottomChanged, scrolls to
                // the newest message.
                if (notifyChatEvent.getReason() == 0 || autoScrollChat) {
                    chatLayoutManager.smoothScrollToPosition(chatRecyclerView,
                            null, chatMessages.size() - 1);
                }

                // A message counts as unread only for reason 1 while the drawer is closed. The
                // counter then grows and the badge shows the new number.
                if (notifyChatEvent.getReason() == 1 && !drawerLayout.isDrawerOpen(Gravity.START)) {
                    unreadChatCount++;
                    chatInput.setText(Integer.toString(unreadChatCount));
                    chatInput.show();
                }

            }

        }

        catch (Exception e) {
            Log.e(logTag, "notifyChatUpdate failed", e);
        }

    }

    public void updateWatchStats(WatchStats watchStats) {
        // Null stats are ignored. The view count fills viewersText and currentViewers, the unique
        // count fills totalViewers, and the like count fills likesText and detailLikes.
        if (watchStats != null) {
            Log.v("Updating stats", "True");
            viewersText.setText(Integer.toString(watchStats.getViewCnt()));
            likesText.setText(Integer.toString(watchStats.getLikeCnt()));
            currentViewers.setText(Integer.toString(watchStats.getViewCnt()));
            totalViewers.setText(Integer.toString(watchStats.getUniqueCnt()));
            detailLikes.setText(Integer.toString(watchStats.getLikeCnt()));
        }
    }

    // Updates the like count and refreshes the liked users list if its adapter exists.
    public void updateLikeCount(int updatedLikeCount) {
        if (currentWatchStats != null) {
            currentWatchStats.setLikeCnt(updatedLikeCount);
            updateWatchStats(currentWatchStats);
        }

        // Locks likedUsers, the list the likes adapter was built on, while the adapter is
        // refreshed.
        synchronized (likedUsers) {
            if (likesAdapter != null) likesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the view count / unique view count.
     *
     * @param viewCountTotal Total amount of views
     */
    public void updateViewCounts(int viewCountTotal, int uniqueViewCountTotal) {
        // Ignored until currentWatchStats exists. Both counts are written into it before the views
        // are refreshed.
        if (currentWatchStats != null) {
            currentWatchStats.setViewCnt(viewCountTotal);
            currentWatchStats.setUniqueCnt(uniqueViewCountTotal);
            updateWatchStats(currentWatchStats);
        }
    }

    /**
     * Notifies user of successful mute
     */
    @Subscribe
    public void onMuteResponse(MuteResponse muteResponse) {
        // Success shows a short toast; failure shows a longer one asking to try again.
        if (muteResponse.getSuccess()) {
            Toast.makeText(context, "User mute successful", Toast.LENGTH_SHORT).show();
        }

        else {
            Toast.makeText(context, "Failed to mute user. Please try again",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Notifies user of successful unmute
     */
    @Subscribe
    public void onUnmuteResponse(UnmuteResponse unmuteResponse) {
        if (unmuteResponse.getSuccess()) {
            Toast.makeText(context, "Unmuted user", Toast.LENGTH_SHORT).show();
        }

        else {
            Toast.makeText(context, "Failed to unmute user. Please try again",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the send button and reports a failed chat post
     *
     * @param chatResponse Chat message response object
     */
    @Subscribe
    public void onChatPostResponse(ChatResponse chatResponse) {
        // The send button is restored and the progress indicator hidden on every response, whether
        // it succeeded or failed.
        sendChat.setVisibility(View.VISIBLE);

        sendProgress.setVisibility(View.GONE);
        if (!chatResponse.getSuccess()) {
            Toast.makeText(this, "Message failed to post",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the stream when the backend terminates the current stream
     *
     * @param streamTerminatedEvent Object containing streamId
     */
    @Subscribe
    public void onStreamTerminatedEvent(StreamTerminatedEvent streamTerminatedEvent) {
        // Only the current stream is stopped, with code 5. After onStop clears streamId, no event
        // matches.
        if (streamTerminatedEvent.getStreamId().equals(streamId))
            stopStream(5);
        else
            Log.v("stop already detected", "True");
    }

    /**
     * Enables or disables sending chat messages when the current user is unmuted or muted
     */
    @Subscribe
    public void onMuteEvent(MuteResponseEvent muteResponseEvent) {
        // Only events for the logged-in user's id apply. Muting also closes the keyboard before
        // chat is disabled.
        if (muteResponseEvent.getUserId().equals(AppPreferences.getUser().getId())) {
            if (muteResponseEvent.getMuted()) {
                chatMuted = true;
                hideKeyboard(context, drawerLayout);
                setChatEnabled(false);
            }

            else {
                chatMuted = false;
                setChatEnabled(true);
            }
        }
    }

    /**
     * Returns to the matching preview layout state.
     * */
    @Subscribe
    public void receiveEvent(Event event) {
        // Only preview states 0 and 3 change, to 6 and 7 respectively. Any other state ignores the
        // event.
        if(currentLayoutState == 0) applyLayoutState(6);
        else if (currentLayoutState == 3) applyLayoutState(7);
    }

    /**
     * Returns the chatMessages list itself, the same list that was passed to the chat adapter.
     */
    public ArrayList<ChatMessage> isFacebookConnected() {
        return chatMessages;
    }

    /**
     * Returns the likedUsers list itself, the same list the likes adapter is built on.
     */
    public ArrayList<User> createAudioEncoder() {
        return likedUsers;
    }

    /**
     * Called by the chat scroll listener. The value decides whether notifyChatUpdate scrolls to
     * the newest message.
     */
    @Override
    public void onAtBottomChanged(boolean atBottom) {
        autoScrollChat = atBottom;
    }
}
