/*
 * Plays a live stream from its RTMP URL through LibVLC into a SurfaceView and keeps the playback
 * UI in step with events from the Otto bus. The instance is retained, so the player and state
 * fields survive rotation, while onCreateView and onResume rebuild the views and reattach video
 * output to the new surface. PlaybackState, OverlayReason and the last StreamStateEvent record the
 * stream's condition. updateOverlay shows it as an overlay in portrait or a dialog in landscape.
 * onAttach must store the activity before onCreate reads the stream; onResume starts the player
 * once, onPause detaches output, and onStop or a finishing activity releases it.
 */
package com.melrator.stream.Playback;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.readystatesoftware.viewbadger.BadgeView;
import com.melrator.stream.Adapter.UserListAdapter2;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.Events.StreamUpdateEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.FlagResponse;
import com.melrator.stream.Model.LikeInput;
import com.melrator.stream.Model.LocationResponse;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.StreamStateEvent;
import com.melrator.stream.Model.StreamTerminatedEvent;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.SubscriptionIdsList;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.WatchStats;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.SocialDialogFragment;
import com.melrator.stream.Views.PlayerOverlayView;
import com.melrator.stream.Views.ResizeAnimation;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Implements IVLCVout.Callback to learn the decoded video's size, and
 * LibVLC.HardwareAccelerationError to end playback when hardware decoding fails.
 */
public class VideoFragment extends Fragment implements IVLCVout.Callback, LibVLC.HardwareAccelerationError

{
    @Bind(R.id.text_like)
    TextView watchLikesText;
    @Bind(R.id.text_watch)
    TextView watchViewersText;
    @Bind(R.id.watchProgressBar)
    ProgressBar spinner;
    @Bind(R.id.surface)
    SurfaceView mSurfaceView;
    @Bind(R.id.playback_frame)
    FrameLayout mSurfaceFrame;
    @Bind(R.id.clickable_layout)
    RelativeLayout clickableLayout;
    @Bind(R.id.button_chat_land)
    FloatingActionButton chatFloatingButton;
    @Bind(R.id.button_share_land)
    FloatingActionButton shareFloatingButton;
    @Bind(R.id.button_flag_land)
    FloatingActionButton flagFloatingButton;
    @Bind(R.id.button_home_land)
    FloatingActionButton homeFloatingButton;
    @Bind(R.id.button_like_land)
    FloatingActionButton likeFloatingButton;
    @Bind(R.id.image_profile)
    ImageView playbackProfileImage;
    @Bind(R.id.bar_top)
    RelativeLayout topBar;
    @Bind(R.id.bar_side)
    RelativeLayout sideBar;
    @Bind(R.id.box_details)
    LinearLayout detailsBox;
    @Bind(R.id.button_subscribe)
    ImageButton subscribeButton;
    @Bind(R.id.chat_badge)
    View chatBadgeView;
    @Bind(R.id.details_location)
    TextView detailsLocation;
    @Bind(R.id.details_likes)
    TextView detailsLikes;
    @Bind(R.id.watch_current)
    TextView watchCurrent;
    @Bind(R.id.watch_total)
    TextView watchTotal;
    @Bind(R.id.details_location_icon)
    ImageView detailsLocationIcon;
    @Bind(R.id.view_likes_container_listview)
    ListView viewLikesListView;
    @Bind(R.id.notify_location_layout)
    RelativeLayout notifyLocationLayout;
    @Bind(R.id.notify_location_icon)
    ImageView notifyLocationImage;
    @Bind(R.id.notify_location_text)
    TextView notifyLocationText;
    @Bind(R.id.stream_title)
    TextView streamTitle;
    @Bind(R.id.player_overlay)
    PlayerOverlayView playerOverlayView;
    @Bind(R.id.bar_bottom)
    LinearLayout bottomBar;
    @Bind(R.id.button_share_box)
    RelativeLayout shareButtonBox;
    @Bind(R.id.button_flag_box)
    RelativeLayout flagButtonBox;
    @Bind(R.id.button_like_box)
    RelativeLayout likeButtonBox;

    public static final Object lock = new Object();
    /**
     * Static, so every VideoFragment instance shares one LibVLC. initPlayer replaces it;
     * releasePlayer releases it and sets it to null. onResume reads that null to detect a failed
     * creation.
     */
    public static LibVLC libVlc;
    private User currentUser;
    private DialogHelper dialogFactory;
    protected Dialog dialog;
    private SurfaceHolder surfaceHolder;
    /**
     * Read from the activity's intent extras in onCreate and used without null checks by most
     * methods, so the extras must carry it under "stream".
     */
    Stream stream;
    AlertDialog subscribeDialog;
    protected AlertDialog flagDialog;
    protected AlertDialog moderatorDialog;
    AlertDialog streamEndedDialog;
    private AppCompatActivity activity;
    private WatchStats watchStats;

    private boolean sessionLoggedIn;
    /**
     * The Playing event creates handler and restoreVolumeTask during fast start. onPause clears
     * them, which cancels a restore that has not yet run.
     */
    Handler handler;
    Runnable restoreVolumeTask;
    private ArrayList<User> viewers;
    private UserListAdapter2 likesAdapter;
    /**
     * Ids of users the session user subscribes to. onSubscriptionIdsReceived fills it, and each
     * new likes adapter receives it. It survives rotation because the instance is retained.
     */
    protected ArrayList<String> subscribedIds = new ArrayList<>();

    protected BadgeView chatBadge;
    /**
     * Static. It is reset to 0 in onCreateView and whenever the chat events clear the badge, and
     * each incoming chat message adds one.
     */
    protected static int unreadChatCount = 0;

    /**
     * Buffer size, visible size and sample aspect ratio of the decoded video, stored by
     * onNewLayout. The 16x9 and 1:1 defaults let resizeVideo produce a 16:9 layout before the
     * first report, and releasePlayer restores the buffer defaults.
     */
    private int bufferWidth = 16;
    private int bufferHeight = 9;
    private int visibleHeight = 9;
    private int visibleWidth = 16;
    private int sarNumerator = 1;
    private int sarDenominator = 1;
    /**
     * True until the first Playing event after a start or restart runs the fast-start step.
     * onStreamStateUpdate sets it again when a LIVE update restarts playback.
     */
    boolean fastStartPending = true;
    private Media media;
    private MediaPlayer mediaPlayer = null;
    private String playbackUrl;
    /**
     * Both URLs are set from stream.getRtmpUrl() in onCreateView, and onResume gives playbackUrl
     * to the Media.
     */
    private String rtmpUrl = null;
    private Surface surface = null;
    /**
     * Taken from the activity in onActivityCreated and set again on termination. Once true,
     * onResume neither starts nor reattaches the player.
     */
    private boolean streamEnded;


