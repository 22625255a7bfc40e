/*
 * Runs the stream playback screen: it shows a video fragment and a chat fragment for the Stream
 * passed in the intent, adds a stream event fragment, and fills a toolbar with the streamer's
 * photo, name, location and a subscribe button. Chat text goes through isFacebookConnected to the
 * chat service. Replies and live updates such as mute, kill, moderator and termination events come
 * back as Otto bus events, which are received only while the activity is registered between
 * onResume and onPause. Layout listeners watch for the soft keyboard. In portrait they resize the
 * video; in landscape they resize the chat box and post StreamUpdateEvents. Fragments are looked
 * up by their class-name tags, so the tags used when adding them must match every lookup.
 */
package com.melrator.stream.Playback;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.Events.NotifyChatEvent;
import com.melrator.stream.Bus.Otto.Events.StreamUpdateEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Bus.sse.SseEventFragment2;
import com.melrator.stream.Common.ApiConfig;
import com.melrator.stream.Model.ChatMessageInput;
import com.melrator.stream.Model.ChatResponse;
import com.melrator.stream.Model.MuteResponseEvent;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.StreamKilledResponse;
import com.melrator.stream.Model.StreamTerminatedEvent;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserModeratorResponse;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Views.CircularProgressView;
import com.melrator.stream.share.ShareActivity;
import com.melrator.stream.callback.DoneListener;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class PlaybackActivity extends ShareActivity implements DoneListener {
    /**
     * Maximum chat length used only for the remaining-characters counter; typing 150 characters
     * shows "50".
     */
    private static int chatCharLimit = 200;
    @Bind(R.id.chat_container)
    FrameLayout chatContainer;
    /**
     * Stream being watched, taken from the intent on first launch and from saved state after
     * recreation; most handlers read its id, owner and location.
     */
    Stream stream;
    public DrawerLayout drawerLayout;
    RelativeLayout sideDrawer;
    ImageButton subscribeButton;
    public SocialNetworkManager socialNetwork;
    private LinearLayout subscribeContainer;
    private ImageView profilePhoto;
    private TextView locationText;
    private TextView usernameText;
    private LinearLayout videoContainer;
    private EditText chatEdit;
    private ImageView submitButton;
    private CircularProgressView sendLoading;
    private TextView limitText;
    private LinearLayout chatInput;
    private View rootView;
    private ChatFragment chatFragment;
    private VideoFragment videoFragment;
    private DialogHelper loginHelper;
    /**
     * Read once in onCreate; decides whether chat and subscribe actions go ahead or open the
     * login/sign-up dialog.
     */
    private boolean loggedIn;
    /**
     * Kept across recreation through onSaveInstanceState, so a muted user stays blocked after a
     * rotation.
     */
    private boolean mutedFromChat = false;
    /**
     * Once true, both send paths show a toast instead of posting; it is set by
     * onStreamTerminatedEvent or setStreamEnded and saved with the instance state.
     */
    public boolean streamEnded = false;

    AlertDialog loginDialog = null;

    /**
     * Portrait keyboard flags: keyboardVisible and keyboardHidden make each show or hide
     * transition act once, even though the layout listener fires many times.
     */
    private boolean keyboardVisible = false;

    private boolean keyboardHidden = false;

    /**
     * Set by SideDrawerListener once the drawer slides past 0.2 of its width; read when the drawer
     * settles.
     */
    protected boolean drawerOpened = false;

    /**
     * Landscape keyboard state: 0 at start, 1 after a keyboard-shown pass, 2 after a
     * keyboard-hidden pass, so each transition posts its event once.
     */
    int keyboardState = 0;

    boolean firstRun = true;

    /**
     * Becomes true only when the social network manager created in onResume finishes initializing.
     */
    public boolean authCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_playback);

        ButterKnife.bind(this);
        context = this;
        loginHelper = new DialogHelper();

        // After recreation the fragment manager restores the chat, video and event fragments
        // itself. Because of this, chatFragment and videoFragment stay null, and the getters fall
        // back to tag lookups.
        if (savedInstanceState != null) {
            streamEnded = savedInstanceState.getBoolean("streamEnded");
            mutedFromChat = savedInstanceState.getBoolean("mutedFromChat");
            stream = (Stream) savedInstanceState.getSerializable("stream");
            firstRun = savedInstanceState.getBoolean("firstRun", true);
        } else {
            stream = (Stream) getIntent().getSerializableExtra("stream");
            // Fragments needed to set up a stream: chat, video and the stream event fragment

            chatFragment = ChatFragment.newInstance(stream);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.chat_container, chatFragment, ChatFragment.class.getName())
                    .commit();

            videoFragment = VideoFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.video_container, videoFragment, VideoFragment.class.getName())
                    .commit();

            getSupportFragmentManager().beginTransaction()
                    .add(SseEventFragment2.newInstance(stream), SseEventFragment2.class.getName())
                    .commit();
        }

        loggedIn = AppPreferences.isUserLoggedIn();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        profilePhoto = (ImageView) findViewById(R.id.toolbar_profile_photo);
        locationText = (TextView) findViewById(R.id.toolbar_location);
        usernameText = (TextView) findViewById(R.id.toolbar_username);
        subscribeContainer = (LinearLayout) findViewById(R.id.toolbar_subscribe);
        sideDrawer = (RelativeLayout) findViewById(R.id.sideDrawer);
        subscribeButton = (ImageButton) findViewById(R.id.button_subscribe);
        // Hidden for the streamer's own stream and for logged-out users, and shown when logged in
        // and not yet subscribed. A logged-in, already-subscribed user keeps the layout's default
        // visibility.
        if (stream.getUserId().equals(AppPreferences.getUser().getId()) && subscribeButton != null) {
            subscribeButton.setVisibility(View.GONE);
        } else if (!stream.getIsSessionUserSubscribed() && subscribeButton != null && loggedIn) {
            subscribeButton.setVisibility(View.VISIBLE);
        } else if (subscribeButton != null && !loggedIn) {
            subscribeButton.setVisibility(View.GONE);
        }

        if (subscribeButton != null) {
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loggedIn) {
                        if (!stream.getUserId().equals(AppPreferences.getUser().getId())) {
                            ServiceClient.getInstance().getUserService().subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), stream.getUserId(), StreamApiCallbacks.subscribeToUserCallback(stream.getUserId()));
                            // The button is hidden as soon as the request is sent, without waiting
                            // for the callback's result.
                            subscribeButton.setVisibility(View.GONE);
                        }
                    } else {
                        loginHelper.showLoginSignupDialog((AppCompatActivity) context);
                    }
                }
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (subscribeContainer != null) {
            subscribeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a User from the stream's owner fields so the profile dialog can open
                    // without fetching the user.
                    User user = new User();
                    user.setId(stream.getUserId());
                    user.setUsername(stream.getUsername());
                    user.setProfilePicUrl(stream.getUserProfilePicUrl());
                    user.setIsSessionUserSubscribed(stream.getIsSessionUserSubscribed());
                    ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(user);
                    profileDialogFragment.show(getSupportFragmentManager(), "profileDialogFragment");

                }
            });
        }

        if (drawerLayout != null) {
            drawerLayout.setDrawerListener(new SideDrawerListener());
            // A transparent scrim keeps the video visible behind the open drawer.
            drawerLayout.setScrimColor(getResources().getColor(R.color.transparent));
        }

        chatEdit = (EditText) findViewById(R.id.chat_edit_text);
        submitButton = (ImageView) findViewById(R.id.submit_message);
        sendLoading = (CircularProgressView) findViewById(R.id.send_loading);
        limitText = (TextView) findViewById(R.id.limit);

        // Applies a mute state restored from the bundle before any input handlers are attached.
        if (mutedFromChat) {
            setChatEnabled(false);
        } else {
            setChatEnabled(true);
        }


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!streamEnded) {
                    isFacebookConnected();
                } else {
                    Toast.makeText(context, "The stre.am has ended. Chat messages are no longer being accepted", Toast.LENGTH_LONG).show();

                }
            }
        });

        // The keyboard Send action follows the same path as the submit button and reports the
        // action as handled, so the editor does nothing further with it.
        chatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!streamEnded) {
                        isFacebookConnected();
                    } else {
                        Toast.makeText(context, "The stre.am has ended. Chat messages are no longer being accepted", Toast.LENGTH_LONG).show();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        chatEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes remaining characters from the full text on every change.
                limitText.setText(Integer.toString(chatCharLimit - chatEdit.getText().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // rootView, chatInput and videoContainer are assigned only in portrait, so later code
        // checks rootView to tell which layout is active.
        if (isPortrait()) {
            // used for the soft keyboard listener
            chatInput = (LinearLayout) findViewById(R.id.chat_input);
            videoContainer = (LinearLayout) findViewById(R.id.video_fragment_container);
            rootView = findViewById(R.id.rootView);

            // keyboard listeners:  attached to topmost element in content view
            if (rootView != null) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Point size = new Point();
                        getWindowManager().getDefaultDisplay().getSize(size);
                        // Gap between the display height and the root view height; on a 1920-pixel
                        // display with the root at 1100, the gap is 820, above 200, so the
                        // keyboard counts as shown. With the root at 1850 the gap is 70, so the
                        // keyboard counts as hidden.
                        int statusBarHeight = size.y - rootView.getHeight();
                        keyboardState = 0;

                        if (statusBarHeight > 200) {
                            // Keyboard showing. WARNING: This gets called multiple times!
                            keyboardHidden = false;

                            if (!keyboardVisible) {
                                VideoFragment videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag(VideoFragment.class.getName());
                                // Passes the shrunken root height to the video fragment while the
                                // keyboard covers the lower screen.
                                videoFragment.resizeVideo(rootView.getHeight());

                            }

                            keyboardVisible = true;
                        } else {
                            // Keyboard hidden. WARNING: This gets called multiple times!
                            keyboardVisible = false;
                            if (!keyboardHidden) {
                                VideoFragment videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag(VideoFragment.class.getName());
                                // Passing 0 undoes the keyboard resize. The chat is then scrolled
                                // to the bottom so the latest messages stay in view after the
                                // keyboard closes.
                                videoFragment.resizeVideo(0);
                                videoContainer.requestLayout();
                                ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
                                if (chatFragment != null) {
                                    chatFragment.scrollToBottom();
                                }
                            }
                            keyboardHidden = true;
                        }
                    }
                });
            }


            // Loads the streamer's picture cropped to a circle, showing the default profile icon
            // until it arrives.
            Picasso.with(context)
                    .load(stream.getUserProfilePicUrl())
                    .transform(new CircleTransform())
                    .placeholder(getResources().getDrawable(R.drawable.icon_profile_default))
                    .into(profilePhoto);


            // Raises the photo above its toolbar siblings; the toolbar is then laid out and
            // redrawn so the new order shows.
            profilePhoto.bringToFront();
            toolbar.requestLayout();
            toolbar.invalidate();


            usernameText.setText(stream.getUsername());

            if (locationText != null) {
                if (stream.getStreamLocation() != null && stream.getStreamLocation().length() > 0) {
                    locationText.setVisibility(View.VISIBLE);
                    locationText.setText(stream.getStreamLocation());
                } else if (locationText != null) {
                    locationText.setVisibility(View.GONE);
                }
            }
        } else {

            if (drawerLayout != null) {
                drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        //r will be populated with the coordinates of your view that area still visible.
                        drawerLayout.getWindowVisibleDisplayFrame(r);

                        // Root view height minus the visible frame height; on a 1080-pixel-tall
                        // root with a visible frame of 500, the difference is 580, so the keyboard
                        // counts as shown.
                        int heightDiff = drawerLayout.getRootView().getHeight() - r.height();
                        // WARNING: This gets called multiple times!
                        if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
                            if (keyboardState != 1) {
                                keyboardState = 1;
                                OttoBusProvider.getInstance().post(new StreamUpdateEvent(8));
                                chatEdit.requestLayout();
                                // With the keyboard up the chat box spans the drawer's full width.
                                chatEdit.getLayoutParams().width = drawerLayout.getWidth();
                            }
                        } else {
                            if (keyboardState != 2) {
                                keyboardState = 2;
                                OttoBusProvider.getInstance().post(new StreamUpdateEvent(9));
                                chatEdit.requestLayout();
                                // Back to a fixed 290dp; on a screen with density 2.0 this is 580
                                // pixels.
                                int convPixels = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        290.0F,
                                        getResources().getDisplayMetrics());
                                chatEdit.getLayoutParams().width = convPixels;
                            }
                        }
                    }
                });
            }
        }

        // Drops any social network fragment restored from saved state. executePendingTransactions
        // applies the removal now, so onResume's tag lookup finds nothing and builds a fresh
        // manager.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SocialNetworkManager.class.getName());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            getSupportFragmentManager().executePendingTransactions();
            socialNetwork = null;
            authCompleted = false;
        }

        // Runs after setChatEnabled(true) so that its non-focusable state wins; a tap on the box
        // then opens the login dialog instead of the keyboard.
        if (!loggedIn) {
            chatEdit.setFocusable(false);
            chatEdit.setHint("Login/Sign-Up to chat!");
            chatEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showLoginSignupDialog((AppCompatActivity) context);
                }
            });
        }

    }

    // Sends the typed chat message, or asks to log in first
    protected void isFacebookConnected() {
        if (loggedIn) {
            String chatMessage = chatEdit.getText().toString().trim();
            if (mutedFromChat) {
                Toast.makeText(context, "Cannot send chat. You have been muted", Toast.LENGTH_LONG).show();
            } else if (chatMessage.length() > 0) {
                ChatMessageInput chatMessageInput = new ChatMessageInput();
                chatMessageInput.setMsg(chatMessage);
                if (submitButton != null) {
                    submitButton.setVisibility(View.INVISIBLE);
                    sendLoading.setVisibility(View.VISIBLE);
                }

                if (isPortrait()) {
                    hideKeyboard(context, rootView);
                } else {
                    hideKeyboard(context, drawerLayout);
                }

                Log.v("StreamId", stream.getId());
                ServiceClient.getInstance().getChatService().postChatMessage(StreamApiCallbacks.getAuthorizationHeader(), stream.getId(), chatMessageInput,
                        StreamApiCallbacks.chatCallback());
            }
        } else {
            DialogHelper.showLoginSignupDialog((AppCompatActivity) context);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.v("Activity On Resume", "True");
        OttoBusProvider.register(this);
        // Reuses the tagged manager fragment if one exists. Otherwise it creates one with a
        // Facebook network, adds it under the class-name tag and records when initialization
        // completes. Either way it is handed to the inherited socialNetworkManager field.
        socialNetwork = (SocialNetworkManager) getSupportFragmentManager().findFragmentByTag(SocialNetworkManager.class.getName());
        if (socialNetwork == null) {
            socialNetwork = new SocialNetworkManager();
            FacebookSocialNetwork fbNetwork = new FacebookSocialNetwork(socialNetwork, this, ApiConfig.FACEBOOK_PERMISSIONS);
            socialNetwork.addSocialNetwork(fbNetwork);
            getSupportFragmentManager().beginTransaction().add(socialNetwork, SocialNetworkManager.class.getName()).commit();

            socialNetwork.setOnInitializationCompleteListener(new SocialNetworkManager.OnInitializationCompleteListener() {
                @Override
                public void onSocialNetworkManagerInitialized() {
                    authCompleted = true;
                }
            });
        }
        socialNetworkManager = socialNetwork;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means bus events posted while paused never reach the @Subscribe
        // handlers below.
        OttoBusProvider.unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses the login dialog, if one is showing, when the activity is no longer visible.
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loginHelper = null;
    }

    @Subscribe
    public void onChatPostResponse(ChatResponse chatResponse) {
        if (submitButton != null) {
            submitButton.setVisibility(View.VISIBLE);
            sendLoading.setVisibility(View.INVISIBLE);
        }
        if (!chatResponse.getSuccess()) {
            Toast.makeText(this, "Message failed to post", Toast.LENGTH_SHORT).show();
        } else {
            OttoBusProvider.getInstance().post(new NotifyChatEvent(0));
            chatEdit.setText("");
        }
        if (!AppPreferences.isChatInteractionAchieved()){
            AppPreferences.setChatInteractionAchieved(true);
        }

    }

    @Subscribe
    public void onMuteEvent(MuteResponseEvent muteResponseEvent) {
        if (muteResponseEvent.getUserId().equals(AppPreferences.getUser().getId())) {
            if (muteResponseEvent.getMuted()) {
                mutedFromChat = true;
                if (isPortrait()) {
                    hideKeyboard(context, rootView);
                } else {
                    hideKeyboard(context, drawerLayout);
                }
                setChatEnabled(false);

            } else {
                mutedFromChat = false;
                setChatEnabled(true);

            }
        }
    }

    @Subscribe
    public void onStreamKilledResponse(StreamKilledResponse streamKilledResponse) {
        streamKilledResponse.getSuccess();
        if (streamKilledResponse.getSuccess()) {
            Toast.makeText(context, "Stream has been killed", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onUserModeratorResponse(UserModeratorResponse userModeratorResponse) {
        if (userModeratorResponse.getSuccess()) {
            Toast.makeText(context, "moderator action successful", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Disabling also clears any half-typed text and swaps the hint to the muted message; enabling
     * restores the normal hint but leaves the text as is.
     */
    public void setChatEnabled(Boolean chatEnabled) {
        if (chatEnabled) {
            chatEdit.setHint("Say Something...");
            chatEdit.setClickable(true);
            chatEdit.setFocusable(true);
            chatEdit.setFocusableInTouchMode(true);
            chatEdit.setCursorVisible(true);
        } else {
            chatEdit.setText("");
            chatEdit.setHint("Cannot chat. You have been muted");
            chatEdit.setClickable(false);
            chatEdit.setFocusable(false);
            chatEdit.setFocusableInTouchMode(false);
            chatEdit.setCursorVisible(false);
        }
    }

    @Subscribe
    public void onStreamTerminatedEvent (StreamTerminatedEvent streamTerminatedEvent) {
        if (streamTerminatedEvent.getStreamId().equals(stream.getId()) && !streamTerminatedEvent.isResumable()){
            streamEnded = true;
        }
    }
    /**
     * Repeats the onCreate location logic so the toolbar can be refreshed after the stream's
     * location changes.
     */
    public void updateLocation() {
        if (locationText != null) {
            if (stream.getStreamLocation() != null && stream.getStreamLocation().length() > 0) {
                locationText.setVisibility(View.VISIBLE);
                locationText.setText(stream.getStreamLocation());
            } else {
                locationText.setVisibility(View.GONE);
            }
        }
    }

    public void setSubscribeButtonHidden(boolean hide) {
        if (subscribeButton != null) {
            if (hide) {
                subscribeButton.setVisibility(View.GONE);
            } else {
                subscribeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // rootView is non-null only in portrait. There, if the video container is GONE, Up
                // only hides the keyboard; otherwise, and always in landscape, it leaves the
                // screen.
                if (rootView != null) {
                    if (videoContainer.getVisibility() == View.GONE) {
                        InputMethodManager inputManager = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    } else {
                        closeActivity();

                    }
                } else {
                    closeActivity();
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match those read in onCreate; firstRun defaults to true there when absent.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("streamEnded", streamEnded);
        savedInstanceState.putBoolean("mutedFromChat", mutedFromChat);
        savedInstanceState.putSerializable("stream", stream);
        savedInstanceState.putBoolean("firstRun", firstRun);
    }

    public void setStreamEnded(Boolean streamEnded) {
        this.streamEnded = streamEnded;
    }

    public boolean isStreamEnded() {
        return streamEnded;
    }

    /**
     * Uses the given view's window token, so the view must be attached for the keyboard to close.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onDone() {
        hideKeyboard(context, drawerLayout);
        drawerLayout.closeDrawer(Gravity.START);
    }

    public void closeChatDrawer() { onDone(); }


    /**
     * Turns drawer movement into bus events. Open and close post events 5 and 6. The slide
     * position is tracked against a 0.2 threshold, so when a drag settles, the event matches where
     * the drawer came to rest.
     */
    protected class SideDrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(View drawerView) {
            OttoBusProvider.getInstance().post(new StreamUpdateEvent(5));
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            OttoBusProvider.getInstance().post(new StreamUpdateEvent(6));
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (slideOffset > 0.2f && !drawerOpened) {
                drawerOpened = true;
            } else if (slideOffset <= 0.2f && drawerOpened) {
                drawerOpened = false;
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            switch (newState) {
                case DrawerLayout.STATE_IDLE:
                    // Example: a drag that reaches 0.5 and is released settles idle with
                    // drawerOpened true and posts 5; a drag that stops at 0.1 posts 6.
                    if (drawerOpened) {
                        OttoBusProvider.getInstance().post(new StreamUpdateEvent(5));
                    } else {
                        OttoBusProvider.getInstance().post(new StreamUpdateEvent(6));
                    }
            }
        }
    }

    public boolean isPortrait() {
        return (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    void closeActivity() {
        // The rest runs while holding VideoFragment.lock. On a real exit (not a configuration
        // change) with the player library still set, the video and chat fragments are removed, and
        // any exception from those commits is swallowed. super.onBackPressed is then called as
        // well.
        finish();
        synchronized (VideoFragment.lock) {
            if (!isChangingConfigurations()) {
                if (VideoFragment.libVlc != null) {
                    // Remove the video and chat fragments when really leaving
                    VideoFragment videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag(VideoFragment.class.getName());
                    if (videoFragment != null) {
                        try {
                            getSupportFragmentManager().beginTransaction().remove(videoFragment).commit();
                        } catch (Exception ex) {
                        }
                    }

                    ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
                    if (chatFragment != null) {
                        try {
                            getSupportFragmentManager().beginTransaction().remove(chatFragment).commit();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            super.onBackPressed();
        }
    }


    /**
     * Uses the field set on a fresh launch, or looks up the fragment restored under its class-name
     * tag after recreation.
     */
    public ChatFragment getChatFragment() {
        return chatFragment != null ? chatFragment : (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
    }

    public VideoFragment getVideoFragment() {
        return videoFragment != null ? videoFragment : (VideoFragment) getSupportFragmentManager().findFragmentByTag(VideoFragment.class.getName());
    }

}