    /**
     * Handles a tap on the video area by taking the first case that matches. It shows the bars if
     * they are hidden; otherwise it closes the chat drawer when the details box is also open, or
     * hides the details box, or closes the drawer, or finally hides the bars. Each tap therefore
     * removes one layer.
     */
    @OnClick(R.id.clickable_layout)
    void layoutOnClick() {
        if (!topBar.isShown()) {
            animateBars(true, topBar, sideBar);
        } else if (detailsBox.getVisibility() == View.VISIBLE && ((PlaybackActivity) activity).drawerLayout.isDrawerOpen(Gravity.START)) {
            ((PlaybackActivity)activity).closeChatDrawer();
        } else if (topBar != null && detailsBox.getVisibility() == View.VISIBLE) {
            setDetailsVisible(false);
        } else if (topBar != null && ((PlaybackActivity) activity).drawerLayout.isDrawerOpen(Gravity.START)) {
            ((PlaybackActivity)activity).closeChatDrawer();
        }
        else if (topBar != null) {
            animateBars(false, topBar, sideBar);
        }
    }

    /**
     * Toggles the session user's like: it sends 1 when the stream is not yet liked and 0 when it
     * is, and only the first case increments the preference trigger count. The screen is not
     * changed here. Logged-out users get the login/signup dialog instead.
     */
    @OnClick({R.id.button_like_land, R.id.button_like_box})
    void likeOnClick() {
        if (sessionLoggedIn) {
            LikeInput likeStreamInput = new LikeInput();
            if(!stream.getUserLiked()){
                likeStreamInput.setLikes(1);
                AppPreferences.incrementLikesTriggerCount();
            } else {
                likeStreamInput.setLikes(0);
            }

            ServiceClient.getInstance()
                    .getStreamService()
                    .putLike(StreamApiCallbacks.getAuthorizationHeader(), stream.getId(),
                            likeStreamInput, StreamApiCallbacks.busCallback());
        } else {
            DialogHelper.showLoginSignupDialog(activity);
        }
    }

    /**
     * Builds a User from the stream owner's fields, including whether the session user is already
     * subscribed, and shows it in a ProfileDialogFragment. No login check is made here.
     */
    @OnClick(R.id.image_profile)
    void showProfileDialog() {
        User u = new User();
        u.setId(stream.getUserId());
        u.setUsername(stream.getUsername());
        u.setProfilePicUrl(stream.getUserProfilePicUrl());
        u.setIsSessionUserSubscribed(stream.getIsSessionUserSubscribed());
        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(u);
        profileDialogFragment.show(getFragmentManager(), "profileDialogFragment");
    }

    /**
     * Requests a subscription to the stream owner and hides the button at once, before any
     * response arrives; case 0 in onStreamupdateEvent shows it again. A tap on one's own stream
     * does nothing, and logged-out users get the login dialog.
     */
    @OnClick(R.id.button_subscribe)
    void subscribeOnClick() {
        if (sessionLoggedIn) {
            if(!stream.getUserId().equals(AppPreferences.getUser().getId())) { // Can't subscribe to yourself
                ServiceClient.getInstance()
                        .getUserService()
                        .subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(),
                                stream.getUserId(),
                                StreamApiCallbacks.subscribeToUserCallback(stream.getUserId()));
                subscribeButton.setVisibility(View.GONE);
            }
        } else {
            DialogHelper.showLoginSignupDialog(activity);
        }
    }

    /**
     * Branches on the stored user role. Role 0 gets the report dialog unless the stream is already
     * flagged; role 1 gets the admin dialog built from admin_stream_array; any other non-zero role
     * gets the same dialog with moderator_stream_array. A role-0 user on an already flagged stream
     * only sees a toast.
     */
    @OnClick({R.id.button_flag_land, R.id.button_flag_box})
    void flagOnClick() {
        if (sessionLoggedIn) {
            if (!stream.getUserFlagged() && AppPreferences.getUserRole()==0) {
                flagDialog = dialogFactory
                        .createReportDialog(
                                activity, currentUser.getId(), stream.getId(), 1);
                flagDialog.show();
            }
            else if (AppPreferences.getUserRole()!=0) {
                User streamUser = new User();
                streamUser.setUsername(stream.getUsername());
                streamUser.setId(stream.getUserId());
                if(AppPreferences.getUserRole()==1) {
                    moderatorDialog = dialogFactory.createAdminDialog(activity, getResources()
                                    .getStringArray(R.array.admin_stream_array), currentUser.getId(),
                            stream.getUserId(), stream.getId(), streamUser);
                } else {
                    moderatorDialog = dialogFactory.createAdminDialog(activity, getResources()
                                    .getStringArray(R.array.moderator_stream_array), currentUser.getId(),
                            stream.getUserId(), stream.getId(), streamUser);
                }
                moderatorDialog.show();
            }
            else {
                Toast.makeText(activity, "This user has already been flagged", Toast.LENGTH_SHORT).show();
            }
        } else {
            DialogHelper.showLoginSignupDialog(activity);
        }
    }

    /**
     * Shows the bars again if both are gone and closes the details box, then toggles the chat
     * drawer and mirrors the drawer state in the chat button's selected state.
     */
    @OnClick(R.id.button_chat_land)
    void chatOnClick() {
        if(topBar.getVisibility()==View.GONE && sideBar.getVisibility()==View.GONE) animateBars(true,topBar,sideBar);
        if (detailsBox.getVisibility() == View.VISIBLE) {
            setDetailsVisible(false);
        }
        if (((PlaybackActivity)activity).drawerLayout.isDrawerOpen(Gravity.START)) {
            ((PlaybackActivity)activity).closeChatDrawer();
            chatFloatingButton.setSelected(false);
        }
        else {
            ((PlaybackActivity) activity).drawerLayout.openDrawer(Gravity.START);
            chatFloatingButton.setSelected(true);
        }

    }

    /**
     * Opens the social share dialog for the stream, or the login dialog when no session is logged
     * in.
     */
    @OnClick({R.id.button_share_land, R.id.button_share_box})
    void shareLandOnClick() {
        if (sessionLoggedIn) {
            SocialDialogFragment.newInstance(stream, false).show(activity.getSupportFragmentManager(), "SocialDialogFragment");
        } else {
            DialogHelper.showLoginSignupDialog(activity);
        }
    }

    @OnClick(R.id.button_home_land)
    void landHomeOnClick() {
        activity.finish();
    }

    /**
     * Toggles the details box. When it opens while the chat drawer is open, the drawer is closed
     * first, because setDetailsVisible(true) then locks the drawer closed.
     */
    @OnClick(R.id.bar_top)
    void topBarOnClick() {
        if(detailsBox.getVisibility() != View.VISIBLE && ((PlaybackActivity) activity).drawerLayout.isDrawerOpen(Gravity.START)) {
            ((PlaybackActivity)activity).closeChatDrawer();
            setDetailsVisible(true);
        } else if(detailsBox.getVisibility() != View.VISIBLE){
            setDetailsVisible(true);
        } else {
            setDetailsVisible(false);
        }
    }

    public static VideoFragment newInstance() {
        VideoFragment fragment = new VideoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain instance when activity is recreated ie. when orientation is changed
        setRetainInstance(true);

        watchStats = new WatchStats();
        // get stream object from intent
        Bundle args = activity.getIntent().getExtras();
        // activity is set in onAttach, which runs before onCreate. The stream is dereferenced just
        // below, so the extras must contain it.
        if (args != null) {
            stream = (Stream) args.getSerializable("stream");
        }

        // handle stream already paused or disconnected at launch
        String initialStreamStatus = stream.getStatus();
        // A stream already PAUSED or DISCONNECTED at launch starts in the PAUSED state with the
        // matching overlay reason. onCreateView then shows the overlay, and onResume creates the
        // player without calling play. Any other status keeps the LOADING default.
        if (!TextUtils.isEmpty(initialStreamStatus)) {
            if (initialStreamStatus.equals("PAUSED")) {
                playbackState = PlaybackState.PAUSED;
                overlayReason = OverlayReason.PAUSED;
            } else if (initialStreamStatus.equals("DISCONNECTED")) {
                playbackState = PlaybackState.PAUSED;
                overlayReason = OverlayReason.DISCONNECTED;
            }
        }

        // Login state and user are read once per instance, and because the instance is retained
        // they are not re-read on rotation.
        sessionLoggedIn = AppPreferences.isUserLoggedIn();
        currentUser = AppPreferences.getUser();
        viewers = new ArrayList<User>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Butterknife inject
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        // Must run before any of the bound fields below are used.
        ButterKnife.bind(this, rootView);

        dialogFactory = new DialogHelper();

        // The badge exists only when the layout has chat_badge. It starts hidden with the text 0.
        unreadChatCount = 0;
        if (chatBadgeView != null) {
            chatBadge = new BadgeView(activity, chatBadgeView);
            chatBadge.setTextColor(getResources().getColor(R.color.white));
            chatBadge.setText(Integer.toString(unreadChatCount));
            chatBadge.setBadgeBackgroundColor(getResources().getColor(R.color.stream_green));
            chatBadge.hide();
        }

        rtmpUrl = stream.getRtmpUrl();
        playbackUrl = rtmpUrl;

        // The holder is read again because every onCreateView brings a new SurfaceView.
        // Keep-screen-on stops the display from sleeping during playback.
        surfaceHolder = mSurfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.RGBX_8888);
        surfaceHolder.setKeepScreenOn(true);

        // Replays the recorded state onto the new views. TERMINATED shows the terminated overlay.
        // PAUSED replays the last overlay reason with the last state event, which is null when the
        // pause came only from the launch status.
        if (playbackState == PlaybackState.TERMINATED) {
            showOverlay(OverlayReason.TERMINATED);
        } else if (playbackState == PlaybackState.PAUSED) {
            updateOverlay(overlayReason, lastStateEvent);
        }

        // start with spinner on
        // might get turned off during stream state updates
        if (playbackState == PlaybackState.LOADING) {
            // The spinner is visible only while LOADING.
            spinner.setVisibility(View.VISIBLE);
        } else if (playbackState == PlaybackState.PLAYING) {
            spinner.setVisibility(View.GONE);
        } else if (playbackState == PlaybackState.PAUSED) {
            spinner.setVisibility(View.GONE);
        } else if (playbackState == PlaybackState.TERMINATED) {
            spinner.setVisibility(View.GONE);
        }

        // profile picture is only loaded in landscape
        if (!isPortrait()) {
            Picasso
                    .with(activity)
                    .load(stream.getUserProfilePicUrl())
                    .transform(new CircleTransform())
                    .placeholder(getResources().getDrawable(R.drawable.icon_profile_default))
                    .into(playbackProfileImage);


        }

        // Flag and like indicators come from the stream. The counts come from watchStats, which
        // holds whatever updateViewCounts and updateLikes last stored, so they survive rotation.
        setFlagState(stream.getUserFlagged());
        setLikeState(stream.getUserLiked());

        watchLikesText.setText(Integer.toString(watchStats.getLikeCnt()));
        if (detailsLikes != null) {
            detailsLikes.setText(Integer.toString(watchStats.getLikeCnt()));
        }
        updateLocation(stream.getStreamLocation());

        watchViewersText.setText(Integer.toString(watchStats.getViewCnt()));

        if(watchCurrent != null) {
            watchCurrent.setText(Integer.toString(watchStats.getViewCnt()));
        }
        if(watchTotal != null) {
            watchTotal.setText(Integer.toString(watchStats.getUniqueCnt()));
        }

        if (streamTitle != null) {
            // An empty title hides the view; otherwise it is shown in double quotes, so My Show
            // becomes "My Show".
            if (TextUtils.isEmpty(stream.getTitle())) {
                streamTitle.setText("");
                streamTitle.setVisibility(View.GONE);
            } else {
                streamTitle.setVisibility(View.VISIBLE);
                streamTitle.setText("\""+ stream.getTitle() + "\"");
            }
        }
        // Hides the subscribe button when the session user already subscribes to the owner or is
        // the owner.
        if ((stream.getIsSessionUserSubscribed() && subscribeButton != null) || (stream.getUserId().equals(AppPreferences.getUser().getId()) && subscribeButton != null)) {
            subscribeButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once the activity exists, so a stream the activity already knows has ended is not
        // played.
        streamEnded = ((PlaybackActivity)activity).isStreamEnded();
    }

    @Override
    public void onResume() {
        super.onResume();

        // register for updates
        OttoBusProvider.register(this);

        // On the first load the subscription ids are requested, and the reply arrives as a
        // SubscriptionIdsList handled by onSubscriptionIdsReceived. On later resumes, such as
        // after rotation, the adapter is rebuilt from the cached ids for the new ListView.
        if (initialLoad) {
            ServiceClient.getInstance()
                    .getUserService()
                    .getSubscriptionIds(StreamApiCallbacks.getAuthorizationHeader(),
                                        AppPreferences.getUser().getId(),
                                        new StreamApiCallbacks().busCallback());
        } else if (subscribedIds != null) {
            likesAdapter = new UserListAdapter2(activity, R.layout.user_like_container_small, viewers, subscribedIds);
            if (viewLikesListView != null) {
                viewLikesListView.setAdapter(likesAdapter);
            }
        }

        // Creates the player once per load. initialLoad is cleared first and set back to true if
        // initPlayer left libVlc null, so the next onResume tries again. A PAUSED stream is loaded
        // but not played; a later LIVE update starts it.
        if (!streamEnded && initialLoad) {
            initialLoad = false;
            initPlayer();
            if (libVlc == null) {
                initialLoad = true;
                return;
            }

            mediaPlayer = new MediaPlayer(libVlc);
            media = new Media(libVlc, Uri.parse(playbackUrl));

            // Turns off hardware decoding on this Media when the preference disables it.
            if (!AppPreferences.isHwAcceleration()) {
                media.setHWDecoderEnabled(false, true);
            }

            mediaPlayer.setMedia(media);

            if (playbackState != PlaybackState.PAUSED) {
                mediaPlayer.play();
            }

            mediaStarted = true;
        }

        // Runs on every resume while the stream has not ended. The event listener and video output
        // are attached to the current SurfaceView, which pairs with the detach in onPause.
        if (!streamEnded) {

            surface = surfaceHolder.getSurface();

            mediaPlayer.setEventListener(eventListener);

            // force rate if not pending on fast start
            if (!fastStartPending) {
                // A pause during the 250 ms fast-start window cancels the restore task in onPause,
                // which can leave the player at rate 50 and volume 0. With fastStartPending
                // already false, these checks put rate 1 and volume 100 back.
                if (mediaPlayer != null && mediaPlayer.getRate() != 1.0f) {
                    mediaPlayer.setRate(1.0f);
                }
                if (mediaPlayer != null && mediaPlayer.getVolume() != 100) {
                    mediaPlayer.setVolume(100);
                }
            }

            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(mSurfaceView);
            // Registering as vout callback is what delivers onNewLayout and hence resizeVideo.
            vout.addCallback(this);
            vout.attachViews();

        } else if (!isPortrait()) {
            // For a stream that has ended, landscape shows the ended dialog in place of playback.
            showEndedDialog(activity, "Stream Ended", "The stream has ended");
        }


        // Each resume briefly shows the location notice: the stream location with a filled icon,
        // or the not-sharing text with a hollow icon when the location is null or empty.
        if(notifyLocationLayout != null) {
            if (stream.getStreamLocation() != null && stream.getStreamLocation().length() > 0) {
                notifyLocationText.setText(stream.getStreamLocation());
                notifyLocationImage.setImageDrawable(getResources().getDrawable(R.drawable.tour_location));
            } else {
                notifyLocationText.setText(getString(R.string.not_sharing_location));
                notifyLocationImage.setImageDrawable(getResources().getDrawable(R.drawable.location_hollow));
            }
            fadeInOut(notifyLocationLayout);
        }
    }

    /**
     * Fades the view in over 1 s; the fade-out starts 5 s after the set begins and lasts 1 s. The
     * view is therefore fully visible from about 1 s to 5 s and set to GONE at 6 s. The set is
     * built with false so each part keeps its own interpolator, and the listeners make the view
     * VISIBLE at the start and GONE at the end.
     */
    public void fadeInOut(final View v) {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(5000);
        fadeOut.setDuration(1000);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        v.setAnimation(animation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored as an AppCompatActivity but cast to PlaybackActivity in many places, so the host
        // must be a PlaybackActivity. onDetach clears it.
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister for updates
        OttoBusProvider.unregister(this);

        // messy stop / release
        if (handler != null && restoreVolumeTask != null) {
            // Cancels a pending fast-start restore so it cannot run while the fragment is paused.
            handler.removeCallbacks(restoreVolumeTask);
            handler = null;
            restoreVolumeTask = null;
        }
        // Only the video output is detached. The player keeps its media, so onResume can reattach
        // it to a new surface after rotation.
        if (mediaPlayer != null) {
            final IVLCVout vout = mediaPlayer.getVLCVout();
            if (vout != null) {
                vout.removeCallback(this);
                if (vout.areViewsAttached()) {
                    vout.detachViews();
                }
            }
        }

        // Full release happens only when the activity is finishing; a configuration change keeps
        // the retained player.
        if (activity.isFinishing()) {
            releasePlayer();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen without a configuration change, for example by going to the
        // background, releases the player and finishes the activity, so playback is not resumed
        // later.
        if(!getActivity().isChangingConfigurations() && !activity.isFinishing()) {
            releasePlayer();
            activity.finish();
        }
        // Open dialogs are dismissed so none stays attached to a window that is going away.
        if (subscribeDialog != null) {
            subscribeDialog.dismiss();
        }
        if(streamEndedDialog != null && streamEndedDialog.isShowing()) {
            streamEndedDialog.dismiss();
        }
        if(flagDialog != null) {
            flagDialog.dismiss();
        }
        if(moderatorDialog != null && moderatorDialog.isShowing() ) {
            moderatorDialog.dismiss();
        }
        if(dialog != null) {
            dialog.dismiss();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // clean up
        likesAdapter = null;
        // Clears the activity and objects tied to it; the bus handlers that use activity were
        // already unregistered in onPause.
        streamEndedDialog = null;
        activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The badge belongs to the destroyed view, and onCreateView creates a new one.
        chatBadge = null;
    }


    /**
     * Appends the received ids to subscribedIds and builds a new likes adapter over viewers with
     * them. The ListView is optional in the layout.
     */
    @Subscribe
    public void onSubscriptionIdsReceived(SubscriptionIdsList subscriptionIdsList) {
        for(String id: subscriptionIdsList.getSubscribedTo())
            subscribedIds.add(id);

        likesAdapter = new UserListAdapter2(activity, R.layout.user_like_container_small, viewers, subscribedIds);
        if (viewLikesListView != null) {
            viewLikesListView.setAdapter(likesAdapter);
        }
    }

    /**
     * Always stores the counts in watchStats so onCreateView can show them later, but updates the
     * text views only while the fragment is visible.
     */
    public void updateViewCounts(int viewCountTotal, int uniqueViewCountTotal) {
        watchStats.setViewCnt(viewCountTotal);
        watchStats.setUniqueCnt(uniqueViewCountTotal);

        if(isVisible()) {
            watchViewersText.setText(Integer.toString(watchStats.getViewCnt()));
            if (watchCurrent != null)
                watchCurrent.setText(Integer.toString(watchStats.getViewCnt()));
            if (watchTotal != null)
                watchTotal.setText(Integer.toString(watchStats.getUniqueCnt()));
        }

    }

    public ArrayList<User> getViewers() {
        return viewers;
    }

    /**
     * A null userLiked updates only the count. Otherwise the flag is copied to watchStats and
     * stream, so the next likeOnClick sends the opposite value.
     */
    public void updateLikes(int likeCount, Boolean userLiked) {
        // right away update in-memory object and local ui
        watchStats.setLikeCnt(likeCount);

        if (userLiked != null) {
            watchStats.setUserLiked(userLiked);
            stream.setUserLiked(userLiked);
        }

        if (isVisible()) {
            // Synchronizes on viewers, the list that getViewers returns and the likes adapter
            // displays, while the texts and adapter are refreshed.
            synchronized(viewers) {
                watchLikesText.setText(Integer.toString(likeCount));
                if (detailsLikes != null) {
                    detailsLikes.setText(Integer.toString(watchStats.getLikeCnt()));
                }
                setLikeState(watchStats.getUserLiked());
                if(likesAdapter != null) {
                    likesAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Marks both the fragment's stream and the activity's stream as subscribed and hides the
     * subscribe controls, but only when the response is for this stream's owner. The saved user's
     * subscribed-to count is updated from the response in every case.
     */
    @Subscribe
    public void onSubscribeSuccessful(SubscribeToUserResponse subscribeToUserResponse) {
        Toast.makeText(activity, R.string.subscribe_successful, Toast.LENGTH_SHORT).show();

        // Update Data in fragment
        if (subscribeToUserResponse.getRequestedUserId() != null) {
            if (subscribeToUserResponse.getRequestedUserId().equals(stream.getUserId())) {
                stream.setIsSessionUserSubscribed(true);
                ((PlaybackActivity) activity).stream.setIsSessionUserSubscribed(true);
                ((PlaybackActivity) activity).setSubscribeButtonHidden(true);
                if (subscribeButton != null) {
                    subscribeButton.setVisibility(View.GONE);
                }
            }
        }

        // update referenced subscribed to count
        User updatedUser = AppPreferences.getUser();
        updatedUser.setSubscribedToCount(subscribeToUserResponse.getUser().getSubscribedToCount());
        AppPreferences.saveUser(updatedUser);
    }

    /**
     * Mirror of onSubscribeSuccessful: for this stream's owner it clears the subscribed flag in
     * both stream objects and shows the subscribe button again.
     */
    @Subscribe
    public void onUnsubscribeSuccessful(UnsubscribeToUserResponse unsubscribeToUserResponse) {
        Toast.makeText(activity, R.string.unsubscribe_successful, Toast.LENGTH_SHORT).show();

        // Update Data in fragment
        if (unsubscribeToUserResponse.getRequestedUserId() != null) {
            if (unsubscribeToUserResponse.getRequestedUserId().equals(stream.getUserId())) {
                stream.setIsSessionUserSubscribed(false);
                ((PlaybackActivity)activity).setSubscribeButtonHidden(false);
                ((PlaybackActivity)activity).stream.setIsSessionUserSubscribed(false);
                if (subscribeButton != null) {
                    subscribeButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // update referenced subscribed to count
        User updatedUser = AppPreferences.getUser();
        updatedUser.setSubscribedToCount(unsubscribeToUserResponse.getUser().getSubscribedToCount());
        AppPreferences.saveUser(updatedUser);
    }

    /**
     * A successful flag closes the playback activity through resetActivity. A failure clears the
     * flag indicators and the stream's flagged value.
     */
    @Subscribe
    public void onFlagSuccessful(FlagResponse flagResponse){
        if (flagResponse.getSuccess()) {
            Toast.makeText(activity, "Thank you for flagging the stre.am. " +
                    "You will no longer see it in the list of stre.ams", Toast.LENGTH_LONG).show();
            resetActivity();
        }
        else {
            setFlagState(false);
            stream.setUserFlagged(false);
            Toast.makeText(activity, "User could not be flagged at this time", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on the event's numeric reason. Every case only changes this fragment's UI, and
     * reasons not listed, including 2, are ignored.
     */
    @Subscribe
    public void onStreamupdateEvent(StreamUpdateEvent streamUpdateEvent) {
        switch(streamUpdateEvent.getReason()) {
            // Case 0 shows again the subscribe button that subscribeOnClick hid before its
            // request; case 1 hides it.
            case 0:
                Toast.makeText(activity, R.string.subscribe_unsuccessful, Toast.LENGTH_SHORT).show();
                if (subscribeButton != null)
                    subscribeButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                Toast.makeText(activity, R.string.unsubscribe_unsuccessful, Toast.LENGTH_SHORT).show();
                if (subscribeButton != null)
                    subscribeButton.setVisibility(View.GONE);
                break;
            case 3:
                setFlagState(false);
                Toast.makeText(activity, "User could not be flagged at this time", Toast.LENGTH_SHORT).show();
                break;
            // Offers the subscribe dialog only for another user's stream the session user is not
            // subscribed to, so showSubscribeDialog always receives false here.
            case 4:
                if (!stream.getUserId().equals(AppPreferences.getUser().getId()) && !stream.getIsSessionUserSubscribed()){
                    showSubscribeDialog(stream.getIsSessionUserSubscribed());
                }
                break;
            // Cases 5 and 6 set the chat button's selected state to true and false respectively,
            // and both reset the unread count and hide the badge.
            case 5:
                if (chatFloatingButton != null) {
                    chatFloatingButton.setSelected(true);
                }
                if (chatBadge != null) {
                    unreadChatCount = 0;
                    chatBadge.setText("");
                    chatBadge.hide();
                }
                break;
            case 6:
                if (chatFloatingButton != null) {
                    chatFloatingButton.setSelected(false);
                }
                if (chatBadge != null) {
                    unreadChatCount = 0;
                    chatBadge.setText("");
                    chatBadge.hide();
                }
                break;
            // The count always grows, but the badge is shown only while the chat drawer is closed;
            // three messages with the drawer closed show 3.
            case 7:
                unreadChatCount += 1;

                if (((PlaybackActivity)activity).drawerLayout != null && !((PlaybackActivity)activity).drawerLayout.isDrawerOpen(Gravity.START)) {
                    if (chatBadge != null && unreadChatCount > 0) {
                        chatBadge.setText(Integer.toString(unreadChatCount));
                        chatBadge.show();
                    }
                }
                break;
            // Cases 8 and 9 hide and show the side bar directly, without animation.
            case 8:
                sideBar.setVisibility(View.GONE);
                break;

            case 9:
                sideBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The fragment's stream gets the new city, region and coordinates only when the response has a
     * location string. The activity's stream copy is updated every time and then refreshes its own
     * display.
     */
    @Subscribe
    public void onLocationUpdate(LocationResponse locationResponse) {
        if (locationResponse.getStreamLocation() != null) {
            stream.setCity(locationResponse.getCity());
            stream.setRegion(locationResponse.getRegion());
            stream.setLatitude(locationResponse.getLatitude());
            stream.setLongitude(locationResponse.getLongitude());
        }
        updateLocation(locationResponse.getStreamLocation());
        ((PlaybackActivity)activity).stream.setCity(locationResponse.getCity());
        ((PlaybackActivity)activity).stream.setRegion(locationResponse.getRegion());
        ((PlaybackActivity)activity).stream.setLatitude(locationResponse.getLatitude());
        ((PlaybackActivity)activity).stream.setLongitude(locationResponse.getLongitude());
        ((PlaybackActivity)activity).updateLocation();
    }

    /**
     * onCreateView replays lastStateEvent after rotation. playbackState starts at LOADING and
     * overlayReason at IGNORE.
     */
    private StreamStateEvent lastStateEvent = null;
    private PlaybackState playbackState = PlaybackState.LOADING;
    private OverlayReason overlayReason = OverlayReason.IGNORE;

    @Subscribe
    public void onStreamStateUpdate(final StreamStateEvent streamStateEvent) {
        lastStateEvent = streamStateEvent;
        switch (streamStateEvent.getState()) {
            // LIVE restarts playback only when the player is neither loading nor playing, such as
            // after a PAUSED or DISCONNECTED update stopped it. Repeated LIVE updates while
            // loading or playing are ignored.
            case "LIVE":
                // repeated updates
                if (playbackState != PlaybackState.LOADING && !mediaPlayer.isPlaying()) {

                    // The restart reuses the existing Media, resets the retry counter and re-arms
                    // fast start. The spinner stays visible until the fast-start restore hides it.
                    playbackState = PlaybackState.LOADING;

                    playerOverlayView.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);

                    // clear existing media
                    mediaPlayer.setMedia(media);

                    // set CPU or HW decoding
                    if (!AppPreferences.isHwAcceleration()) {
                        media.setHWDecoderEnabled(false, true);
                    }

                    // set fast start values
                    errorRetryCount = 0;
                    fastStartPending = true;

                    // play
                    mediaPlayer.play();

                }
                break;
            // DISCONNECTED and PAUSED stop the player and show their overlay. TERMINATED leaves
            // the player alone and only updates state and overlay; while the fragment is added,
            // that also marks the stream ended.
            case "DISCONNECTED":
                mediaPlayer.stop();
                spinner.setVisibility(View.GONE);
                playbackState = PlaybackState.PAUSED;
                updateOverlay(OverlayReason.DISCONNECTED, streamStateEvent);
                break;
            case "PAUSED":
                spinner.setVisibility(View.GONE);
                mediaPlayer.stop();
                playbackState = PlaybackState.PAUSED;
                updateOverlay(OverlayReason.PAUSED, streamStateEvent);
                break;
            case "TERMINATED":
                spinner.setVisibility(View.GONE);
                playbackState = PlaybackState.TERMINATED;
                updateOverlay(OverlayReason.TERMINATED, streamStateEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only for this stream's id and only when the stream cannot be resumed, marking it ended
     * so later resumes skip the player.
     */
    @Subscribe
    public void onStreamTerminatedEvent(StreamTerminatedEvent streamTerminatedEvent) {
        // adjust player visibility
        if (streamTerminatedEvent.getStreamId().equals(stream.getId())) {
            if (!streamTerminatedEvent.isResumable()) {
                streamEnded = true;
                spinner.setVisibility(View.GONE);
                playbackState = PlaybackState.TERMINATED;
                showOverlay(OverlayReason.TERMINATED);
            }
        }
    }


    /**
     * Releases any existing LibVLC first so only one static instance exists. It then creates a new
     * one with OpenSL ES audio output, time stretching, verbose logging and all four caching
     * values at 0. On failure a toast is shown and libVlc stays null, which onResume checks.
     */
    private void initPlayer() {

        // messy stop / release
        releasePlayer();

        spinner.setVisibility(View.VISIBLE);

        try {
            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch"); // time stretching
            options.add("-vvv"); // verbosity
            options.add("--network-caching=0");
            options.add("--file-caching=0");
            options.add("--live-caching=0");
            options.add("--disc-caching=0");

            VideoFragment.libVlc = new LibVLC(options);
            VideoFragment.libVlc.setOnHardwareAccelerationError(this);

            surfaceHolder.setKeepScreenOn(true);

        } catch (Exception e) {
            Toast.makeText(this.activity, "Error creating player!", Toast.LENGTH_LONG).show();
            Log.v("Error", "Error", e);
        }

    }

    /**
     * Does nothing while libVlc is null. Otherwise it stops the player and detaches its output
     * before releasing it, then releases the media and finally LibVLC. It marks the next resume as
     * an initial load and resets the buffer size to 16x9.
     */
    private void releasePlayer() {

        if (libVlc != null) {

            if (mediaPlayer != null) {

                mediaPlayer.stop();

                final IVLCVout vout = mediaPlayer.getVLCVout();
                vout.removeCallback(this);
                vout.detachViews();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (media != null) {
                media.release();
                media = null;
            }

            initialLoad = true;
            libVlc.release();
            libVlc = null;
            bufferWidth = 16;
            bufferHeight = 9;

        }

    }

    /**
     * @param videoSize height in px, or 0 to use the window height
     */
    public void resizeVideo(int videoSize) {
        if (this.activity != null) {
            //get the window size
            SurfaceView videoSurface = mSurfaceView;
            SurfaceHolder surfaceHolder = this.surfaceHolder;
            FrameLayout videoSurfaceFrame = mSurfaceFrame;

            Log.v("Change size called", "True");

            // The window size comes from the decor view, and a positive videoSize replaces the
            // height. Portrait aims for width * 0.5625 (16:9), capped at half the screen height;
            // for 1080 x 1920 that gives 607.5, which is below 960. With a given videoSize the
            // height is that value minus the bottom bar.
            int screenWidth = this.activity.getWindow().getDecorView().getWidth();
            int screenHeight;

            if(videoSize == 0)
                screenHeight = this.activity.getWindow().getDecorView().getHeight();
            else
                screenHeight = videoSize;

            Log.v("screenWidth+Height", screenWidth + ", " + screenHeight);

            double w;
            double h;

            // in portrait aim for height of 16:9 ratio
            if (isPortrait()) {
                if(videoSize > 0) {
                    h = videoSize - bottomBar.getHeight();
                }
                else if(screenWidth*0.5625 < screenHeight/2)
                     h = screenWidth * 0.5625; // max is 16:9
                else
                    h = screenHeight / 2.0;
                w = screenWidth;
            } else {
                w = screenWidth;
                h = screenHeight;
            }

            // swap w/h when the screen proportions don't match the orientation
            if ((screenWidth > screenHeight && isPortrait())
                    || (screenWidth < screenHeight && !isPortrait())) {
                // When the measured width and height disagree with the reported orientation, they
                // are swapped before fitting.
                w = screenHeight;
                h = screenWidth;
            }

            // The display aspect ratio is visibleWidth/visibleHeight for square samples; otherwise
            // it is scaled by the sample ratio. For example, 720 x 576 with 16:15 gives 720 *
            // 1.0667 / 576 = 1.333.
            double dar = (double) sarNumerator / (double) sarDenominator;

            if (dar == 1.0d) {
                dar = (double) visibleWidth / (double) visibleHeight;
            } else {
                dar = visibleWidth * dar / (double) visibleHeight;
            }

            double windowDar = w / h;

            // Fits to width only when the video is wider than the window ratio plus 0.15;
            // otherwise it fits to height. In landscape 1920 x 1080 (1.78), a 2.35 video gives h =
            // 1920 / 2.35 = 817, and a 4:3 video gives w = 1080 * 1.333 = 1440.
            if (0.15 + windowDar < dar) {
                h = w / dar; // fit to width
            } else {
                w = h * dar; // fit to height
            }


            // The surface holds the whole decoded buffer, and its view is scaled by buffer over
            // visible size so the visible part fills w x h. For example, buffer height 736 with
            // visible 720 at h 607.5 gives ceil(621.0) = 621 px, while the frame is floored to
            // 607.
            surfaceHolder.setFixedSize(bufferWidth, bufferHeight);

            ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
            lp.width = (int) Math.ceil(bufferWidth * w / (double) visibleWidth);
            lp.height = (int) Math.ceil(bufferHeight * h / (double) visibleHeight);
            videoSurface.setLayoutParams(lp);

            lp = videoSurfaceFrame.getLayoutParams();
            lp.width = (int) Math.floor(w);
            lp.height = (int) Math.floor(h);
            videoSurfaceFrame.setLayoutParams(lp);

            videoSurface.invalidate();
        }
    }

    // VLC callback
    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                            int sarNum, int sarDen) {

        // A zero buffer width or height is ignored, so it never replaces the stored dimensions.
        if (width * height == 0) {
            return;
        }

        bufferWidth = width;
        bufferHeight = height;
        this.visibleHeight = visibleHeight;
        this.visibleWidth = visibleWidth;
        sarNumerator = sarNum;
        sarDenominator = sarDen;
        // Resizes using the full window height.
        resizeVideo(0);
    }

    // VLC callback
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    // VLC callback
    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    // VLC callback
    @Override
    public void eventHardwareAccelerationError() {
        Log.e("Stream/PlaybackFragment", "Error with hardware acceleration");

        // The toast and finish are posted with runOnUiThread; the error ends the playback screen.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, "Error with hardware acceleration", Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });

    }

    /**
     * Mirrors the liked value on whichever like controls the layout has.
     */
    private void setLikeState(Boolean liked) {
        if (liked) {
            if (likeFloatingButton != null) {
                likeFloatingButton.setSelected(true);
            }
            if (likeButtonBox != null) {
                likeButtonBox.setSelected(true);
            }
        } else {
            if (likeFloatingButton != null) {
                likeFloatingButton.setSelected(false);
            }
            if (likeButtonBox != null) {
                likeButtonBox.setSelected(false);
            }
        }
    }

    /**
     * A null value counts as not flagged.
     */
    private void setFlagState(Boolean flagged) {
        if (flagged  != null && flagged) {
            if (flagFloatingButton != null) {
                flagFloatingButton.setSelected(true);
            }
            if (flagButtonBox != null) {
                flagButtonBox.setSelected(true);
            }
        } else {
            if (flagFloatingButton != null) {
                flagFloatingButton.setSelected(false);
            }
            if (flagButtonBox != null) {
                flagButtonBox.setSelected(false);
            }
        }
    }

    /**
     * Shows the location with a filled icon when both views exist and the text is non-empty.
     * Otherwise, if the icon exists, it shows the not-sharing message with a hollow icon.
     */
    public void updateLocation(String location) {
        if (detailsLocationIcon != null && detailsLocation != null && location != null && location.length() > 0) {
            detailsLocation.setText(location);
            detailsLocationIcon.setImageDrawable(getResources().getDrawable(R.drawable.tour_location));
        } else if (detailsLocationIcon != null) {
            detailsLocationIcon.setImageDrawable(getResources().getDrawable(R.drawable.location_hollow));
            detailsLocation.setText(getString(R.string.not_sharing_location));
        }
    }

    /**
     * Unlocks the chat drawer when the bars appear and locks it closed when they hide. It then
     * slides the top bar, and the side bar when present, in or out, with listeners that set their
     * final visibility.
     */
    protected void animateBars(boolean show, final View topBar, final View sideBar) {
        if(show) {
            ((PlaybackActivity)activity).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            ((PlaybackActivity)activity).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        int topAnimationInt;
        int sideAnimationInt;
        int startVisibility;
        int endVisibility;
        if(show) {
            topAnimationInt = R.anim.top_playback_bar_slide_down;
            sideAnimationInt = R.anim.slide_on_screen_from_right;
            startVisibility = View.VISIBLE;
            endVisibility = View.VISIBLE;
        } else {
            topAnimationInt = R.anim.top_playback_bar_slide_up;
            sideAnimationInt = R.anim.slide_off_screen_from_right;
            startVisibility = View.VISIBLE;
            endVisibility = View.GONE;
        }

        Animation topAnimation = AnimationUtils.loadAnimation(activity, topAnimationInt);
        topAnimation.setAnimationListener(new VisibilityAnimationListener(topBar, startVisibility, endVisibility));
        topBar.startAnimation(topAnimation);
        if (sideBar != null) {
            Animation sideAnimation = AnimationUtils.loadAnimation(activity, sideAnimationInt);
            sideAnimation.setAnimationListener(new VisibilityAnimationListener(sideBar, startVisibility, endVisibility));
            sideBar.startAnimation(sideAnimation);
        }
    }

    /**
     * Applies the end visibility both when the animation starts and when it ends, and keeps the
     * view unclickable while the animation runs.
     */
    private class VisibilityAnimationListener implements Animation.AnimationListener {
        private View view;
        private int startVisibility;
        private int endVisibility;

        public VisibilityAnimationListener(View v, int startVisibility, int endVisibility) {
            view = v;
            this.startVisibility = startVisibility;
            this.endVisibility = endVisibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(endVisibility);
            view.setClickable(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.setVisibility(endVisibility);
            view.setClickable(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    // VLC event listener

    int errorRetryCount;
    /**
     * initialLoad stays true until onResume starts the player and is set back by releasePlayer.
     * errorRetryCount counts player errors since the last LIVE restart.
     */
    boolean initialLoad = true;
    boolean mediaStarted = false;

    /**
     * Static and holding a WeakReference, so the listener registered on the player does not by
     * itself keep the fragment reachable.
     */
    private static class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VideoFragment> owner;

        public PlayerEventListener(VideoFragment owner) {
            this.owner = new WeakReference<VideoFragment>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            MediaPlayer.Event mpEvent = (MediaPlayer.Event) event;
            handleEvent(mpEvent);
        }

        public void handleEvent(MediaPlayer.Event mpEvent) {

            final VideoFragment player = owner.get();

            switch (mpEvent.type) {

                // On the first Playing event after a start or restart, playback runs at rate 50
                // with volume 0. After 250 ms the task restores rate 1 and volume 100 and hides
                // the spinner. The mediaPlayer check skips the restore if the player was released
                // in the meantime.
                case MediaPlayer.Event.Playing:

                    player.playbackState = PlaybackState.PLAYING;

                    if (player.fastStartPending) {

                        // briefly play fast and muted, then restore after 250 ms
                        player.fastStartPending = false;

                        player.mediaPlayer.setRate(50.0f);
                        player.mediaPlayer.setVolume(0);

                        player.restoreVolumeTask = new Runnable() {
                            public void run() {
                                if (player.mediaPlayer != null) {
                                    player.mediaPlayer.setRate(1.0f);
                                    player.spinner.setVisibility(View.INVISIBLE);
                                    player.mediaPlayer.setVolume(100);
                                }
                            }
                        };

                        player.handler = new Handler();
                        player.handler.postDelayed(player.restoreVolumeTask, 250);

                    }
                    break;

                // Paused and Stopped both map to PAUSED, which lets a later LIVE update restart
                // playback.
                case MediaPlayer.Event.Paused:

                    player.playbackState = PlaybackState.PAUSED;

                    break;

                case MediaPlayer.Event.Stopped:

                    player.playbackState = PlaybackState.PAUSED;

                    break;

                // Errors 1 to 5 reload the same media and play again; the sixth shows the error
                // overlay. Only a LIVE restart resets the counter.
                case MediaPlayer.Event.EncounteredError:

                    player.errorRetryCount++;

                    // retry a few times before showing the error overlay
                    if (player.errorRetryCount <= 5) {

                        player.mediaPlayer.setMedia(player.media);
                        player.mediaPlayer.play();
                    } else {
                        player.showOverlay(OverlayReason.ERROR);
                    }
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Created with this fragment at construction; onResume sets it on the player on each resume
     * while the stream has not ended.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventListener(this);


    /**
     * Builds the dialog from dialog_subscribe with no padding and fills the prompt with the
     * owner's name. The button text and the request depend on subscribed. Each button dismisses
     * the dialog before any request, and subscribeDialog keeps it so onStop can dismiss it.
     */
    private void showSubscribeDialog(final boolean subscribed) {
        LayoutInflater i = (LayoutInflater)  activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view2 = i.inflate(R.layout.dialog_subscribe, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        subscribeDialog = builder.create();
        subscribeDialog.setView(view2, 0, 0, 0, 0);
        final TextView text = (TextView) view2.findViewById(R.id.editTxt);
        Button cancelButton = (Button) view2.findViewById(R.id.cancel);
        Button subButton = (Button) view2.findViewById(R.id.subscribe);
        final Dialog finalDialog = subscribeDialog;

        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
            }
        });
        if(subscribed) {
            text.setText(getResources().getString(R.string.unsubscribe_message) + " " + stream.getUsername() + "?");
            subButton.setText("Unsubscribe");
            subButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    finalDialog.dismiss();
                    ServiceClient.getInstance()
                            .getUserService()
                            .unsubscribeToUser(StreamApiCallbacks.getAuthorizationHeader(),
                                    stream.getUserId(),
                                    StreamApiCallbacks.subscribeToUserCallback(stream.getUserId()));
                }
            });
        }
        else {
            text.setText(getResources().getString(R.string.subscribe_message) + " " + stream.getUsername() + "?");
            subButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalDialog.dismiss();
                    ServiceClient.getInstance()
                            .getUserService()
                            .subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(),
                                    stream.getUserId(),
                                    StreamApiCallbacks.subscribeToUserCallback(stream.getUserId()));
                }
            });
        }
        subscribeDialog.show();
    }

    /**
     * Reads the current configuration on each call, so it reflects the orientation after rotation.
     */
    public boolean isPortrait() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * IGNORE is the initial value, and updateOverlay changes no visibility for it.
     */
    public enum OverlayReason {
        IGNORE,
        TERMINATED,
        PAUSED,
        DISCONNECTED,
        ERROR
    }

    /**
     * Set from bus updates and player events; onCreateView uses it to restore the spinner and
     * overlay.
     */
    private enum PlaybackState {
        LOADING,
        PLAYING,
        PAUSED,
        TERMINATED;
    }

    /**
     * Always records the reason and passes it with the event to the overlay view, but changes
     * visibility or shows dialogs only while the fragment is added. TERMINATED also marks the
     * stream ended here and in the activity. TERMINATED and ERROR use the overlay in portrait and
     * the ended dialog in landscape; PAUSED and DISCONNECTED always use the overlay.
     */
    public void updateOverlay(OverlayReason reason, StreamStateEvent streamStateEvent) {
        overlayReason = reason;

        playerOverlayView.updateState(reason, streamStateEvent);
        if(isAdded()) {
            if (reason == OverlayReason.TERMINATED) {
                streamEnded = true;
                ((PlaybackActivity)activity).setStreamEnded(true);
                if (isPortrait()) {
                    playerOverlayView.setVisibility(View.VISIBLE);
                } else {
                    showEndedDialog(activity, "Stre.am Ended", "The stre.am has ended");
                }

            } else if (reason == OverlayReason.ERROR) {
                if (isPortrait()) {
                    playerOverlayView.setVisibility(View.VISIBLE);
                } else {
                    showEndedDialog(activity, "Stream Error", "Playback encountered issues. \n Stre.am may have ended");
                }
            } else if (reason == OverlayReason.PAUSED) {
                playerOverlayView.setVisibility(View.VISIBLE);
            } else if (reason == OverlayReason.DISCONNECTED) {
                playerOverlayView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Same as updateOverlay, with no state event.
     */
    public void showOverlay(OverlayReason reason) {
        updateOverlay(reason, null);
    }

    /**
     * Locks the chat drawer closed while the details are shown and unlocks it when they hide. The
     * animated height is the screen height minus the top bar, for example 1920 - 150 = 1770 px.
     * Hiding uses direction 1 and ends GONE; showing uses direction 0 and ends VISIBLE.
     */
    public void setDetailsVisible(boolean setVisible) {
        if(setVisible) {
            ((PlaybackActivity)activity).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            ((PlaybackActivity)activity).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;

        int likesContainerHeight = (screenHeight - topBar.getHeight());
        if(!setVisible)
            slideView(detailsBox, 1, likesContainerHeight, 300, View.VISIBLE, View.GONE);
        else {
            // Stops the location notice's fade so it does not stay over the details box as it
            // opens.
            notifyLocationLayout.clearAnimation();
            notifyLocationLayout.setVisibility(View.GONE);

            slideView(detailsBox,0, likesContainerHeight, 300, View.VISIBLE, View.VISIBLE);
        }
    }

    /**
     * Runs a ResizeAnimation on the view from the given start height, and its listener applies the
     * start and end visibilities.
     */
    protected void slideView(final View v, final int direction, int height, int duration, final int startVisibility, final int endVisibility ) {
        ResizeAnimation anim = new ResizeAnimation(v,duration,direction);
        anim.setStartHeight(height);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(startVisibility);
           }
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(endVisibility);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(anim);

    }

    /**
     * Creates the dialog once and reuses it, replacing the title and message on every call. The
     * Back button has no listener, so it only dismisses the dialog. onStop dismisses it and
     * onDetach clears it.
     */
    public void showEndedDialog(AppCompatActivity context, String title, String content) {
        if(streamEndedDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setPositiveButton("Back", null);
            streamEndedDialog = builder.create();
        }
        streamEndedDialog.setTitle(title);
        streamEndedDialog.setMessage(content);
        streamEndedDialog.show();
    }

    /**
     * Closes the playback activity through PlaybackActivity.closeActivity, and does nothing once
     * onDetach has cleared activity.
     */
    public void resetActivity() {
        if(activity  != null) {
            ((PlaybackActivity) activity).closeActivity();
        }
    }

}
