/*
 * Backs the capture screen, which has two modes: a live stream and a reel of short clips. Going
 * live runs startStreamSetup, which shows the initializing layout and sends a create-stream
 * request. CreateStreamCallback then builds the static FFmpeg streamRecorder and calls
 * startStream, which starts the encoders, optional local recording, timer, location polling, chat
 * and autoposts; stopStream undoes all of it and shows the outcome. CameraPreview hands preview
 * frames to streamEncoder only while the static streaming and recording flags are set and
 * switchingCamera is clear, reusing byte arrays from the static FrameBufferPool. In reel mode,
 * pressing the button records a MediaRecorder clip and releasing it, or reaching 15 seconds, ends
 * the clip; the clips collect in savedClips until saveReel combines them.
 */
package com.melrator.stream.Camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.melrator.stream.Adapter.ChatRecyclerAdapter;
import com.melrator.stream.Adapter.UserListAdapter2;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.Model.CreateStreamInput;
import com.melrator.stream.Api.impl.UserApiImpl;
import com.melrator.stream.Api.UserApi;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.ApiRetrofit.Service.UserService;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.share.ShareActivity;
import com.melrator.stream.Bus.sse.SseEventFragment2;
import com.melrator.stream.Common.DeviceInfo;
import com.melrator.stream.Common.LogLevel;
import com.melrator.stream.callback.DoneListener;
import com.melrator.stream.callback2.ValueConsumer;
import com.melrator.stream.callback2.LoadMoreScrollListener;
import com.melrator.stream.callback2.SwipeGestureDetector;
import com.melrator.stream.Model.ApiBase;
import com.melrator.stream.Model.ChatMessage;
import com.melrator.stream.Model.ChatMessageInput;
import com.melrator.stream.Model.CreateStreamResponse;
import com.melrator.stream.Model.FilesCollection;
import com.melrator.stream.Model.NetworkStatisticsHistory;
import com.melrator.stream.Model.StickyFile;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.StreamingSize;
import com.melrator.stream.Model.UpdateStreamInput;
import com.melrator.stream.Model.UpdateStreamResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.WatchStats;
import com.melrator.stream.Playback.PreviewActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.LocationUtils;
import com.melrator.stream.Utils.AuthResponseFactory;
import com.melrator.stream.Utils.ApiErrorParser;
import com.melrator.stream.Utils.SocialDialogFragment;
import com.melrator.stream.Views.CircularProgressView;
import com.melrator.stream.Views.ResizeAnimation;
import com.melrator.stream.Views.RightTriangleView;
import com.melrator.stream.Views.VerticalTextView;
import com.todddavies.components.progressbar.ProgressWheel;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionsMenu;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

import retrofit.RetrofitError;

public class CaptureBackend extends ShareActivity
        implements DoneListener {
    /**
     * Static FFmpeg recorder for the live feed. CreateStreamCallback sets it from
     * cameraManager.createRecorder just before startStream; stopStream stops and releases it while
     * holding its monitor and swallows recorder and null-pointer exceptions.
     */
    public static FFmpegFrameRecorder streamRecorder;
    /**
     * Static pool of preview byte arrays shared with CameraPreview, whose constructor takes a
     * buffer from it, so initCameraView creates it before building the preview. It is replaced
     * wherever the preview frame size may change: startStream, both camera switches,
     * rebindPreviewCallback, and surfaceChanged when the size differs.
     */
    public static FrameBufferPool frameBuffers;
    public static Handler handler;
    /**
     * Static badge whose text is cleared and which is hidden each time chat is reset or ended and
     * each time the drawer opens or closes.
     */
    protected static com.readystatesoftware.viewbadger.BadgeView chatInput;
    /**
     * Static copy of the save-to-device preference. When it is set and isSaveAllowed holds,
     * startStream records video locally through cameraManager and audio through AvcEncoder, and
     * the two are muxed after stop. When it is clear, only the audio-only streamer runs beside the
     * live video.
     */
    public static boolean saveToDevice;
    /**
     * Created by createAudioEncoder only when local saving is off, started in startStream and
     * stopped by stopStream.
     */
    protected static AudioOnlyStreamer audioOnlyRecorder;
    /**
     * Audio, video and final output files of one local recording. startStream creates a fresh set
     * per stream and restartLocalRecording one per camera switch, so each segment is muxed into
     * its own output file.
     */
    public static FilesCollection outputFiles;
    /**
     * Sets the number of arrays in every FrameBufferPool and also caps the encoder queue:
     * onPreviewFrame queues a frame only while fewer than bufferCount - 1, here 9, frames are
     * waiting.
     */
    private static int bufferCount = 10;
    /**
     * Set by showTimeLimitDialog so the two-hour prompt appears once per stream; resetTimer clears
     * it.
     */
    public static boolean timeLimitReached = false;
    /**
     * streaming turns true once the stream recorder starts, and recording once encoding has begun.
     * onPreviewFrame feeds the encoder only while both are true and switchingCamera is false,
     * which keeps frames from a camera being swapped out of the stream.
     */
    public static boolean streaming = false;
    public static boolean recording = false;
    public static boolean switchingCamera = false;
    /**
     * Reset to zero whenever chat is reset or ended and whenever the drawer is opened.
     */
    protected static int unreadChatCount = 0;
    protected static int maxChatLength = 200;
    protected Toast toast;
    /**
     * Free external storage in MB, or -1 to force a fresh measurement. startStorageCheck sets -1,
     * so isStorageLow measures free space once per recording and reuses that figure on every later
     * check.
     */
    protected long availableStorageMb;
    protected CameraController cameraManager;
    /**
     * Read by timerRunnable on every tick; when it is true the stream stops with reason 8, which
     * shows the timeout message.
     */
    public boolean timedOut;
    protected String rtmpUrl;
    protected String streamId;
    protected String shortId;
    protected String profilePicUrl;
    /**
     * lastStreamId, lastTimer, lastTotalViewers and lastLikes are filled in stopStream before the
     * ids and views are reset, and they feed the stats dialog shown afterwards.
     */
    protected String lastStreamId;
    protected String aspectRatio;
    protected String lastTimer;
    protected String lastTotalViewers;
    protected String lastLikes;
    protected Handler timerHandler;
    protected Handler locationHandler;
    protected Handler storageHandler;
    protected NetworkStatisticsHistory networkStats;
    protected WatchStats currentWatchStats;
    protected String tweetId;
    /**
     * previewHeight, previewWidth and videoBitrate are captured in startStream and reused by
     * restartLocalRecording, so a segment recorded after a camera switch keeps the size and
     * bitrate chosen at stream start.
     */
    protected int previewHeight;
    protected int previewWidth;
    protected int videoBitrate;
    /**
     * Device angle read by CaptureClickListener; values from 325 through 35 make it show the
     * orientation warning instead of starting a stream.
     */
    protected int orientationDegrees;
    /**
     * innerRingAnimation, outerRingAnimation, colorAnimator and captureButtonBackground are
     * rebuilt by animateCaptureButton for each record type and started by startRecordAnimation.
     */
    Animation innerRingAnimation;
    Animation outerRingAnimation;
    ValueAnimator colorAnimator;
    GradientDrawable captureButtonBackground;
    protected UserListAdapter2 likesAdapter;
    /**
     * Users who liked the current stream; stopStream copies the list before resetStreamStats
     * clears it.
     */
    protected ArrayList<User> likedUsers;
    /**
     * Created by startChat to re-render chat every 15 seconds and set to null by endChat.
     */
    protected Runnable chatRefreshRunnable;
    protected Handler chatRefreshHandler;
    protected ChatRecyclerAdapter chatAdapter;
    protected LinearLayoutManager chatLayoutManager;
    protected LoadMoreScrollListener chatScrollListener;
    /**
     * endChat clears this list while holding its monitor; refreshChatList notifies the adapter
     * only when the list has entries.
     */
    protected ArrayList<ChatMessage> chatMessages;
    protected OrientationEventListener orientationListener;
    /**
     * 0 in live states and 1 in reel states, set through applyLayoutState; changeLayout reads it
     * so that a repeated swipe or tap toward the current mode does nothing.
     */
    protected int recordMode;
    /**
     * MediaRecorder for the reel clip being recorded. prepareClipRecorder creates it;
     * releaseClipRecorder resets, releases and nulls it and then relocks the camera.
     */
    MediaRecorder clipRecorder;
    protected String tweetUsername;
    protected Camera camera;
    protected CaptureBackend.CameraPreview previewView;
    protected SoundPool soundPool;
    /**
     * Rebuilt whenever camera changes, because PinchZoomListener is constructed with one specific
     * Camera object and front-camera flag.
     */
    protected ScaleGestureDetector zoomDetector;
    /**
     * Passed to SnapshotSaver together with each snapshot frame.
     */
    protected int orientation;
    boolean subscriptionsLoading;
    /**
     * Set by stopRecordAnimation so that an inner-ring start still queued by startRecordAnimation
     * is skipped.
     */
    boolean recordAnimationStopped;
    Toast reelToast;
    /**
     * StartClipTask posts clipCreatedRunnable on clipHandler once a clip starts; createClip
     * removes it before stopping the clip.
     */
    Runnable clipCreatedRunnable;
    Handler clipHandler;
    /**
     * changeLayout starts it when switching to reel mode and reverses it when switching back to
     * live.
     */
    protected ValueAnimator reelColorAnimator;
    protected GestureDetector gestureDetector;
    protected GestureDetector gestureDetectorSecond;
    protected GestureDetector gestureDetectorThird;
    protected GestureDetector gestureDetectorFourth;
    @Bind(R.id.border)
    FrameLayout border;
    private ProgressDialog progressDialog;
    @Bind(R.id.camera_preview)
    FrameLayout cameraPreview;
    @Bind(R.id.record)
    ImageButton captureButton;
    @Bind(R.id.record_inner_ring)
    ImageButton captureButtonInnerRing;
    @Bind(R.id.record_outer_ring)
    ImageButton captureButtonOuterRing;
    @Bind(R.id.chat_badge)
    View chatBadgeView;
    @Bind(R.id.button_chat_floating)
    FloatingActionButton chatButton;
    @Bind(R.id.chat_edit_text)
    EditText chatEditText;
    @Bind(R.id.chat_recycler)
    RecyclerView chatRecyclerView;
    @Bind(R.id.watch_current)
    TextView currentViewers;
    @Bind(R.id.details_likes)
    TextView detailLikes;
    @Bind(R.id.details_location)
    TextView detailLocation;
    @Bind(R.id.details_location_icon)
    ImageView detailLocationIcon;
    @Bind(R.id.box_details)
    LinearLayout detailsBox;
    @Bind(R.id.details_title)
    TextView detailsTitle;
    @Bind(R.id.discard)
    LinearLayout discardButton;
    @Bind(R.id.discardIcon)
    ImageView discardIcon;
    @Bind(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @Bind(R.id.button_facebook_autopost)
    FloatingActionButton facebookAutopostButton;
    @Bind(R.id.text_facebook_pre_stream)
    TextView facebookAutopostPreStreamText;
    @Bind(R.id.fab_expand_menu_button)
    FloatingActionButton floatingActionsExpandButton;
    @Bind(R.id.multiple_actions)
    FloatingActionsMenu floatingActionsMenu;
    @Bind(R.id.got_it)
    Button gotIt;
    /**
     * Cast to CaptureActivity when the stop-stream confirmation dialog is built.
     */
    protected Activity hostActivity;
    @Bind(R.id.likes_text)
    TextView likesText;
    @Bind(R.id.live_bar)
    LinearLayout liveBar;
    @Bind(R.id.live_indicator_text)
    VerticalTextView liveIndicatorText;
    @Bind(R.id.live_mode_not_available)
    TextView liveModeUnavailablePreStream;
    @Bind(R.id.live_start_container)
    RelativeLayout liveStartContainer;
    @Bind(R.id.text_live_title)
    TextView liveTitlePreStream;
    @Bind(R.id.button_location)
    FloatingActionButton locationButton;
    @Bind(R.id.button_location_pre_stream)
    FloatingActionButton locationButtonPreStream;
    @Bind(R.id.limit)
    TextView messageLimit;
    @Bind(R.id.next)
    LinearLayout nextButton;
    @Bind(R.id.nextIcon)
    ImageView nextIcon;
    @Bind(R.id.notify_location_icon)
    ImageView notifyLocationImage;
    @Bind(R.id.notify_location_layout)
    RelativeLayout notifyLocationLayout;
    @Bind(R.id.notify_location_text)
    TextView notifyLocationText;
    com.twitter.Validator twitterHelper;
    @Bind(R.id.orientationTv)
    TextView orientationTextView;
    @Bind(R.id.orientation_warning_frame)
    RotateLayout orientationWarningFrame;
    /**
     * Writes audio to the audio file of outputFiles during local saving. A new one is made per
     * stream and per camera-switch segment, and CaptureClickListener refuses to start a stream
     * while it still reports recording.
     */
    protected AvcEncoder audioEncoder;
    @Bind(R.id.progress_spinner)
    CircularProgressView progressWheel;
    protected AudioEncodeStreamer audioWriter;
    @Bind(R.id.reel_indicator_text)
    VerticalTextView reelIndicatorText;
    @Bind(R.id.triangle_view_reel)
    RightTriangleView reelTriangle;
    @Bind(R.id.right_actions_background)
    View rightActionsBackground;
    @Bind(R.id.root_start_container)
    RelativeLayout rootStartContainer;
    @Bind(R.id.root_start_minus_toggle)
    RelativeLayout rootStartMinusToggle;
    /**
     * Receives the preview frames queued by onPreviewFrame; createAudioEncoder creates it in both
     * save modes.
     */
    protected VideoEncoderCore streamEncoder;
    @Bind(R.id.text_save_36)
    TextView save36PreStream;
    @Bind(R.id.text_save_pre_reel)
    TextView savePreReelText;
    @Bind(R.id.save_icon_pre_stream)
    ImageView savePreStreamIcon;
    @Bind(R.id.text_save_pre_stream)
    TextView savePreStreamText;
    @Bind(R.id.save_progress_wheel)
    ProgressWheel saveProgressWheel;
    @Bind(R.id.save_start_container)
    RelativeLayout saveStartContainer;
    @Bind(R.id.text_save_title)
    TextView saveTitlePreStream;
    @Bind(R.id.button_save)
    FloatingActionButton saveToDeviceButton;
    @Bind(R.id.button_save_pre_reel)
    FloatingActionButton saveToDevicePreReel;
    @Bind(R.id.button_save_pre_stream)
    FloatingActionButton saveToDevicePreStream;
    @Bind(R.id.button_selfie)
    FloatingActionButton selfieButton;
    @Bind(R.id.button_selfie_pre_reel)
    FloatingActionButton selfieButtonPreReel;
    @Bind(R.id.button_selfie_pre_stream)
    FloatingActionButton selfieButtonPreStream;
    @Bind(R.id.submit_message)
    ImageButton sendChat;
    @Bind(R.id.send_loading)
    CircularProgressView sendProgress;
    @Bind(R.id.button_share)
    FloatingActionButton shareButton;
    @Bind(R.id.button_snapshot)
    FloatingActionButton snapshotButton;
    @Bind(R.id.toggle_start_container)
    ImageView startContainerToggle;
    @Bind(R.id.stream_available_layout)
    RelativeLayout streamAvailableLayout;
    @Bind(R.id.stream_title)
    EditText streamTitleEditText;
    @Bind(R.id.triangle_view_stream)
    RightTriangleView streamTriangle;
    @Bind(R.id.text_indicator_column)
    LinearLayout textIndicatorColumn;
    @Bind(R.id.indicator_text_box)
    RelativeLayout textSliderBox;
    @Bind(R.id.timer_text)
    TextView timerView;
    @Bind(R.id.top_action_layout)
    RelativeLayout topActionLayout;
    @Bind(R.id.button_torch)
    FloatingActionButton torchButton;
    @Bind(R.id.button_torch_pre_reel)
    FloatingActionButton torchButtonPreReel;
    @Bind(R.id.button_torch_pre_stream)
    FloatingActionButton torchButtonPreStream;
    @Bind(R.id.watch_total)
    TextView totalViewers;
    @Bind(R.id.button_twitter_autopost)
    FloatingActionButton twitterAutopostButton;
    @Bind(R.id.text_twitter_pre_stream)
    TextView twitterAutopostPreStreamText;
    protected VideoMuxer videoMuxer;
    @Bind(R.id.ui_layout)
    RelativeLayout uiLayout;
    @Bind(R.id.view_likes_container_listview)
    ListView viewLikesContainerListView;
    @Bind(R.id.viewers_text)
    TextView viewersText;
    /**
     * startTimeMs is set when a stream or local segment starts, and stopTimeMs minus it gives
     * streamDurationMs. That duration decides whether local files are muxed (over 5000 ms) or
     * deleted. Both times are zeroed after each measurement.
     */
    protected long startTimeMs;
    protected long stopTimeMs;
    protected long streamDurationMs;
    /**
     * -1 until the first applyLayoutState call. It holds the state after the event remapping, so
     * the values 6 and 7 can appear here.
     */
    protected int currentLayoutState = -1;
    protected IplImage iplImage = null;
    /**
     * True between surfaceDestroyed and the next surfaceChanged; while it is set,
     * CreateStreamCallback skips creating the recorder and starting the stream.
     */
    protected boolean surfaceGone = false;
    /**
     * surfaceDestroyed clears it when the surface goes away during a recording.
     */
    boolean skipFileCleanup = true;
    /**
     * Time of the latest createStream call, aborts included; toConsumer drops any create answer
     * whose send time no longer matches it.
     */
    protected long requestTime = 0;
    /**
     * Passed to every stats dialog shown at stream end.
     */
    ArrayList<String> subscriptionIds = new ArrayList<>();
    protected UserApi userApi = new UserApiImpl();
    public boolean continueStreaming = true;
    protected boolean selfieMode = false;
    protected boolean torchOn = false;
    protected boolean torchAvailable = true;
    protected boolean previewRunning = false;
    protected boolean snapshotRequested = false;
    protected boolean recordingVideo = false;
    protected boolean stopping = false;
    boolean detailsOpen = false;
    boolean detailsAnimating = false;
    boolean layoutLocked = false;
    boolean displayFlipped = false;
    boolean orientationWarningDismissed = false;
    /**
     * elapsedMs drives the on-screen clock and timeLimitElapsedMs drives the two-hour prompt. Both
     * grow by 1000 per timer tick and are zeroed by resetTimer.
     */
    protected int elapsedMs = 0;
    protected int timeLimitElapsedMs = 0;
    protected boolean drawerOpened = false;
    protected boolean chatActive = true;
    File currentClipFile = null;
    /**
     * Completed reel clips, each with its length in ms. createClipFile names the next file from
     * the list size, and updateReelProgress sums the lengths.
     */
    ArrayList<StickyFile> savedClips = new ArrayList<>();
    private final int clipBitrate;
    /**
     * reelLengthMs is savedClipsLengthMs plus currentClipLengthMs. currentClipLengthMs is the time
     * since clipStartTime for the clip still recording, and a clipStartTime of 0 means no clip is
     * recording.
     */
    private long reelLengthMs;
    private long savedClipsLengthMs;
    private long currentClipLengthMs;
    private long clipStartTime;
    private boolean reelFinished;
    /**
     * True from a press that starts a clip until stopClip returns false; RecordTouchListener
     * starts a new clip only while it is false.
     */
    protected boolean recorderRunning;
    private boolean clipSaved;
    /**
     * True while the user holds the button. It is cleared on release, or by updateReelProgress at
     * 15 seconds, so createClip runs only once per clip.
     */
    private boolean clipInProgress;
    /**
     * Remembers which background nextIcon shows, so updateReelProgress swaps the drawable only
     * when the reel crosses the 3-second mark.
     */
    String nextIconColor;
    /**
     * Kept so the toggle listener and hideInfo can check or stop a slide animation that is still
     * running.
     */
    YoYo.YoYoString expandAnimator;
    YoYo.YoYoString collapseAnimator;
    /**
     * Set by the temporary preview callback in testSaveSupport when a frame arrives while the
     * trial recorder runs.
     */
    boolean frameReceived;
    /**
     * Each wraps one CameraUtils cleanup. A Java Thread object can be started only once, so each
     * cleanup can run at most once per instance.
     */
    Thread prepareStorageThread;
    Thread clearStorageThread;
    /**
     * locationRunnable, storageCheckRunnable and timerRunnable reschedule themselves on
     * locationHandler, storageHandler and timerHandler. Those handlers must be assigned before
     * startLocationUpdates, startStorageCheck or startTimer runs.
     */
    Runnable locationRunnable;
    Runnable storageCheckRunnable;
    Runnable timerRunnable;
    /**
     * Shared listener for the pre-stream panel toggle animations.
     */
    protected AnimatorListenerAdapter toggleAnimatorListener;

    /**
     * Fixes the clip bitrate, zeroes the reel timing, and builds the cleanup threads and the
     * periodic runnables; none of them runs until it is started elsewhere.
     */
    public CaptureBackend() {
        clipBitrate = 2500000;
        reelLengthMs = 0L;
        savedClipsLengthMs = 0L;
        currentClipLengthMs = 0L;
        clipStartTime = 0L;
        reelFinished = false;
        recorderRunning = false;
        clipSaved = false;
        clipInProgress = false;
        nextIconColor = "gray";
        expandAnimator = null;
        collapseAnimator = null;
        frameReceived = false;
        prepareStorageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CameraUtils.clearOldTempFiles(context);
            }
        });
        clearStorageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CameraUtils.clearTempSaveDir(context);
            }
        });
        // Polls until a location fix is available, then pushes it to the stream once.
        locationRunnable = new Runnable() {
            @Override
            public void run() {
                // Once recording stops, the tick removes any pending posts instead of
                // rescheduling, so polling ends with the stream.
                if (!recording) {
                    stopLocationUpdates();
                } else {
                    // The next tick is scheduled before the fix lookup, so polling repeats every
                    // second while there is no fix. When a fix is found, one update is sent and
                    // stopLocationUpdates removes the tick just scheduled. Example: no fix on
                    // ticks one and two and a fix on tick three give three lookups and one
                    // request.
                    locationHandler.postDelayed(locationRunnable, 1000L);
                    Location location = LocationUtils.getLocation(context);
                    if (location != null) {
                        try {
                            // The request carries the stream id and, while the button is
                            // selected, the location found.
                            updateStreamLocation(locationButton.isSelected(),
                                    new UpdateStreamCallback());
                        } catch (ApiException e) {
                        }
                        // Polling stops even when the request threw, because a fix was found.
                        stopLocationUpdates();
                    }
                }
            }
        };
        storageCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Rescheduled every 10 seconds before the check runs, so it repeats until
                // stopStorageCheck. The measurement runs on a new thread because StatFs and the
                // folder walk touch the disk; only the UI reaction goes back through
                // runOnUiThread.
                storageHandler.postDelayed(storageCheckRunnable, 10000L);
                Log.v("Storage check ran", "True");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isStorageLow()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If saving is already off, nothing happens and the checks
                                    // keep running. Otherwise stopLocalRecording ends the current
                                    // segment (muxing it if it is over five seconds), the
                                    // preference and all save controls turn off, the user is told,
                                    // and no further checks are scheduled.
                                    if (saveToDevice) {
                                        stopLocalRecording();
                                        saveToDevice = false;
                                        AppPreferences.setSaveToDevice(false);
                                        saveToDeviceButton.setSelected(false);
                                        saveToDevicePreStream.setSelected(false);
                                        savePreStreamText.setText(getResources()
                                                .getString(R.string.save_locally_false));
                                        AlertDialog.Builder saveDialog = new AlertDialog.Builder(context);
                                        saveDialog.setTitle("Low Storage Space");
                                        saveDialog.setMessage("Your phone is running low on space, so we've disabled save to device. We'll save what you had so far, though!");
                                        saveDialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        saveDialog.create().show();
                                        stopStorageCheck();
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        };
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Once recording is false, the tick removes itself instead of rescheduling.
                if (!recording) {
                    timerHandler.removeCallbacks(timerRunnable);
                } else {
                    // Time is counted in ticks of 1000 ms each, not read from the clock, so
                    // elapsedMs equals the number of ticks since startTimer times one second.
                    timerHandler.postDelayed(timerRunnable, 1000L);
                    elapsedMs += 1000;
                    timeLimitElapsedMs += 1000;
                    // Formatting a Date of elapsedMs in UTC turns the count into clock digits:
                    // 65000 gives "01:05". From 3600000 on, the hour field appears, so 3725000
                    // gives "01:02:05".
                    Date date = new Date(elapsedMs);
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat formatter;
                    if (elapsedMs >= 3600000) {
                        formatter = new SimpleDateFormat("HH:mm:ss");
                    } else {
                        formatter = new SimpleDateFormat("mm:ss");
                    }
                    formatter.setTimeZone(tz);
                    String timeFormatted = formatter.format(date);
                    timerView.setText(timeFormatted);
                    lastTimer = timeFormatted;
                    // Ask once the stream has run for two hours.
                    if (timeLimitElapsedMs >= 7200000 && !timeLimitReached) {
                        showTimeLimitDialog();
                    }
                    // timedOut is set elsewhere; stopping here with reason 8 shows the timeout
                    // dialog.
                    if (timedOut) {
                        stopStream(8);
                    }
                }
            }
        };
        toggleAnimatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Hides the title field while the animation runs, and also hides the toggle arrow
                // when the panel is showing.
                super.onAnimationStart(animation);
                streamTitleEditText.setVisibility(View.GONE);
                if (rootStartMinusToggle.getVisibility() == View.VISIBLE) {
                    startContainerToggle.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The arrow slides back in only when it is hidden and neither the expand nor the
                // collapse YoYo animation is still running, so overlapping animations do not both
                // bring it back.
                if (startContainerToggle.getVisibility() != View.VISIBLE
                        && (collapseAnimator == null || !collapseAnimator.isRunning())
                        && (expandAnimator == null || !expandAnimator.isRunning())) {
                    YoYo.with(Techniques.SlideInRight).duration(200L).onStart(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            startContainerToggle.setVisibility(View.VISIBLE);
                        }
                    }).onEnd(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                        }
                    }).playOn(startContainerToggle);
                }
                streamTitleEditText.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Disables all three selfie buttons during the synchronous camera swap, so another tap cannot
     * start a second swap. switchToFrontCamera runs on every tap, whichever way selfieMode then
     * flips; the flag only drives the toast and the selected state of the buttons.
     */
    @OnClick({R.id.button_selfie, R.id.button_selfie_pre_reel, R.id.button_selfie_pre_stream})
    void selfieOnClick() {
        selfieButton.setEnabled(false);
        selfieButtonPreReel.setEnabled(false);
        selfieButtonPreStream.setEnabled(false);

        switchToFrontCamera();
        selfieMode = !selfieMode;

        ToastHelper.showToggleToast(context, ToastType.SELFIE, selfieMode);

        if (selfieMode) {
            selfieButton.setSelected(true);
            selfieButtonPreReel.setSelected(true);
            selfieButtonPreStream.setSelected(true);
        } else {
            selfieButton.setSelected(false);
            selfieButtonPreReel.setSelected(false);
            selfieButtonPreStream.setSelected(false);
        }
        selfieButton.setEnabled(true);
        selfieButtonPreReel.setEnabled(true);
        selfieButtonPreStream.setEnabled(true);
    }

    /**
     * torchOn records the requested state, but setTorch does nothing while the front camera is
     * active. When torchAvailable is false, the message shown depends on selfieMode.
     */
    @OnClick({R.id.button_torch, R.id.button_torch_pre_stream, R.id.button_torch_pre_reel})
    void torchOnClick() {
        if (torchAvailable) {
            if (!torchOn) {
                setTorch(true);
                torchOn = true;
            } else {
                setTorch(false);
                torchOn = false;
            }
        } else if (!torchAvailable && selfieMode) {
            Toast toast = Toast.makeText(context, "Flash isn't compatible in selfie mode", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            Toast toast = Toast.makeText(context, "Flash isn't compatible with this camera", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The in-stream location button works only while streaming; the pre-stream button below
     * toggles at any time.
     */
    @OnClick(R.id.button_location)
    void locationOnClick() {
        if (streaming) {
            toggleLocation();
        }
    }

    @OnClick(R.id.button_location_pre_stream)
    void preStreamLocationOnClick() {
        toggleLocation();
    }

    /**
     * Builds a Stream from the current ids. stopStream sets them to null, so sharing after a
     * stream ends passes null ids.
     */
    @OnClick(R.id.button_share)
    void shareOnClick() {
        Stream stream = new Stream();
        stream.setTweetId(tweetId);
        stream.setTweetUsername(tweetUsername);
        stream.setId(streamId);
        stream.setShortId(shortId);
        stream.setUserId(AppPreferences.getUser().getId());

        SocialDialogFragment.newInstance(stream, true)
                .show(getSupportFragmentManager(), "SocialDialogFragment");
    }

    /**
     * The flag is consumed by the next onPreviewFrame call, which saves that frame and clears the
     * flag; the border flashes for 50 ms.
     */
    @OnClick(R.id.button_snapshot)
    void snapshotOnClick() {
        snapshotRequested = true;
        startFlashBorder();
        ToastHelper.showToggleToast(context, ToastType.SNAPSHOT, true);
    }

    /**
     * The stored compatibility value is 0 before testing, 1 after testSaveSupport passes and 2
     * after it fails, as set here. Toggling is refused while streaming. On the first tap, a
     * passing test both marks the device supported and flips the setting; a failing test hides all
     * save controls and forces saving off.
     */
    @OnClick({R.id.button_save, R.id.button_save_pre_stream})
    void saveToDeviceOnClick() {
        int compat = AppPreferences.getSaveToDeviceCompatible();
        if (!streaming && compat == 1) {
            saveToDevice = AppPreferences.getSaveToDevice();
            saveToDevice = !saveToDevice;
            AppPreferences.setSaveToDevice(saveToDevice);
            if (saveToDevice) {
                saveToDeviceButton.setSelected(true);
                saveToDevicePreStream.setSelected(true);
                savePreStreamText.setText(getResources().getString(R.string.save_locally_true));
            } else {
                saveToDeviceButton.setSelected(false);
                saveToDevicePreStream.setSelected(false);
                savePreStreamText.setText(getResources().getString(R.string.save_locally_false));
            }
            ToastHelper.showToggleToast(context, ToastType.SAVE, saveToDevice);
        } else if (!streaming && compat == 0) {
            Log.v("CheckStarted: +", Long.toString(System.currentTimeMillis()));
            // testSaveSupport runs on the click's thread, can wait up to about a second for a
            // preview frame, and then switches to the back camera.
            boolean check = testSaveSupport();
            Log.v("CheckComplete: +" + check, Long.toString(System.currentTimeMillis()));
            if (check) {
                saveToDevice = AppPreferences.getSaveToDevice();
                saveToDevice = !saveToDevice;
                AppPreferences.setSaveToDevice(saveToDevice);
                AppPreferences.setSaveToDeviceCompatible(1);
                if (saveToDevice) {
                    saveToDeviceButton.setSelected(true);
                    saveToDevicePreStream.setSelected(true);
                    savePreStreamText.setText(getResources().getString(R.string.save_locally_true));
                } else {
                    saveToDeviceButton.setSelected(false);
                    saveToDevicePreStream.setSelected(false);
                    savePreStreamText.setText(getResources().getString(R.string.save_locally_false));
                }
                ToastHelper.showToggleToast(context, ToastType.SAVE, saveToDevice);
            } else {
                AppPreferences.setSaveToDeviceCompatible(2);
                AppPreferences.setSaveToDevice(false);
                saveToDeviceButton.setVisibility(View.GONE);
                saveToDevicePreStream.setVisibility(View.GONE);
                savePreStreamText.setVisibility(View.GONE);
                savePreStreamIcon.setVisibility(View.GONE);
                Toast.makeText(context, "Save to device not compatible with this device", Toast.LENGTH_LONG).show();
            }
        } else if (!streaming && compat == 2) {
            Toast.makeText(context, "Save to device not compatible with this device", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Cannot toggle while streaming", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flips the reel save preference, which saveReel uses to choose where the combined video is
     * written.
     */
    @OnClick(R.id.button_save_pre_reel)
    void saveReelToDeviceOnClick() {
        boolean on = AppPreferences.getSaveReelToDevice();

        on = (!on) ? true : false;

        AppPreferences.setSaveReelToDevice(on);

        if (on) {
            saveToDevicePreReel.setSelected(true);
            savePreReelText.setText(getResources().getString(R.string.reel_save_locally_true));
        } else {
            saveToDevicePreReel.setSelected(false);
            savePreReelText.setText(getResources().getString(R.string.reel_save_locally_false));
        }
    }

    /**
     * Dismisses the orientation warning shown by CaptureClickListener and restores the main
     * layout.
     */
    @OnClick(R.id.got_it)
    void gotItOnClick() {
        orientationWarningDismissed = true;
        orientationWarningFrame.setVisibility(View.GONE);
        uiLayout.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.live_bar)
    void liveBarOnClick() {
        toggleDetailsBox();
    }

    /**
     * The details box and the chat drawer are exclusive: toggleDetailsBox locks the drawer while
     * details are open, so details are closed and the drawer unlocked first. A tap then closes an
     * open drawer through onDone, or opens the drawer and hides the action menu.
     */
    @OnClick(R.id.button_chat_floating)
    void chatOnClick() {
        if (detailsOpen == true) {
            detailsOpen = false;
            detailsBox.setVisibility(View.INVISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            onDone();
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
            floatingActionsMenu.setVisibility(View.GONE);
            chatButton.setSelected(true);
        }
    }

    @OnClick(R.id.discard)
    void discardOnClick() {
        discardClips();
    }

    /**
     * Saving needs more than 3000 ms of clips in total, the same threshold at which
     * updateReelProgress turns the wheel green.
     */
    @OnClick(R.id.next)
    void nextOnClick() {
        if (reelLengthMs > 3000L) {
            saveReel();
        } else {
            Toast.makeText(context, "Total length of all clips must be greater than 3 seconds", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * States: 0 pre-stream, 1 initializing, 2 streaming, 3 pre-recording, 4 recording a clip, 5
     * resetting, and 6 and 7 as the event variants of 0 and 3. Inside an event, 0 becomes 6 and 3
     * becomes 7 before currentLayoutState is stored. Unknown values are stored but change nothing.
     * recordMode is 1 for states 3, 4 and 7 and 0 otherwise.
     */
    protected void applyLayoutState(int inO) {
        int state = inO;

        // Inside an event, the pre-stream and pre-recording states become their disabled variants.
        // Example: applyLayoutState(3) during an event stores and lays out state 7.
        if (AppPreferences.isInEvent()) {
            if (state == 0) {
                state = 6;
            } else if (state == 3) {
                state = 7;
            }
        }

        currentLayoutState = state;

        switch (state) {
            case 0: // Pre-stream.
            case 6: // Stream disabled.
                setRecordMode(0);
                if (state == 0) {
                    liveTitlePreStream.setText("Stre.am live to the world!");
                    liveModeUnavailablePreStream.setVisibility(View.GONE);
                    streamAvailableLayout.setVisibility(View.VISIBLE);
                } else if (state == 6) {
                    liveTitlePreStream.setText("Live mode unavailable");
                    liveModeUnavailablePreStream.setVisibility(View.VISIBLE);
                    streamAvailableLayout.setVisibility(View.GONE);
                }
                captureButton.setVisibility(View.VISIBLE);
                captureButtonOuterRing.setVisibility(View.GONE);
                captureButtonInnerRing.setVisibility(View.VISIBLE);
                snapshotButton.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                // Removing the touch listener stops the reel press-and-hold from an earlier state
                // 3 or 7 from still starting clips.
                captureButton.setOnTouchListener(null);
                rightActionsBackground.setVisibility(View.VISIBLE);
                rootStartContainer.setVisibility(View.VISIBLE);
                saveProgressWheel.setVisibility(View.GONE);
                floatingActionsMenu.setVisibility(View.GONE);
                liveIndicatorText.setTextColor(getResources().getColor(R.color.stream_green));
                reelIndicatorText.setTextColor(getResources().getColor(R.color.white));
                textSliderBox.setVisibility(View.VISIBLE);

                resetChat();

                if (state == 0) {
                    animateCaptureButton(RecordType.STREAM);

                    // A fresh CaptureClickListener gives the button its live-mode start, abort and
                    // stop behaviour.
                    captureButton.setOnClickListener(new CaptureClickListener());
                } else if (state == 6) {
                    animateCaptureButton(RecordType.STREAM_DISABLED);

                    captureButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, "Stre.aming disabled at this event", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case 1: // Initializing.
                setRecordMode(0);
                progressWheel.setVisibility(View.VISIBLE);
                rootStartContainer.setVisibility(View.GONE);
                floatingActionsMenu.setVisibility(View.VISIBLE);
                rightActionsBackground.setVisibility(View.GONE);
                textSliderBox.setVisibility(View.GONE);
                break;
            case 2: // Streaming.
                setRecordMode(0);
                captureButtonInnerRing.setVisibility(View.VISIBLE);
                captureButtonOuterRing.setVisibility(View.VISIBLE);
                rootStartContainer.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                rightActionsBackground.setVisibility(View.GONE);
                chatButton.setVisibility(View.VISIBLE);
                floatingActionsMenu.setVisibility(View.VISIBLE);
                textSliderBox.setVisibility(View.GONE);
                break;

            case 3: // Pre-recording.
            case 7: // Reel disabled.
                // In both reel states the click listener is removed and a RecordTouchListener
                // installed, so pressing records a clip and releasing ends it, at events too.
                setRecordMode(1);
                discardButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                snapshotButton.setVisibility(View.VISIBLE);
                captureButton.setOnClickListener(null);
                captureButton.setOnTouchListener(new RecordTouchListener());
                captureButton.setVisibility(View.VISIBLE);
                captureButtonOuterRing.setVisibility(View.GONE);
                captureButtonInnerRing.setVisibility(View.VISIBLE);
                rightActionsBackground.setVisibility(View.VISIBLE);
                rootStartContainer.setVisibility(View.VISIBLE);
                saveProgressWheel.setVisibility(View.GONE);
                floatingActionsMenu.setVisibility(View.GONE);
                topActionLayout.setVisibility(View.VISIBLE);
                reelIndicatorText.setTextColor(getResources().getColor(R.color.stream_green));
                liveIndicatorText.setTextColor(getResources().getColor(R.color.white));
                textSliderBox.setVisibility(View.VISIBLE);

                animateCaptureButton(RecordType.REEL);

                if (state == 3) {
                    saveTitlePreStream.setText("Record a Clip for your Reel");
                    save36PreStream.setText("Clip will be viewable for 36 hours");
                } else if (state == 7) {
                    saveTitlePreStream.setText("Upload a clip to the big screens!");
                    save36PreStream.setText("Event clips will not be added to your Reel");
                }
                break;

            case 4: // Recording clip.
                setRecordMode(1);
                captureButtonInnerRing.setVisibility(View.VISIBLE);
                captureButtonOuterRing.setVisibility(View.VISIBLE);
                rootStartContainer.setVisibility(View.GONE);
                saveProgressWheel.setVisibility(View.VISIBLE);
                floatingActionsMenu.setVisibility(View.GONE);
                snapshotButton.setVisibility(View.GONE);
                topActionLayout.setVisibility(View.GONE);
                rightActionsBackground.setVisibility(View.GONE);
                textSliderBox.setVisibility(View.GONE);
                break;

            // Hides the capture controls entirely; another state must be applied to show them
            // again.
            case 5: // Resetting.
                setRecordMode(0);
                captureButton.setVisibility(View.GONE);
                captureButtonInnerRing.setVisibility(View.GONE);
                captureButtonOuterRing.setVisibility(View.GONE);
                snapshotButton.setVisibility(View.GONE);
                rightActionsBackground.setVisibility(View.GONE);
                resetChat();
                floatingActionsMenu.setVisibility(View.INVISIBLE);
                textSliderBox.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The new value is the opposite of the stored preference, not of the button. With device
     * location off, sharing is forced off: while streaming only a toast explains why, otherwise a
     * dialog offers the system location settings.
     */
    protected void toggleLocation() {
        boolean deviceLocationEnabled = LocationUtils.isLocationEnabled(context);
        boolean on = AppPreferences.getPublishLocation();

        if (deviceLocationEnabled) {
            ToastHelper.showToggleToast(context, ToastType.LOCATION, !on);

            setLocationSharing((on == true) ? false : true);
        } else {
            setLocationSharing(false);

            if (streaming) {
                Toast.makeText(context, "You must first enable Location Services on the device", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Location Services Disabled");
                builder.setMessage("You must first enable Location Services on the device. Would you like to go to your device settings now?");
                builder.setPositiveButton("Device Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Turning sharing on saves the preference and starts polling, which sends the location once a
     * fix appears. Turning it off stops polling and, while streaming, sends an update at once;
     * locationButton was just deselected, so that update carries empty coordinates. A failed
     * request ends the method silently.
     */
    protected void setLocationSharing(boolean on) {
        if (on == true) {
            locationButton.setSelected(true);
            locationButtonPreStream.setSelected(true);
            AppPreferences.setPublishLocation(true);

            detailLocation.setText(getResources().getString(R.string.determining_location));
            startLocationUpdates();
        } else {
            locationButton.setSelected(false);
            locationButtonPreStream.setSelected(false);
            AppPreferences.setPublishLocation(false);

            stopLocationUpdates();

            detailLocation.setText(getResources().getString(R.string.not_sharing_location));

            if (CaptureBackend.streaming) {
                try {
                    updateStreamLocation(locationButton.isSelected(), new UpdateStreamCallback());
                } catch (ApiException e) {
                    return;
                }
            }
        }
    }

    protected void setRecordMode(int mode) {
        recordMode = mode;
    }

    /**
     * Starts local video recording through cameraManager on the preview's camera and surface,
     * writing to the video file of outputFiles; callers store the result in recordingVideo.
     */
    public boolean startRecording(int w, int h, int bitrate) {
        File outputVideoFile = outputFiles.getVideoFile();
        return cameraManager.startLocalRecording(w, h, bitrate, previewView.previewCamera, previewView.previewHolder, outputVideoFile);
    }

    /**
     * After MediaRecorder has used the camera, reconnect takes it back. rebindPreviewCallback then
     * sizes a new buffer pool from the current parameters and re-registers frame delivery. camera
     * is set first because rebindPreviewCallback reads it. A failed reconnect is only logged.
     */
    public void reconnectCamera() {
        try {
            camera = previewView.previewCamera;
            previewView.previewCamera.reconnect();
            previewView.rebindPreviewCallback();
        } catch (IOException e) {
            Log.v("Capture Backend", "Failed to reconnect camera");
        }
    }

    /**
     * Releases through cameraManager only when a local video recording was started, but clears
     * recordingVideo in every case.
     */
    public void stopMediaRecorder() {
        Log.v("Capture Backend", "Media Recorder Stopping");
        if (recordingVideo) {
            cameraManager.releaseMediaRecorder();
        }

        recordingVideo = false;
    }

    /**
     * Shows the live bar and starts the pulsing capture-button animation built by the last
     * animateCaptureButton call.
     */
    protected void showLiveBar() {
        liveBar.setVisibility(View.VISIBLE);
        startRecordAnimation();
    }

    /**
     * Order matters here. The camera opens first because the buffer size comes from its
     * parameters, and the pool must exist before CameraPreview is built because its constructor
     * queues a buffer. An existing preview view is reused with the new camera and re-added as the
     * container's only child.
     */
    protected void initCameraView() {
        Log.v("Capture Backend", "Creating Initial View");
        liveBar.setVisibility(View.INVISIBLE);
        detailsBox.setVisibility(View.INVISIBLE);

        if (camera == null) {
            camera = cameraManager.startCamera(context);
        }

        if (frameBuffers == null) {
            int frameSize = CameraUtils.getPreviewFrameSize(camera.getParameters());

            frameBuffers = new FrameBufferPool(bufferCount, frameSize);
        }
        // Without a flash, only torchButton is disabled; the pre-reel and pre-stream torch buttons
        // are just deselected.
        if (!CameraUtils.hasFlash(camera)) {
            torchAvailable = false;
            torchButton.setEnabled(false);
            torchButtonPreReel.setSelected(false);
            torchButtonPreStream.setSelected(false);
        }

        zoomDetector = new ScaleGestureDetector(context, new PinchZoomListener(camera, cameraManager.getFrontCamera().booleanValue()));

        if (previewView == null) {
            previewView = new CaptureBackend.CameraPreview(context, camera);
        } else {
            previewView.previewCamera = camera;
        }

        cameraPreview.removeAllViews();
        cameraPreview.addView(previewView);

        Log.i("Capture Backend", "camera preview start: OK");
    }

    // Records a short throwaway clip to find out whether the device can record while previewing.
    protected boolean testSaveSupport() {
        // The trial clip uses the current preview size and a rate of 2500000 bps.
        Camera.Parameters params = camera.getParameters();
        int width = params.getPreviewSize().width;
        int height = params.getPreviewSize().height;
        int bitrate = 2500000;
        boolean supported;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(context.getExternalFilesDir(null), "stream_temp");
            if (!dir.exists() && !dir.mkdirs()) {
                Log.d("Stream", "failed to create stream_temp directory");
                supported = false;
            } else {
                File file = new File(dir.getPath() + File.separator + "recorder_check.mp4");

                MediaRecorder recorder = new MediaRecorder();
                // The preview is stopped and the camera unlocked so that MediaRecorder can take it
                // over.
                camera.stopPreview();
                camera.unlock();
                recorder.setCamera(camera);

                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                recorder.setVideoSize(width, height);
                recorder.setVideoFrameRate(30);

                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setVideoEncodingBitRate(bitrate);

                recorder.setOutputFile(file.getAbsolutePath());

                recorder.setPreviewDisplay(previewView.previewHolder.getSurface());

                try {
                    recorder.prepare();
                    Log.v("RECORDER", "STARTING");
                    recorder.start();
                    // The camera is reconnected right after the recorder starts, so this code can
                    // still install a preview callback while the recording goes on.
                    camera.reconnect();
                } catch (Exception ex) {
                    try {
                        recorder.reset();
                    } catch (Exception e) {
                    }

                    try {
                        recorder.release();
                    } catch (Exception e) {
                    }
                    recorder = null;
                }

                // A null recorder marks a failed prepare or start; frameReceived is then cleared
                // and support is reported as false.
                if (recorder != null) {
                    long startTime = System.currentTimeMillis();
                    camera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            frameReceived = true;
                        }
                    });
                    long stopTime = System.currentTimeMillis();
                    saveToDeviceButton.setEnabled(false);
                    saveToDevicePreStream.setEnabled(false);
                    captureButton.setEnabled(false);
                    // Spins until a frame arrives or 1000 ms pass, and removes the callback on
                    // timeout. Example: a frame at 300 ms ends the wait and the device is marked
                    // supported; no frame within 1000 ms marks it unsupported.
                    while (!frameReceived) {
                        if ((stopTime - startTime) > 1000L) {
                            camera.setPreviewCallback(null);
                            break;
                        }

                        stopTime = System.currentTimeMillis();
                    }

                    // Each teardown step is tried on its own, so a failing stop still lets reset
                    // and release run; the trial file is deleted afterwards.
                    if (recorder != null) {
                        try {
                            recorder.stop();
                        } catch (Exception e) {
                        }

                        try {
                            recorder.reset();
                        } catch (Exception e) {
                        }

                        try {
                            recorder.release();
                        } catch (Exception e) {
                        }
                    }
                    file.delete();
                } else {
                    frameReceived = false;
                }

                // Reconnecting and switching to the back camera restore the normal preview and
                // buffer setup before the buttons are re-enabled.
                reconnectCamera();
                switchToBackCamera();
                saveToDeviceButton.setEnabled(true);
                saveToDevicePreStream.setEnabled(true);
                captureButton.setEnabled(true);

                supported = frameReceived;
            }
        } else {
            supported = false;
        }
        return supported;
    }

    /**
     * Stops the preview through the view's guard, unhooks its surface callback, releases the
     * camera and stops the manager's thread. Each step is skipped when its object is already null.
     */
    protected void releaseCamera() {
        if (previewView != null) {
            previewView.stopPreviewSafely();
            previewView.getHolder().removeCallback(previewView);
        }

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        if (cameraManager != null) {
            cameraManager.quitThread();
            cameraManager = null;
        }
    }

    /**
     * State 1 shows the progress wheel first; CaptureClickListener treats a visible wheel as a
     * pending request that the next tap aborts.
     */
    protected void startStreamSetup() {
        applyLayoutState(1);
        startStreamRequest();
    }

    /**
     * Twitter counts as linked only when a stored token exists and has not expired.
     */
    private boolean isTwitterConnected() {
        TwitterAuthToken token = AppPreferences.getTwitterAuthToken();
        return (token != null && !token.isExpired());
    }

    /**
     * Called from CreateStreamCallback after streamRecorder exists. It recreates the file set,
     * buffers and encoders for the current preview size and starts the recorder. Only on success
     * does it mark the stream live and start the timer, location, chat and autoposts; a failed
     * start ends through stopStream(7).
     */
    protected void startStream() {
        startTimeMs = 0L;
        stopTimeMs = 0L;
        outputFiles = CameraUtils.createFilesCollection(context);

        Camera.Parameters params = camera.getParameters();
        previewWidth = params.getPreviewSize().width;
        previewHeight = params.getPreviewSize().height;
        iplImage = IplImage.create(previewWidth, previewHeight, 8, 2);

        // The pool is rebuilt because the preview size may have changed since it was last
        // allocated. One buffer is queued before the callback is installed so the first frame has
        // somewhere to land.
        int frameSize = CameraUtils.getPreviewFrameSize(camera.getParameters());
        frameBuffers = new FrameBufferPool(bufferCount, frameSize);

        camera.addCallbackBuffer(frameBuffers.nextBuffer());
        camera.setPreviewCallbackWithBuffer(previewView);

        boolean startedSuccessfully = cameraManager.startRecorder(context);

        Log.v("StartedSuccessfully", "" + startedSuccessfully);

        if (startedSuccessfully) {
            streaming = true;

            // Must run before the branch below, because it creates audioWriter or
            // audioOnlyRecorder, plus streamEncoder, for the chosen mode.
            createAudioEncoder();

            if (saveToDevice && isSaveAllowed() && outputFiles != null) {
                // Local bitrate follows preview height: 1080 gives 9000000, 720 gives 4500000 (as
                // does anything from 718 up), and 480 gives 3000000.
                if (previewHeight >= 1080) {
                    videoBitrate = 9000000;
                } else if (previewHeight >= 718) {
                    videoBitrate = 4500000;
                } else {
                    videoBitrate = 3000000;
                }
                recordingVideo = startRecording(previewWidth, previewHeight, videoBitrate);
                startStorageCheck();
                audioWriter.start();
            } else {
                Log.v("Capture Backend", "AudioStreamOnly");
                audioOnlyRecorder.startThreads();
            }

            // Encoding starts before recording is set, so the encoder is ready when onPreviewFrame
            // begins to queue frames.
            streamEncoder.startEncoding();

            recording = true;

            startTimeMs = System.currentTimeMillis();

            startTimer();

            if (AppPreferences.getPublishLocation()) {
                startLocationUpdates();
            }

            // Local recording handed the camera to MediaRecorder, so it is reclaimed here and
            // preview delivery is rebound.
            if (saveToDevice) {
                reconnectCamera();
            }

            networkStats = new NetworkStatisticsHistory();
            currentWatchStats = new WatchStats();

            startChat();

            Log.v("Twitter autopost", "" + AppPreferences.isAutopostTwitter());
            Log.v("Twitter selected", "" + twitterAutopostButton.isSelected());
            Log.v("Social Network Manager", "" + socialNetworkManager);

            // The tweet goes out only when the preference, the button and a live token all agree.
            // Its result is applied only if the stream is still running with a known id and the
            // account is not protected; in that case the tweet id and screen name are sent to the
            // stream.
            if (AppPreferences.isAutopostTwitter() && twitterAutopostButton.isSelected() && isTwitterConnected()) {
                String message = buildTweetText();

                try {
                    StatusesService statusesService = Twitter.getApiClient().getStatusesService();

                    statusesService.update(message, null, false, null, null, null, null, null,
                            new Callback<Tweet>() {
                                @Override
                                public void success(Result<Tweet> tweetResult) {
                                    if (recording && streamId != null) {
                                        if (!tweetResult.data.user.protectedUser) {
                                            tweetId = tweetResult.data.idStr;
                                            tweetUsername = tweetResult.data.user.screenName;

                                            UpdateStreamInput updateStreamInput = new UpdateStreamInput();
                                            updateStreamInput.setTweetId(tweetId);
                                            updateStreamInput.setTweetUsername(tweetUsername);

                                            ServiceClient.getInstance().getStreamService().updateStream(StreamApiCallbacks.getAuthorizationHeader(), streamId, updateStreamInput, StreamApiCallbacks.busCallback());
                                        }
                                    }
                                }

                                @Override
                                public void failure(TwitterException e) {
                                    // A duplicate-status failure is ignored; any other failure,
                                    // including one without a message, shows the relink hint.
                                    if (e.getMessage() == null
                                            || !e.getMessage().contains("message - Status is a duplicate.")) {
                                        Toast toast = Toast.makeText(context, "Autopost to Twitter failed. You may need to relink in account settings.", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            });
                } catch (IllegalStateException e) {
                    // An IllegalStateException thrown while reaching the Twitter client is
                    // reported the same way as a failed post.
                    Toast toast = Toast.makeText(context, "Autopost to Twitter failed. You may need to relink in account settings.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            // Facebook posts need the preference, the button and a network manager. The link joins
            // the username and shortId with a '#', and the title becomes the message only when it
            // is non-empty.
            if (AppPreferences.isAutopostFacebook() && facebookAutopostButton.isSelected() && socialNetworkManager != null) {
                FacebookSocialNetwork fbNetwork = (FacebookSocialNetwork) socialNetworkManager.getSocialNetwork(4);

                if (fbNetwork.postAllowed()) {
                    String link = "https://live-video.example/" + AppPreferences.getUser().getUsername() + "#" + shortId;

                    Bundle params1 = new Bundle();
                    params1.putString("link", link);
                    params1.putString("caption", "Stre.am");

                    String message = streamTitleEditText.getText().toString().trim();
                    if (message != null && message.length() > 0) {
                        params1.putString("message", message);
                    } else {
                        message = "";
                    }

                    fbNetwork.requestPostLink(params1, message, new OnPostingCompleteListener() {
                        @Override
                        public void onPostSuccessfully(int i) {
                            Log.v("post", "success");
                        }

                        @Override
                        public void onError(int i, String s, String s1, Object o) {
                            Log.v("post", s1);
                        }
                    });
                } else {
                    Toast.makeText(context, "Not authorized to post to Facebook. Please update post permissions in Account Settings.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            stopStream(7);
        }
    }

    /**
     * Quotes the trimmed title when there is one and leaves it out otherwise. Both forms end with
     * a link made of the username, '#' and shortId. Example: title "Hi", user "u1" and shortId
     * "x1" give the quoted "Hi" before the hashtag and a link ending in u1#x1.
     */
    protected String buildTweetText() {
        String message = streamTitleEditText.getText().toString().trim();
        String retVal;

        if (message != null && message.length() > 0) {
            retVal = "\uD83D\uDD34 [LIVE] \"" + message + "\" on #streamwithadot http://live-video.example/" + AppPreferences.getUser().getUsername() + "#" + shortId;
        } else {
            retVal = "\uD83D\uDD34 [LIVE] on #streamwithadot http://live-video.example/" + AppPreferences.getUser().getUsername() + "#" + shortId;
        }

        return retVal;
    }

    /**
     * Any previous event fragment is removed, and the removal executed at once, so the new
     * fragment can reuse the same tag. The adapter and the fragment get a Stream holding only the
     * id, and the list re-renders every 15 seconds until endChat.
     */
    protected void startChat() {
        chatActive = true;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SseEventFragment2.class.getName());

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        Stream stream = new Stream();
        stream.setId(streamId);
        chatAdapter.setStream(stream);

        getSupportFragmentManager().beginTransaction()
                .add(SseEventFragment2.newInstance(stream), SseEventFragment2.class.getName())
                .commit();

        chatRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshChatList();
                chatRefreshHandler.postDelayed(chatRefreshRunnable, 15000L);
            }
        };
        chatRefreshHandler = new Handler();
        chatRefreshHandler.postDelayed(chatRefreshRunnable, 15000L);
    }

    /**
     * Stops the refresh, empties the message list under its lock, detaches the adapter's stream
     * and resets the badge. It then closes the drawer and locks it closed, so the drawer cannot be
     * swiped open outside a stream.
     */
    protected void endChat() {
        if (chatRefreshHandler != null) {
            chatRefreshHandler.removeCallbacks(chatRefreshRunnable);
        }

        chatRefreshHandler = null;
        chatRefreshRunnable = null;

        if (chatAdapter != null) {
            chatAdapter.dismissMuteDialog();

            synchronized (chatMessages) {
                chatMessages.clear();
            }

            chatAdapter.notifyDataSetChanged();
            chatAdapter.setStream(null);
        }

        unreadChatCount = 0;
        chatInput.setText("");
        chatInput.hide();

        onDone();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * A muted user gets a cleared, non-focusable field with a muted hint; re-enabling restores
     * focus and the cursor.
     */
    public void setChatEnabled(Boolean chatEnabled) {
        if (chatEnabled) {
            chatEditText.setHint("Say Something...");
            chatEditText.setClickable(true);
            chatEditText.setFocusable(true);
            chatEditText.setFocusableInTouchMode(true);
            chatEditText.setCursorVisible(true);
        } else {
            chatEditText.setText("");
            chatEditText.setHint("Cannot chat. Admin muted.");
            chatEditText.setClickable(false);
            chatEditText.setFocusable(false);
            chatEditText.setFocusableInTouchMode(false);
            chatEditText.setCursorVisible(false);
        }
    }

    protected void refreshChatList() {
        if (chatAdapter != null && chatMessages.size() > 0) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Blank messages are not sent. While a post is in flight, the send button is swapped for a
     * spinner; the field is cleared in every case.
     */
    protected void sendChatMessage() {
        String chatMessage = chatEditText.getText().toString().trim();

        if (chatMessage.length() > 0) {
            ChatMessageInput chatMessageInput = new ChatMessageInput();
            chatMessageInput.setMsg(chatMessage);

            sendChat.setVisibility(View.GONE);
            sendProgress.setVisibility(View.VISIBLE);

            ServiceClient.getInstance().getChatService().postChatMessage(StreamApiCallbacks.getAuthorizationHeader(), streamId, chatMessageInput, StreamApiCallbacks.chatCallback());
        }

        chatEditText.setText("");
    }

    /**
     * Uses the same condition as the save branch in startStream. With saving on, AvcEncoder and
     * AudioEncodeStreamer are linked in both directions so each can reach the other; otherwise an
     * AudioOnlyStreamer is made. Both paths create a new VideoEncoderCore for the current camera.
     */
    private void createAudioEncoder() {
        if (saveToDevice && isSaveAllowed() && CaptureBackend.outputFiles != null) {
            Log.v("Capture Backend", "New AudioEncoder");
            audioEncoder = new AvcEncoder(getApplicationContext(), CaptureBackend.outputFiles.getAudioFile());
            audioWriter = new AudioEncodeStreamer();
            audioWriter.setEncoder(audioEncoder);
            audioEncoder.setWriter(audioWriter);
            streamEncoder = new VideoEncoderCore(camera);
        } else {
            Log.v("Capture Backend", "New AudioStreamOnly");
            audioOnlyRecorder = new AudioOnlyStreamer();
            streamEncoder = new VideoEncoderCore(camera);
        }
    }

    /**
     * Sends the create request through the stream service. The callback gets the response, or on
     * failure the server's ApiError (null without one), which castOrThrow turns into an
     * ApiException. stop sends nothing: it moves requestTime on, so the answer to a request still
     * in flight is dropped.
     */
    protected void createStream(ValueConsumer<ApiBase> callback, boolean publishLocation, String aspectRatio,
            boolean stop, String title) throws ApiException {
        // requestTime moves even for a stop, which is what makes toConsumer drop the answer to the
        // earlier request.
        requestTime = System.currentTimeMillis();
        if (stop) {
            return;
        }
        User user = AppPreferences.getUser();
        CreateStreamInput input = new CreateStreamInput();
        input.setUserId(user.getId());
        input.setUsername(user.getUsername());
        input.setAspectRatio(aspectRatio);
        // title must not be null; an empty title is left unset.
        if (title.length() > 0) {
            input.setTitle(title);
        }
        // When location is not published or there is no fix, both coordinates are sent as empty
        // strings.
        Location location = publishLocation ? LocationUtils.getLocation(context) : null;
        input.setLatitude(location != null ? String.valueOf(location.getLatitude()) : "");
        input.setLongitude(location != null ? String.valueOf(location.getLongitude()) : "");
        ServiceClient.getInstance().getStreamService().createStream(StreamApiCallbacks.getAuthorizationHeader(), input,
                this.<CreateStreamResponse>toConsumer(callback, requestTime));
    }

    /**
     * Sends the stream's location through the stream service: the last known fix while publish is
     * set, empty coordinates otherwise. The callback gets the answer as in createStream.
     */
    protected void updateStreamLocation(boolean publish, ValueConsumer<ApiBase> callback) throws ApiException {
        Location location = publish ? LocationUtils.getLocation(context) : null;
        UpdateStreamInput input = new UpdateStreamInput();
        input.setLatitude(location != null ? String.valueOf(location.getLatitude()) : "");
        input.setLongitude(location != null ? String.valueOf(location.getLongitude()) : "");
        ServiceClient.getInstance().getStreamService().updateStream(StreamApiCallbacks.getAuthorizationHeader(), streamId,
                input, this.<UpdateStreamResponse>toConsumer(callback, 0L));
    }

    // A sentTime other than 0 must still match requestTime, or the answer is dropped.
    private <T extends ApiBase> retrofit.Callback<T> toConsumer(final ValueConsumer<ApiBase> callback, final long sentTime) {
        return new retrofit.Callback<T>() {
            @Override
            public void success(T response, retrofit.client.Response raw) {
                deliver(response);
            }

            @Override
            public void failure(RetrofitError error) {
                deliver(ApiErrorParser.parseError(error));
            }

            private void deliver(ApiBase result) {
                // Example: a create sent at 1000 and an abort at 1500 move requestTime to 1500, so
                // the answer for 1000 is discarded. Location updates pass 0 and are always
                // delivered.
                if (sentTime == 0L || sentTime == requestTime) {
                    callback.accept(result);
                }
            }
        };
    }

    /**
     * Fetches subscription ids through the bus callback, computes the aspect ratio from the
     * preview size (or from the screen size when there is no camera), and sends the create request
     * only when no stream id is held. A thrown ApiException ends as stopStream(7).
     */
    protected void startStreamRequest() {
        subscriptionsLoading = true;
        UserService service = ServiceClient.getInstance().getUserService();
        String authorization = StreamApiCallbacks.getAuthorizationHeader();
        String id = AppPreferences.getUser().getId();
        new StreamApiCallbacks();
        service.getSubscriptionIds(authorization, id, StreamApiCallbacks.busCallback());
        int w;
        int h;
        if (camera != null && camera.getParameters() != null) {
            w = camera.getParameters().getPreviewSize().width;
            h = camera.getParameters().getPreviewSize().height;
        } else {
            w = getResources().getDisplayMetrics().widthPixels;
            h = getResources().getDisplayMetrics().heightPixels;
        }
        aspectRatio = CameraUtils.getAspectRatioString(w, h, camera);
        Log.v("AR", aspectRatio);
        if (streamId == null) {
            try {
                createStream(new CreateStreamCallback(), locationButton.isSelected(), aspectRatio, false,
                        streamTitleEditText.getText().toString().trim());
            } catch (ApiException e) {
                stopStream(7);
            }
        }
    }

    /**
     * Replaces any stats dialog still showing and adds the transaction to the back stack.
     */
    public void showStatsDialog(String viewers, String likes, String duration, ArrayList<User> usersArray,
            ArrayList<String> subscriptionIds) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("statsDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        StreamStatsDialogFragment.newInstance(likes, viewers, duration, usersArray, subscriptionIds).show(ft, "statsDialog");
    }

    /**
     * Acts only when no stream id is known yet. createStream, passed stop, drops the answer to the
     * request in flight, and the pre-stream layout returns.
     */
    public void abortStreamRequest(boolean stop) {
        int w;
        int h;
        if (camera != null && camera.getParameters() != null) {
            w = camera.getParameters().getPreviewSize().width;
            h = camera.getParameters().getPreviewSize().height;
        } else {
            w = getResources().getDisplayMetrics().widthPixels;
            h = getResources().getDisplayMetrics().heightPixels;
        }
        aspectRatio = CameraUtils.getAspectRatioString(w, h, camera);
        Log.v("AR", aspectRatio);
        if (streamId == null) {
            try {
                createStream(new CreateStreamCallback(), locationButton.isSelected(), aspectRatio, stop, "");
            } catch (ApiException e) {
                stopStream(7);
            }
            progressWheel.setVisibility(View.INVISIBLE);
            liveBar.setVisibility(View.INVISIBLE);
            stopRecordAnimation(RecordType.STREAM);
            // Returns the screen to the pre-stream layout after the abort.
            applyLayoutState(0);
        }
    }

    /**
     * reason selects the message: 2, 3 and 5 mean lost connectivity, 7 a failed start, 8 a
     * timeout, 12 leaving through back with no dialog or stats, 13 a bad title and 14 a banned
     * user. A failure before going live only shows a dialog. An active stream is torn down, its
     * outcome shown, and any local files muxed or deleted on a background thread.
     */
    public void stopStream(int reason) {
        lastStreamId = streamId;
        streamId = null;
        shortId = null;
        streamTitleEditText.setText("");
        tweetId = null;
        tweetUsername = null;
        lastLikes = detailLikes.getText().toString();
        lastTotalViewers = totalViewers.getText().toString();
        lastTimer = timerView.getText().toString();
        // A copy is taken because resetStreamStats clears likedUsers before the stats dialog,
        // opened later from a listener, reads the list.
        final ArrayList<User> statsUserLikes = new ArrayList<>();
        for (User user : likedUsers) {
            statsUserLikes.add(user);
        }
        endChat();
        boolean showStreamStats = true;
        String timerText = timerView.getText().toString();
        // A clock still showing 00:00 to 00:03 means the stream ran for under about four seconds,
        // so no stats are shown.
        if (timerText != null && (timerText.equals("00:00") || timerText.equals("00:01") || timerText.equals("00:02") || timerText.equals("00:03"))) {
            showStreamStats = false;
        }
        // Neither flag being set means the stream never went live. The banned case leaves the
        // layout as it is; the other cases return to pre-stream.
        if (!recording && !streaming) {
            if (reason == 13) {
                applyLayoutState(0);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Inappropriate Title");
                dialog.setMessage("The provided Stre.am title has been deemed inappropriate");
                dialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            } else if (reason == 14) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(getResources().getString(R.string.user_banned_title));
                dialog.setMessage(getResources().getString(R.string.user_banned_message));
                dialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            } else {
                applyLayoutState(0);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Stream Error");
                dialog.setMessage(R.string.error_connection_message);
                dialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        } else {
            // The flags are cleared first so that the preview callback stops feeding frames and
            // the timer stops ticking while the rest of teardown runs.
            recording = false;
            streaming = false;
            stopping = true;
            progressWheel.setVisibility(View.INVISIBLE);
            liveBar.setVisibility(View.INVISIBLE);
            detailsBox.setVisibility(View.INVISIBLE);
            stopRecordAnimation(RecordType.STREAM);
            hideKeyboard(context, drawerLayout);
            resetChat();
            resetTimer();
            stopLocationUpdates();
            String errorTitle = "Stream Error";
            String errorDescription = "";
            switch (reason) {
                case 2:
                    errorDescription = "Internet connectivity was lost. Your stre.am has been stopped.";
                    break;
                case 3:
                    errorDescription = "Internet connectivity was lost. Your stre.am has been stopped.";
                    break;
                case 5:
                    errorDescription = "Internet connectivity was lost. Your stre.am has been stopped.";
                    break;
                case 7:
                    errorDescription = "Unable to start stream";
                    showStreamStats = false;
                    break;
                case 8:
                    errorTitle = "Stre.am Timed Out";
                    errorDescription = "We weren't sure if you were still there, so we ended your stre.am.  Please start a new one if want to continue stre.aming!";
                    break;
                case 12:
                    showStreamStats = false;
                    break;
                case 13:
                    errorDescription = "The provided Stre.am title has been deemed inappropriate";
                    showStreamStats = false;
                    break;
                case 14:
                    errorDescription = getResources().getString(R.string.user_banned_message);
                    showStreamStats = false;
                    break;
                default:
                    break;
            }
            // Any positive reason except 12 shows the error dialog, and closing or cancelling it
            // opens the stats dialog, even for reasons that cleared showStreamStats. A reason of 0
            // or below shows stats directly unless the run was too short.
            if (reason > 0 && reason != 12) {
                Log.v("Stop Reason", Integer.toString(reason));
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View child = inflater.inflate(R.layout.dialog_generic, null);
                TextView dialogTitleText = (TextView) child.findViewById(R.id.title);
                TextView dialogMessageText = (TextView) child.findViewById(R.id.message);
                Button dialogMessageButton = (Button) child.findViewById(R.id.closeButton);
                dialogTitleText.setText(errorTitle);
                dialogMessageText.setText(errorDescription);
                dialogMessageButton.setText(getResources().getString(R.string.ok));
                final AlertDialog dialog = alert.create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        showStatsDialog(lastTotalViewers, lastLikes, lastTimer, statsUserLikes, subscriptionIds);
                    }
                });
                dialogMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showStatsDialog(lastTotalViewers, lastLikes, lastTimer, statsUserLikes, subscriptionIds);
                    }
                });
                dialog.setView(child, 0, 0, 0, 0);
                dialog.show();
            } else if (!showStreamStats) {
                applyLayoutState(0);
            } else {
                showStatsDialog(lastTotalViewers, lastLikes, lastTimer, statsUserLikes, subscriptionIds);
            }
            resetStreamStats();
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            stopping = false;
            // Teardown order: local video, storage check, video encoder, audio writer and encoder,
            // audio-only streamer, then the manager's streaming flag, and finally the FFmpeg
            // recorder under its lock.
            if (saveToDevice && recordingVideo) {
                stopMediaRecorder();
            }
            stopStorageCheck();
            if (streamEncoder != null) {
                streamEncoder.stopEncoding();
            }
            if (audioWriter != null) {
                audioWriter.stop();
            }
            if (audioEncoder != null) {
                audioEncoder.stop();
            }
            if (audioOnlyRecorder != null) {
                audioOnlyRecorder.stop();
            }
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            cameraManager.setStreaming(false);
            if (streamRecorder != null) {
                Log.v("Capture Backend", "StreamRecorder not null");
                synchronized (streamRecorder) {
                    try {
                        streamRecorder.stop();
                        Log.v("Capture Backend", "StreamRecorder stopped");
                        streamRecorder.release();
                        Log.v("Capture Backend", "StreamRecorder released");
                    } catch (FrameRecorder.Exception e) {
                    } catch (NullPointerException e) {
                    }
                }
            }
            // Duration is measured from startTimeMs; a stream that never set it counts as 0 ms, so
            // its files are deleted.
            stopTimeMs = System.currentTimeMillis();
            if (startTimeMs != 0L) {
                streamDurationMs = stopTimeMs - startTimeMs;
            } else {
                streamDurationMs = 0L;
            }
            startTimeMs = 0L;
            stopTimeMs = 0L;
            // Runs off the UI thread. Recordings over 5000 ms post a toast request with key 10 to
            // CaptureActivity.handler and are muxed on another thread; shorter ones have all three
            // files deleted.
            Runnable saveRunnable = new Runnable() {
                @Override
                public void run() {
                    if (saveToDevice && outputFiles != null) {
                        // Only keep recordings longer than five seconds.
                        if (streamDurationMs > 5000L) {
                            Message msgObj = CaptureActivity.handler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putInt("key", 10);
                            b.putString("toast",
                                    "Saving video to: DCIM/Camera/" + outputFiles.getOutputFile().getName());
                            msgObj.setData(b);
                            CaptureActivity.handler.sendMessage(msgObj);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    videoMuxer = new VideoMuxer(outputFiles.getAudioFile(),
                                            outputFiles.getVideoFile(), outputFiles.getOutputFile());
                                    videoMuxer.mux();
                                }
                            }).start();
                        } else {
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
            new Thread(saveRunnable).start();
            // Reason 12 finishes by calling the parent's onBackPressed after teardown.
            if (reason == 12) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Clears the live counters and the liked-users list; stopStream depends on having copied that
     * list before calling this.
     */
    protected void resetStreamStats() {
        currentWatchStats = null;
        likesText.setText("0");
        viewersText.setText("0");
        timerView.setText("00:00");
        detailLikes.setText("0");
        currentViewers.setText("0");
        totalViewers.setText("0");
        detailLocation.setText(getResources().getString(R.string.not_sharing_location));
        detailLocationIcon.setImageDrawable(getResources().getDrawable(R.drawable.location_hollow));
        likedUsers.clear();
    }

    /**
     * Stops video and audio and measures the segment from startTimeMs. Example: a 4 s segment has
     * its three files deleted, while a 6 s segment gets a toast and a background mux. saveToDevice
     * is left unchanged, and callers decide whether to restart.
     */
    public void stopLocalRecording() {
        stopMediaRecorder();
        audioEncoder.stop();
        stopTimeMs = System.currentTimeMillis();
        if (startTimeMs != 0L) {
            streamDurationMs = stopTimeMs - startTimeMs;
        } else {
            streamDurationMs = 0L;
        }
        stopTimeMs = 0L;
        startTimeMs = 0L;
        if (streamDurationMs > 5000L) {
            if (saveToDevice && outputFiles != null) {
                toast = Toast.makeText(context, "Saving video to: DCIM/Camera/" + outputFiles.getOutputFile().getName(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        videoMuxer = new VideoMuxer(outputFiles.getAudioFile(), outputFiles.getVideoFile(),
                                outputFiles.getOutputFile());
                        videoMuxer.mux();
                    }
                }).start();
            }
        } else {
            Log.v("Recording < 5 Seconds", "True");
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

    /**
     * While a stream is saving locally, the current segment is stopped first and a new one is
     * started after the swap. The back camera opens unless the current camera is the front one and
     * no back camera exists. switchingCamera keeps frames out of the encoder meanwhile, and the
     * old camera's callback is detached before the swap.
     */
    private void switchToBackCamera() {
        boolean restartingRecorders = false;
        if (saveToDevice && recording && streaming && CaptureBackend.outputFiles != null) {
            restartingRecorders = true;
        }
        if (restartingRecorders) {
            stopLocalRecording();
        }
        Boolean isFrontCamera = cameraManager.getFrontCamera();
        Boolean backCameraExists = cameraManager.hasBackCamera();
        if (isFrontCamera && backCameraExists) {
            switchingCamera = true;
            camera.setPreviewCallbackWithBuffer(null);
            camera = cameraManager.openBackCamera(context);
            int frameSize = CameraUtils.getPreviewFrameSize(camera.getParameters());
            frameBuffers = new FrameBufferPool(bufferCount, frameSize);
            camera.addCallbackBuffer(frameBuffers.nextBuffer());
            if (CameraUtils.hasFlash(camera)) {
                torchAvailable = true;
            } else {
                torchAvailable = false;
                torchButton.setSelected(false);
                torchButtonPreReel.setSelected(false);
                torchButtonPreStream.setSelected(false);
            }
        } else if (!isFrontCamera || backCameraExists) {
            switchingCamera = true;
            camera.setPreviewCallbackWithBuffer(null);
            camera = cameraManager.openBackCamera(context);
            int frameSize = CameraUtils.getPreviewFrameSize(camera.getParameters());
            frameBuffers = new FrameBufferPool(bufferCount, frameSize);
            camera.addCallbackBuffer(frameBuffers.nextBuffer());
            if (CameraUtils.hasFlash(camera)) {
                torchAvailable = true;
            } else {
                torchAvailable = false;
                torchButton.setSelected(false);
                torchButtonPreReel.setSelected(false);
                torchButtonPreStream.setSelected(false);
            }
        }
        // Whichever camera is now current gets the preview view, the frame callback, the surface
        // and a new zoom detector. A restarted local recording reconnects the camera itself;
        // otherwise the preview is started here.
        previewView.previewCamera = camera;
        camera.setPreviewCallbackWithBuffer(previewView);
        try {
            camera.setPreviewDisplay(previewView.previewHolder);
        } catch (IOException e) {
            Log.e(LogLevel.ERROR.toString(), "Unable to replace camera surface holder");
        }
        zoomDetector = new ScaleGestureDetector(context, new PinchZoomListener(camera, cameraManager.getFrontCamera().booleanValue()));
        if (restartingRecorders) {
            restartLocalRecording();
        } else {
            camera.startPreview();
        }
        switchingCamera = false;
        Log.v("Capture Backend", Boolean.toString(switchingCamera));
    }

    /**
     * Same structure as switchToBackCamera, but it opens the front camera and resets torchOn. The
     * orientation scan checks the back camera for 270 in one branch and the front camera for 90 in
     * the other. A match rotates the display 180 degrees and sets displayFlipped, which makes
     * onPreviewFrame queue frames with the flipped flag.
     */
    private void switchToFrontCamera() {
        boolean restartingRecorders = false;
        torchOn = false;
        if (saveToDevice && recording && streaming && CaptureBackend.outputFiles != null) {
            restartingRecorders = true;
        }
        if (restartingRecorders) {
            stopLocalRecording();
        }
        Boolean isFrontCamera = cameraManager.getFrontCamera();
        Boolean backCameraExists = cameraManager.hasBackCamera();
        if (isFrontCamera && backCameraExists) {
            switchingCamera = true;
            camera.setPreviewCallbackWithBuffer(null);
            camera = cameraManager.openFrontCamera(context);
            int frameSize = CameraUtils.getPreviewFrameSize(camera.getParameters());
            frameBuffers = new FrameBufferPool(bufferCount, frameSize);
            camera.addCallbackBuffer(frameBuffers.nextBuffer());
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); cameraIndex++) {
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                int facing = cameraInfo.facing;
                try {
                    if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        if (cameraInfo.orientation == 270) {
                            camera.setDisplayOrientation(180);
                            displayFlipped = true;
                        } else {
                            displayFlipped = false;
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (CameraUtils.hasFlash(camera)) {
                torchAvailable = true;
            } else {
                torchAvailable = false;
                torchButton.setSelected(false);
                torchButtonPreReel.setSelected(false);
                torchButtonPreStream.setSelected(false);
            }
        } else if (!isFrontCamera || backCameraExists) {
            switchingCamera = true;
            camera.setPreviewCallbackWithBuffer(null);
            camera = cameraManager.openFrontCamera(context);
            int frameSize = CameraUtils.getPreviewFrameSize(camera.getParameters());
            frameBuffers = new FrameBufferPool(bufferCount, frameSize);
            camera.addCallbackBuffer(frameBuffers.nextBuffer());
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); cameraIndex++) {
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                int facing = cameraInfo.facing;
                try {
                    if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (cameraInfo.orientation == 90) {
                            camera.setDisplayOrientation(180);
                            displayFlipped = true;
                        } else {
                            displayFlipped = false;
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (CameraUtils.hasFlash(camera)) {
                torchAvailable = true;
            } else {
                torchAvailable = false;
                torchButton.setSelected(false);
                torchButtonPreReel.setSelected(false);
                torchButtonPreStream.setSelected(false);
            }
        }
        previewView.previewCamera = camera;
        camera.setPreviewCallbackWithBuffer(previewView);
        try {
            camera.setPreviewDisplay(previewView.previewHolder);
        } catch (IOException e) {
            Log.e(LogLevel.ERROR.toString(), "Unable to replace camera surface holder");
        }
        zoomDetector = new ScaleGestureDetector(context, new PinchZoomListener(camera, cameraManager.getFrontCamera().booleanValue()));
        if (restartingRecorders) {
            restartLocalRecording();
        } else {
            camera.startPreview();
        }
        switchingCamera = false;
        Log.v("Capture Backend", Boolean.toString(switchingCamera));
    }

    /**
     * Opens a new file set, makes a new audio encoder linked to the existing audioWriter, and
     * restarts video at the size and bitrate saved in startStream. startTimeMs is reset so the
     * five-second rule applies to each segment. With no file set, nothing records, but the start
     * time still resets.
     */
    public void restartLocalRecording() {
        outputFiles = CameraUtils.createFilesCollection(context);
        if (outputFiles != null) {
            audioEncoder = new AvcEncoder(getApplicationContext(), outputFiles.getAudioFile());
            recordingVideo = startRecording(previewWidth, previewHeight, videoBitrate);
            audioWriter.setEncoder(audioEncoder);
            audioEncoder.setWriter(audioWriter);
        }
        startTimeMs = System.currentTimeMillis();
        reconnectCamera();
    }

    /**
     * Does nothing, not even the toast, while the front camera is active.
     */
    public void setTorch(boolean isChecked) {
        Boolean isFrontCamera = cameraManager.getFrontCamera();
        if (!isFrontCamera) {
            boolean on = isChecked;
            ToastHelper.showToggleToast(context, ToastType.FLASH, on);
            if (on) {
                CameraUtils.turnFlashOn(camera);
                torchButton.setSelected(true);
                torchButtonPreReel.setSelected(true);
                torchButtonPreStream.setSelected(true);
            } else {
                CameraUtils.turnFlashOff(camera);
                torchButton.setSelected(false);
                torchButtonPreReel.setSelected(false);
                torchButtonPreStream.setSelected(false);
            }
        }
    }

    /**
     * Shows the border for 50 ms as snapshot feedback, timed through captureButton's message
     * queue.
     */
    private void startFlashBorder() {
        border.setVisibility(View.VISIBLE);
        captureButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                border.setVisibility(View.GONE);
            }
        }, 50L);
    }

    /**
     * Used when chat is done and whenever the drawer must close: hides the keyboard, closes the
     * drawer and deselects the chat button.
     */
    @Override
    public void onDone() {
        hideKeyboard(context, drawerLayout);
        drawerLayout.closeDrawer(Gravity.LEFT);
        chatButton.setSelected(false);
    }

    /**
     * Both animations share one set. The view fades in over one second, stays until five seconds
     * from the start, then fades out over one second and ends as GONE.
     */
    public void fadeAnimation(final View v) {
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000L);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(5000L);
        fadeOut.setDuration(1000L);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        v.setAnimation(animation);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setContinueStreaming(Boolean status) {
        if (status) {
            continueStreaming = true;
        } else {
            continueStreaming = false;
        }
    }

    /**
     * Marks the limit as reached before showing the dialog, so the next timer tick does not open
     * another one, and replaces any old copy of the dialog.
     */
    private void showTimeLimitDialog() {
        continueStreaming = true;
        timeLimitReached = true;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("timerDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        TimeLimitDialogFragment.newInstance().show(ft, "timerDialog");
    }

    /**
     * detailsAnimating blocks re-entry until the end listener in animateView clears it. The target
     * height is the screen height minus the live bar. Opening hides the action menu and the
     * location notice and locks the drawer closed; closing restores the menu and unlocks the
     * drawer.
     */
    public void toggleDetailsBox() {
        if (!detailsAnimating) {
            detailsAnimating = true;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenHeight = metrics.heightPixels;
            int likesContainerHeight = screenHeight - liveBar.getHeight();
            detailsOpen = detailsBox.getVisibility() == View.VISIBLE;
            if (detailsOpen) {
                detailsOpen = false;
                floatingActionsMenu.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                animateView(detailsBox, 1, likesContainerHeight, 300, View.VISIBLE, View.GONE);
            } else {
                detailsOpen = true;
                floatingActionsMenu.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                notifyLocationLayout.clearAnimation();
                notifyLocationLayout.setVisibility(View.GONE);
                animateView(detailsBox, 0, likesContainerHeight, 300, View.VISIBLE, View.VISIBLE);
            }
        }
    }

    /**
     * The first tick runs immediately on the caller's thread; later ticks come from
     * locationHandler.
     */
    void startLocationUpdates() {
        if (locationHandler != null) {
            locationRunnable.run();
        }
    }

    void stopLocationUpdates() {
        if (locationHandler != null) {
            locationHandler.removeCallbacks(locationRunnable);
        }
    }

    /**
     * Setting -1 forces isStorageLow to measure free space again for this recording.
     */
    void startStorageCheck() {
        if (storageHandler != null) {
            availableStorageMb = -1L;
            storageCheckRunnable.run();
        }
    }

    void stopStorageCheck() {
        if (storageHandler != null) {
            storageHandler.removeCallbacks(storageCheckRunnable);
        }
    }

    /**
     * Trips when the temp folder is non-empty and free MB divided by (10 + folder MB), in integer
     * arithmetic, is 2 or less. Example: 600 MB free with a 250 MB folder gives 600 / 260 = 2,
     * which is low; a 100 MB folder gives 5, which is fine. Free space is measured once per check
     * cycle, so the check trips once the folder grows past about a third of the space free at the
     * start.
     */
    private boolean isStorageLow() {
        boolean stopRecording = false;
        if (availableStorageMb < 0L) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            availableStorageMb = (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1048576L;
        }
        File tempStorageDir = new File(context.getExternalFilesDir(null), "stream_temp");
        if (tempStorageDir.exists()) {
            long folderSizeInMB = CameraUtils.getTotalSize(tempStorageDir) / 1048576L;
            if (folderSizeInMB > 0L && availableStorageMb / (10L + folderSizeInMB) <= 2L) {
                stopRecording = true;
            }
        }
        return stopRecording;
    }

    /**
     * Runs the first tick at once, so the clock shows one second immediately after start.
     */
    void startTimer() {
        timerRunnable.run();
    }

    /**
     * Clears the counters and the limit and timeout flags and cancels pending ticks; the clock
     * shows 00:00.
     */
    void resetTimer() {
        elapsedMs = 0;
        timeLimitElapsedMs = 0;
        timeLimitReached = false;
        timedOut = false;
        timerView.setText("00:00");
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * True only when the Android 4.3+ flag is stored and compatibility is 0 (untested) or 1
     * (supported).
     */
    public boolean isSaveAllowed() {
        boolean allowed = true;
        boolean above43 = AppPreferences.getSaveToDevice43Plus();
        int compat = AppPreferences.getSaveToDeviceCompatible();
        Log.v("savecheck", above43 + " " + compat);
        if (above43 && compat <= 1) {
            Log.v("returned", "true");
        } else {
            Log.v("returned", "false");
            allowed = false;
        }
        return allowed;
    }

    /**
     * Below JELLY_BEAN_MR2, saving is hidden and stored as off. Otherwise the 4.3+ flag is stored,
     * and the controls either reflect the saved preference or are hidden when isSaveAllowed fails.
     */
    protected void setupSaveToDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            saveToDeviceButton.setVisibility(View.GONE);
            saveToDevicePreStream.setVisibility(View.GONE);
            savePreStreamText.setVisibility(View.GONE);
            savePreStreamIcon.setVisibility(View.GONE);
            AppPreferences.setSaveToDevice43Plus(false);
            AppPreferences.setSaveToDevice(false);
        } else {
            AppPreferences.setSaveToDevice43Plus(true);
            if (!isSaveAllowed()) {
                saveToDeviceButton.setVisibility(View.GONE);
                saveToDevicePreStream.setVisibility(View.GONE);
                savePreStreamText.setVisibility(View.GONE);
                savePreStreamIcon.setVisibility(View.GONE);
                AppPreferences.setSaveToDevice(false);
            } else {
                saveToDevice = AppPreferences.getSaveToDevice();
                if (saveToDevice) {
                    saveToDeviceButton.setSelected(true);
                    saveToDevicePreStream.setSelected(true);
                    savePreStreamText.setText(getResources().getString(R.string.save_locally_true));
                } else {
                    saveToDeviceButton.setSelected(false);
                    saveToDevicePreStream.setSelected(false);
                    savePreStreamText.setText(getResources().getString(R.string.save_locally_false));
                }
            }
        }
    }

    /**
     * Zeroes unread chat, hides the chat button and clears and hides the badge.
     */
    protected void resetChat() {
        unreadChatCount = 0;
        chatButton.setVisibility(View.GONE);
        chatInput.setText("");
        chatInput.hide();
    }

    // Directions 0 and 1 resize the height, any other the width.
    protected void animateView(final View v, final int direction, int wh, int duration, final int startVisibility, final int endVisibility) {
        ResizeAnimation anim = new ResizeAnimation(v, duration, direction);
        if (direction != 1 && direction != 0) {
            anim.setStartWidth(wh);
        } else {
            anim.setStartHeight(wh);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(startVisibility);
                // The triangles hide during a direction-2 animation of the panel and reappear when
                // any animation of it ends.
                if (v.getId() == rootStartMinusToggle.getId() && direction == 2) {
                    reelTriangle.setVisibility(View.GONE);
                    streamTriangle.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(endVisibility);
                // Only the details box releases the lock taken by toggleDetailsBox.
                if (v.getId() == detailsBox.getId()) {
                    detailsAnimating = false;
                }
                if (v.getId() == rootStartMinusToggle.getId()) {
                    reelTriangle.setVisibility(View.VISIBLE);
                    streamTriangle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Builds, without starting, the ring scale animations and a colour pulse that runs one second
     * each way and repeats forever, and paints the button's base colour for the type. Cancelling
     * the pulse resets the colour for stream and reel; the disabled type pulses from gray to gray.
     */
    public void animateCaptureButton(final RecordType type) {
        innerRingAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_inner_ring);
        outerRingAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_outer_ring);
        innerRingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        outerRingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        if (type == RecordType.STREAM) {
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    getResources().getColor(R.color.record_button_center),
                    getResources().getColor(R.color.record_button_center2));
        } else if (type == RecordType.REEL) {
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    getResources().getColor(R.color.record_button_reel_center),
                    getResources().getColor(R.color.record_button_reel_center2));
        } else if (type == RecordType.STREAM_DISABLED) {
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.gray),
                    getResources().getColor(R.color.gray));
        }
        captureButtonBackground = (GradientDrawable) captureButton.getDrawable();
        if (type == RecordType.STREAM) {
            captureButtonBackground.setColor(getResources().getColor(R.color.record_button_center));
        } else if (type == RecordType.REEL) {
            captureButtonBackground.setColor(getResources().getColor(R.color.record_button_reel_center));
        } else if (type == RecordType.STREAM_DISABLED) {
            captureButtonBackground.setColor(getResources().getColor(R.color.gray));
        }
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                captureButtonBackground.setColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (type == RecordType.STREAM) {
                    captureButtonBackground.setColor(getResources().getColor(R.color.record_button_center));
                } else if (type == RecordType.REEL) {
                    captureButtonBackground.setColor(getResources().getColor(R.color.record_button_reel_center));
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        colorAnimator.setDuration(1000L);
        colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimator.setEvaluator(new ArgbEvaluator());
    }

    /**
     * Starts the colour pulse and the outer ring at once.
     */
    public void startRecordAnimation() {
        recordAnimationStopped = false;
        captureButtonOuterRing.setVisibility(View.VISIBLE);
        colorAnimator.start();
        captureButtonOuterRing.startAnimation(outerRingAnimation);
        final Handler recHandler = new Handler();
        // The runnable first runs with ticks 0, counts to 1 and reposts itself 300 ms later. That
        // second run starts the inner ring unless stopRecordAnimation came in between, so the two
        // rings start about 300 ms apart.
        Runnable recRunnable = new Runnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Start the inner ring one tick after the outer one.
                if (ticks == 1) {
                    if (!recordAnimationStopped) {
                        captureButtonInnerRing.startAnimation(innerRingAnimation);
                    }
                    recHandler.removeCallbacks(this);
                    return;
                }
                ticks++;
                recHandler.postDelayed(this, 300L);
            }
        };
        recHandler.post(recRunnable);
    }

    /**
     * Cancels the pulse, clears all three ring animations and rebuilds them for type, so the next
     * start uses fresh animators.
     */
    public void stopRecordAnimation(RecordType type) {
        recordAnimationStopped = true;
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        captureButton.clearAnimation();
        captureButtonInnerRing.clearAnimation();
        captureButtonOuterRing.clearAnimation();
        captureButtonOuterRing.setVisibility(View.GONE);
        animateCaptureButton(type);
    }

    /**
     * With true, this acts only while a clip is being held; false forces a recompute. The length
     * is the sum of the saved clips plus the time since clipStartTime.
     */
    public void updateReelProgress(boolean updateOnlyWhenRecording) {
        if (clipInProgress || !updateOnlyWhenRecording) {
            savedClipsLengthMs = 0L;
            if (!savedClips.isEmpty()) {
                for (StickyFile file : savedClips) {
                    savedClipsLengthMs += file.getTimestampInMS();
                }
            }
            if (clipStartTime != 0L) {
                currentClipLengthMs = System.currentTimeMillis() - clipStartTime;
            } else {
                currentClipLengthMs = 0L;
            }
            reelLengthMs = savedClipsLengthMs + currentClipLengthMs;
            // The wheel is full at 15 seconds.
            int progress = (int) (reelLengthMs / 15000.0 * 360.0);
            // Example: 7.5 s of clips gives 7500 / 15000 × 360 = 180, a half-full wheel, with "7"
            // as its text.
            saveProgressWheel.setProgress(progress);
            saveProgressWheel.setText(Long.toString(reelLengthMs / 1000L));
            // While recording with some length, the discard and next buttons appear. A call with
            // true that misses that case goes back to the pre-recording layout, as does a forced
            // call with no length or no saved clips. A forced call with saved clips and some
            // length leaves the layout unchanged.
            if (reelLengthMs > 0L && !reelFinished && updateOnlyWhenRecording) {
                discardButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            } else if (reelLengthMs <= 0L || reelFinished || updateOnlyWhenRecording || savedClips.size() <= 0) {
                applyLayoutState(3);
            }
            // Above 3000 ms the bar and the next icon turn green; otherwise the bar turns red and
            // the icon gray.
            if (reelLengthMs > 3000L) {
                saveProgressWheel.setBarColor(getResources().getColor(R.color.stream_green));
                if (nextIconColor.equals("gray")) {
                    nextIconColor = "green";
                    nextIcon.setBackground(getResources().getDrawable(R.drawable.circle_stream_green));
                }
            } else {
                saveProgressWheel.setBarColor(getResources().getColor(R.color.stream_red));
                if (nextIconColor.equals("green")) {
                    nextIconColor = "gray";
                    nextIcon.setBackground(getResources().getDrawable(R.drawable.circle_stream_gray));
                }
            }
            // Past 15000 ms while the button is held, the clip is ended as finished, which makes
            // createClip save the reel.
            if (reelLengthMs > 15000L && clipInProgress) {
                clipInProgress = false;
                Log.v("ReelStop", "UPDATE_TIMER");
                createClip(true);
            }
        }
    }

    /**
     * The preview is stopped and the camera unlocked before MediaRecorder takes the camera. The
     * sources are set before the output format and the encoders after it, the order MediaRecorder
     * requires. Audio is mono AAC at 44100 Hz and 96000 bps; video is H.264 at 30 fps. A failed
     * prepare returns false and leaves release to the caller.
     */
    public boolean prepareClipRecorder(int width, int height, int bitrate, Camera camera, SurfaceHolder holder, File file) {
        boolean prepared = true;
        clipRecorder = new MediaRecorder();
        camera.stopPreview();
        camera.unlock();
        clipRecorder.setCamera(camera);
        clipRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        clipRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        clipRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        clipRecorder.setVideoSize(width, height);
        clipRecorder.setVideoFrameRate(30);
        clipRecorder.setAudioChannels(1);
        clipRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        clipRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        clipRecorder.setAudioSamplingRate(44100);
        clipRecorder.setAudioEncodingBitRate(96000);
        clipRecorder.setVideoEncodingBitRate(bitrate);
        clipRecorder.setOutputFile(file.getAbsolutePath());
        clipRecorder.setPreviewDisplay(holder.getSurface());
        try {
            clipRecorder.prepare();
            Log.v("RECORDER", "STARTING");
        } catch (IOException e) {
            prepared = false;
        }
        return prepared;
    }

    /**
     * Recording starts on the task's worker thread, so the true returned here only means the
     * attempt was launched; StartClipTask reports failures later. The flash is turned on only when
     * torchAvailable is set and the front camera is reported.
     */
    public boolean startClip() {
        new StartClipTask().execute(new Void[]{null, null, null});
        if (torchAvailable && cameraManager.getFrontCamera()) {
            CameraUtils.turnFlashOn(camera);
        }
        return true;
    }

    /**
     * Returns false so that callers can store the result into recorderRunning.
     */
    public boolean stopClip() {
        finishClip();
        releaseClipRecorder();
        return false;
    }

    /**
     * Stops the recorder and reads the file back; createClipFile yields the same name as at start
     * because savedClips has not grown in between. The video track's duration is divided by
     * 100000.0 and adjusted by SyncTimeFinder. Clips over 0.5 are kept with 1000 times that value
     * as ms, so 2.4 gives 2400; shorter ones get a toast. A stop that throws deletes the file, and
     * with no saved clips the pre-recording layout returns.
     */
    private void finishClip() {
        try {
            clipRecorder.stop();
            double endTime = 0.0;
            try {
                Movie movie = MovieCreator.build(createClipFile().getAbsolutePath());
                List<Track> tracks = movie.getTracks();
                for (Track track : tracks) {
                    if (track.getHandler().equals("vide")) {
                        endTime = track.getDuration() / 100000.0;
                        endTime = SyncTimeFinder.findSyncTime(track, endTime, true);
                        Log.v("End Time", "" + endTime);
                    }
                }
            } catch (IOException e) {
                Log.v("IO E", "True");
            }
            if (endTime > 0.5) {
                StickyFile stickyFile = new StickyFile(currentClipFile.getAbsolutePath(), (long) (1000.0 * endTime));
                savedClips.add(stickyFile);
            } else {
                Toast.makeText(context, "Clip too short", Toast.LENGTH_SHORT).show();
                if (savedClips.size() < 1) {
                    applyLayoutState(3);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Clip too short", Toast.LENGTH_SHORT).show();
            if (currentClipFile != null && currentClipFile.exists()) {
                currentClipFile.delete();
            }
            if (savedClips.size() < 1) {
                applyLayoutState(3);
            }
        }
    }

    /**
     * Releasing the recorder hands the camera back, and lock reclaims it for this process.
     */
    private void releaseClipRecorder() {
        if (clipRecorder != null) {
            clipRecorder.reset();
            clipRecorder.release();
            clipRecorder = null;
            camera.lock();
        }
    }

    /**
     * Combines all saved clips into a file from createVideoFile, whose location follows the reel
     * save preference.
     */
    protected void saveReel() {
        new CaptureBackend.CombineClipsTask(savedClips, CameraUtils.createVideoFile(context, AppPreferences.getSaveReelToDevice()), context, progressDialog)
                .execute(new Void[0]);
    }

    /**
     * Clears the list and the totals and returns to the pre-recording layout; the clip files
     * themselves are left where they are.
     */
    protected void discardClips() {
        savedClips.clear();
        savedClipsLengthMs = 0L;
        reelLengthMs = 0L;
        currentClipLengthMs = 0L;
        saveProgressWheel.setProgress(0);
        saveProgressWheel.setText("0");
        applyLayoutState(3);
    }

    /**
     * Names clips 1.mp4, 2.mp4 and so on from the count of saved clips, so each name follows the
     * last kept clip. When the temp directory is missing, it returns null and clears
     * currentClipFile.
     */
    public File createClipFile() {
        File directory = CameraUtils.getTempSaveDir(context);
        if (directory != null && directory.isDirectory()) {
            currentClipFile = new File(directory, savedClips.size() + 1 + ".mp4");
        } else {
            currentClipFile = null;
        }
        return currentClipFile;
    }

    protected void setTwitterPreStreamText(boolean post) {
        if (post) {
            twitterAutopostPreStreamText.setText("Tell my friends on Twitter");
        } else {
            twitterAutopostPreStreamText.setText("Don't tell my friends on Twitter");
        }
    }

    protected void setFacebookPreStreamText(boolean post) {
        if (post) {
            facebookAutopostPreStreamText.setText("Tell my friends on Facebook");
        } else {
            facebookAutopostPreStreamText.setText("Don't tell my friends on Facebook");
        }
    }

    /**
     * Accepts four commands; any other string does nothing. toSave and toLive switch modes only
     * when not already in that mode, and slide the indicator column by a third of its height.
     * expandInfo slides the info panel in and then the arrow. hideInfo stops any running expand,
     * slides the panel out, then brings the arrow back.
     */
    public void changeLayout(String layout) {
        if (layout.equals("toSave")) {
            if (recordMode != 1) {
                applyLayoutState(3);
                reelColorAnimator.start();
                ObjectAnimator mover = ObjectAnimator.ofFloat(textIndicatorColumn, "translationY",
                        new float[]{0.0F, textIndicatorColumn.getHeight() / 3});
                mover.start();
            }
        } else if (layout.equals("toLive")) {
            if (recordMode != 0) {
                applyLayoutState(0);
                reelColorAnimator.reverse();
                ObjectAnimator mover = ObjectAnimator.ofFloat(textIndicatorColumn, "translationY",
                        new float[]{textIndicatorColumn.getHeight() / 3, 0.0F});
                mover.start();
            }
        } else if (layout.equals("expandInfo")) {
            if (rootStartContainer.getVisibility() != View.GONE && rootStartMinusToggle.getVisibility() != View.VISIBLE) {
                startContainerToggle.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                rootStartMinusToggle.clearAnimation();
                expandAnimator = YoYo.with(Techniques.SlideInLeft).duration(400L).onStart(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        rootStartMinusToggle.setVisibility(View.VISIBLE);
                        startContainerToggle.setVisibility(View.GONE);
                    }
                }).onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        rootStartMinusToggle.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.SlideInRight).duration(200L).onStart(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                startContainerToggle.setVisibility(View.VISIBLE);
                            }
                        }).onCancel(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                startContainerToggle.setVisibility(View.GONE);
                            }
                        }).playOn(startContainerToggle);
                    }
                }).onCancel(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        rootStartMinusToggle.setVisibility(View.VISIBLE);
                        startContainerToggle.setVisibility(View.GONE);
                    }
                }).playOn(rootStartMinusToggle);
            }
        } else if (layout.equals("hideInfo") && rootStartContainer.getVisibility() != View.GONE
                && rootStartMinusToggle.getVisibility() != View.GONE) {
            if (expandAnimator != null && expandAnimator.isRunning()) {
                expandAnimator.stop(true);
            }
            startContainerToggle.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left));
            collapseAnimator = YoYo.with(Techniques.SlideOutRight).duration(400L).onStart(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    startContainerToggle.setVisibility(View.GONE);
                    rootStartMinusToggle.setVisibility(View.VISIBLE);
                }
            }).onEnd(new YoYo.AnimatorCallback() {
                @Override
                public void call(Animator animator) {
                    rootStartMinusToggle.setVisibility(View.GONE);
                    YoYo.with(Techniques.SlideInRight).duration(200L).onStart(new YoYo.AnimatorCallback() {
                        @Override
                        public void call(Animator animator) {
                            Log.v("Toogle Visible", "True");
                            startContainerToggle.setVisibility(View.VISIBLE);
                        }
                    }).playOn(startContainerToggle);
                }
            }).playOn(rootStartMinusToggle);
        }
    }

    /**
     * Shows a modal spinner, stops the animation and the progress updates, and zeroes
     * clipStartTime so the held clip no longer counts. The stop runs one second later, after which
     * updateReelProgress(false) recomputes from the saved clips. A finished call, or a reel over
     * 15000 ms, saves the reel; a reel under 3000 ms gets a warning. Example: a single 2000 ms
     * clip released early gives the warning.
     */
    private void createClip(final boolean finished) {
        final ProgressDialog creatingClip = new ProgressDialog(context);
        creatingClip.setIndeterminate(true);
        creatingClip.setMessage("Creating clip");
        creatingClip.setCancelable(false);
        creatingClip.show();
        stopRecordAnimation(RecordType.REEL);
        clipHandler.removeCallbacks(clipCreatedRunnable);
        clipStartTime = 0L;
        Runnable creating = new Runnable() {
            @Override
            public void run() {
                recorderRunning = stopClip();
                updateReelProgress(false);
                if (reelLengthMs <= 15000L && !finished) {
                    if (reelLengthMs < 3000L) {
                        Toast.makeText(context,
                                "Total length of all clips must be greater than 3 seconds", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    saveReel();
                }
                creatingClip.dismiss();
            }
        };
        new Handler().postDelayed(creating, 1000L);
    }

    // Ring of preallocated preview buffers handed to the camera in turn.
    public class FrameBufferPool {
        private byte[][] buffers;
        private int index = 0;
        private int count;
        private int size;

        public FrameBufferPool(int nrOfInstances, int size) {
            count = nrOfInstances;
            this.size = size;
            allocate();
        }

        private void allocate() {
            buffers = new byte[count][];
            for (int i = 0; i < count; i++) {
                Log.v("Capture Backend", "Allocating Buffer of size: " + size);
                buffers[i] = new byte[size];
            }
        }

        /**
         * Hands out the buffers in turn, wrapping after count: with 10, the eleventh call returns
         * the first array again. The arrays are reused, not reallocated, so a caller still holding
         * one ends up sharing it once the ring wraps.
         */
        public byte[] nextBuffer() {
            byte[] currBuf = buffers[index];
            advance();
            return currBuf;
        }

        private void advance() {
            index++;
            if (index >= count) {
                index -= count;
            }
        }

        /**
         * Private, but read by the outer class in surfaceChanged to decide whether the pool must
         * be rebuilt.
         */
        private int getSize() {
            return size;
        }
    }

    /**
     * SurfaceView that owns the preview surface and receives frames through buffered callbacks. It
     * forwards frames to streamEncoder with adaptive dropping, and turns touches into
     * tap-to-focus, pinch zoom and panel gestures.
     */
    public class CameraPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
        private float touchStartX;
        private float touchStartY;
        int frameCount = 0;
        /**
         * dropFactor is the current dropping level from computeDropFactor; zeroDropCount and
         * negativeDropCount count consecutive frames with a level of zero or below zero.
         */
        int dropFactor = 0;
        int zeroDropCount = 0;
        int negativeDropCount = 0;
        int resolutionWidth = 0;
        int resolutionHeight = 0;
        private boolean isTap = true;
        private final float moveThreshold;
        private boolean focusPending;
        private boolean zoomPending;
        public Camera previewCamera;
        public SurfaceHolder previewHolder;

        /**
         * The static pool must already exist, because a buffer is queued from it here. The camera
         * scan rotates the display 180 degrees and sets displayFlipped when the back camera is
         * mounted at 270.
         */
        public CameraPreview(Context context, Camera camera) {
            super(context, null);
            moveThreshold = 10.0F;
            focusPending = false;
            zoomPending = false;
            previewCamera = camera;
            previewHolder = getHolder();
            previewHolder.addCallback(this);
            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            previewCamera.addCallbackBuffer(CaptureBackend.frameBuffers.nextBuffer());
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); cameraIndex++) {
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                int facing = cameraInfo.facing;
                try {
                    if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        if (cameraInfo.orientation == 270) {
                            camera.setDisplayOrientation(180);
                            displayFlipped = true;
                        } else {
                            displayFlipped = false;
                        }
                    }
                } catch (Exception e) {
                }
            }
            previewCamera.setPreviewCallbackWithBuffer(this);
        }

        /**
         * Uses the outer camera for sizing and for the first buffer, but registers on
         * previewCamera; reconnectCamera makes them the same object before calling this.
         */
        public void rebindPreviewCallback() {
            int frameSize = CameraUtils.getPreviewFrameSize(CaptureBackend.this.camera.getParameters());
            CaptureBackend.frameBuffers = new FrameBufferPool(CaptureBackend.bufferCount, frameSize);
            CaptureBackend.this.camera.addCallbackBuffer(CaptureBackend.frameBuffers.nextBuffer());
            previewCamera.setPreviewCallbackWithBuffer(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        /**
         * Stops the preview, binds the new holder, then configures the camera: auto focus and
         * flash off when supported, an fps range, the optimal preview size for the screen and a
         * matching picture size. Parameters the camera rejects fall back to 640x480. A failed
         * surface bind releases the camera and skips the rest.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceGone = false;
            Log.v(LogLevel.DEBUG.toString(), "entering surfaceChanged");
            try {
                stopPreviewSafely();
                previewHolder = holder;
                previewCamera.setPreviewDisplay(previewHolder);
            } catch (IOException e) {
                previewCamera.release();
                previewCamera = null;
            }
            if (previewCamera != null) {
                Camera.Parameters camParams = previewCamera.getParameters();
                List<String> supportedFocusModes = camParams.getSupportedFocusModes();
                List<String> supportedFlashModes = camParams.getSupportedFlashModes();
                if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                zeroDropCount = 0;
                negativeDropCount = 0;
                if (CaptureBackend.this.camera == null) {
                    Log.v("camera_status", "camera is null");
                } else {
                    Log.v("camera_status", "camera is not null");
                }
                int[] fpsRange = CameraUtils.getFpsRange(camParams);
                if (fpsRange != null) {
                    camParams.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                }
                StreamingSize startingSize = CameraUtils.getOptimalPreviewSize(getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels, CaptureBackend.this.camera);
                int startingWidth = startingSize.getWidth();
                int startingHeight = startingSize.getHeight();
                camParams.setPreviewSize(startingWidth, startingHeight);
                if (CameraUtils.supportsPictureSize(camParams, startingWidth, startingHeight)) {
                    camParams.setPictureSize(startingWidth, startingHeight);
                }
                Log.v("setPreviewSize", startingWidth + "w, " + startingHeight + "h");
                camParams.setRecordingHint(true);
                try {
                    previewCamera.setParameters(camParams);
                } catch (RuntimeException e) {
                    // Fall back to 640x480 when the chosen parameters are rejected.
                    if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    Camera.Parameters params = CaptureBackend.this.camera.getParameters();
                    params.setPreviewSize(640, 480);
                    if (CameraUtils.supportsPictureSize(params, 640, 480)) {
                        params.setPictureSize(640, 480);
                    }
                    params.setRecordingHint(true);
                    CaptureBackend.this.camera.setParameters(params);
                    startingWidth = 640;
                    startingHeight = 480;
                }
                // The pool is replaced only when the frame size changed, so buffers still queued
                // at the same size stay valid.
                int frameSize = CameraUtils.getPreviewFrameSize(previewCamera.getParameters());
                if (CaptureBackend.frameBuffers == null || CaptureBackend.frameBuffers.getSize() != frameSize) {
                    CaptureBackend.frameBuffers = new FrameBufferPool(CaptureBackend.bufferCount, frameSize);
                }
                int w = getResources().getDisplayMetrics().widthPixels;
                int h = getResources().getDisplayMetrics().heightPixels;
                int screenWidth;
                int screenHeight;
                // Screen dimensions are taken landscape-first, whatever the current rotation.
                if (h > w) {
                    screenWidth = h;
                    screenHeight = w;
                } else {
                    screenWidth = w;
                    screenHeight = h;
                }
                Log.v("screen_height", Integer.toString(screenHeight));
                Log.v("screen_width", Integer.toString(screenWidth));
                // Example: a 1920x1080 screen with a 640x480 preview gives arWidth 1440, under
                // 1920, so the container becomes 1440x1080. A 1280x720 preview gives 1920 and
                // 1080, and the layout is left alone.
                int arWidth = (int) (screenHeight * ((double) startingWidth / startingHeight));
                int arHeight = (int) (screenWidth * ((double) startingHeight / startingWidth));
                Log.v("ar_width", Integer.toString(arWidth));
                Log.v("ar_height", Integer.toString(arHeight));
                // Letterbox the preview so it keeps the camera's aspect ratio.
                if (arWidth < screenWidth) {
                    cameraPreview.requestLayout();
                    Log.v("set screen w/h1", arWidth + ", " + screenHeight);
                    cameraPreview.getLayoutParams().width = arWidth;
                    cameraPreview.getLayoutParams().height = screenHeight;
                } else if (arHeight < screenHeight) {
                    cameraPreview.requestLayout();
                    Log.v("set screen w/h2", screenWidth + ", " + arHeight);
                    cameraPreview.getLayoutParams().width = screenWidth;
                    cameraPreview.getLayoutParams().height = arHeight;
                }
                startPreviewSafely();
                Log.d(LogLevel.DEBUG.toString(), "exiting surfaceChanged");
            }
        }

        /**
         * Ends any running clip and stream state, stops the recorders and releases the camera,
         * nulling both camera references so later code sees no camera. RuntimeExceptions are
         * printed and swallowed, so a failure part-way does not propagate out of the callback.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                if (CaptureBackend.recording) {
                    skipFileCleanup = false;
                }
                if (recorderRunning) {
                    recorderRunning = stopClip();
                }
                stopPreviewSafely();
                CaptureBackend.recording = false;
                CaptureBackend.streaming = false;
                surfaceGone = true;
                stopLocationUpdates();
                resetTimer();
                resetStreamStats();
                cameraManager.releaseMediaRecorder();
                cameraManager.stopRecorder();
                previewHolder.removeCallback(this);
                previewCamera.setPreviewCallbackWithBuffer(null);
                previewCamera.release();
                previewCamera = null;
                CaptureBackend.this.camera = null;
                previewView.getHolder().removeCallback(previewView);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * The shared previewRunning flag makes start and stop idempotent, so repeated surface or
         * release calls do not call startPreview or stopPreview twice.
         */
        public void startPreviewSafely() {
            if (!previewRunning && previewCamera != null) {
                previewRunning = true;
                previewCamera.startPreview();
            }
        }

        public void stopPreviewSafely() {
            if (previewRunning && previewCamera != null) {
                previewRunning = false;
                previewCamera.stopPreview();
                Log.v("CameraPreview", "Stopped");
            }
        }

        /**
         * A pending snapshot saves this frame before anything else.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            boolean recordedFrame = false;
            if (snapshotRequested) {
                new SnapshotSaver(context, camera, data, orientation, soundPool).save("");
                snapshotRequested = false;
            }
            if (CaptureBackend.streaming && CaptureBackend.recording && !CaptureBackend.switchingCamera) {
                // The drop level follows the encoder queue. A frame is queued only when it is not
                // dropped and fewer than bufferCount - 1 frames are waiting.
                dropFactor = computeDropFactor(streamEncoder.getFrameQueue().size(), dropFactor);
                updateDropCounters();
                if (!shouldDropFrame(frameCount, dropFactor) && streamEncoder.getFrameQueue().size() < CaptureBackend.bufferCount - 1) {
                    if (displayFlipped) {
                        streamEncoder.addFrame(data, System.currentTimeMillis(),
                                previewCamera.getParameters().getPreviewSize().width, previewCamera.getParameters().getPreviewSize().height,
                                true);
                    } else {
                        streamEncoder.addFrame(data, System.currentTimeMillis(),
                                previewCamera.getParameters().getPreviewSize().width, previewCamera.getParameters().getPreviewSize().height);
                    }
                    // notifyAll under the queue's monitor wakes any consumer waiting on it.
                    synchronized (streamEncoder.getFrameQueue()) {
                        streamEncoder.getFrameQueue().notifyAll();
                        recordedFrame = true;
                    }
                }
                // frameCount advances only while streaming, so drop decisions count stream frames
                // only.
                frameCount++;
            }
            // A queued frame keeps its buffer, so hand the camera a fresh one.
            if (recordedFrame) {
                camera.addCallbackBuffer(CaptureBackend.frameBuffers.nextBuffer());
            } else {
                camera.addCallbackBuffer(data);
            }
        }

        public void updateDropCounters() {
            if (dropFactor == 0) {
                zeroDropCount++;
            } else {
                zeroDropCount = 0;
            }
            if (dropFactor < 0) {
                negativeDropCount++;
            } else {
                negativeDropCount = 0;
            }
        }

        public int getResolutionWidth() {
            return resolutionWidth;
        }

        public int getResolutionHeight() {
            return resolutionHeight;
        }

        public int getDropFactor() {
            return dropFactor;
        }

        public int getFramesPerSecond() {
            return streamEncoder == null ? 0 : streamEncoder.getFramesPerSecond();
        }

        /**
         * Every touch goes to the gesture detector and hides the keyboard; with a camera it also
         * closes an open details box and feeds pinch zoom. A touch that never moves more than 10
         * px from its down point counts as a tap: it closes an open drawer, or else requests one
         * autofocus, which is cancelled in its callback. Returning true keeps the gesture's later
         * events coming.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            CaptureBackend.hideKeyboard(context, drawerLayout);
            if (previewCamera != null) {
                boolean isOpen;
                if (detailsBox.getVisibility() == View.VISIBLE) {
                    isOpen = true;
                } else {
                    isOpen = false;
                }
                if (isOpen) {
                    toggleDetailsBox();
                }
                zoomDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        isTap = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isTap) {
                            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                                onDone();
                                break;
                            }
                            try {
                                previewCamera.autoFocus(new Camera.AutoFocusCallback() {
                                    @Override
                                    public void onAutoFocus(boolean success, Camera camera) {
                                        camera.cancelAutoFocus();
                                    }
                                });
                            } catch (Exception e) {
                                Log.v("Autofocus", "Couldn't autofocus");
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isTap && (Math.abs(touchStartX - event.getX()) > moveThreshold || Math.abs(touchStartY - event.getY()) > moveThreshold)) {
                            Log.i("Capture Backend", "movement detected");
                            isTap = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }

        // Positive factors keep every n-th frame, negative ones drop every n-th frame.
        private int computeDropFactor(int queueSize, int currFactor) {
            // Under pressure (a queue over 2), the level steps 0, 6, 5, 4, 3, 2, then -2, -3, -4
            // and lower, one step per frame. An empty queue steps back: negative values rise
            // toward -2, -2 jumps to 2, positive values rise to 6, and 6 returns to 0. A queue of
            // 1 or 2 resets the level to 0 at once.
            int factor = 0;
            if (queueSize > 2) {
                if (currFactor == 0) {
                    factor = 6;
                } else if (currFactor == 2) {
                    factor = -2;
                } else {
                    factor = currFactor - 1;
                }
            }
            if (queueSize == 0 && currFactor != 0) {
                if (currFactor == -2) {
                    factor = 2;
                } else if (currFactor == 6) {
                    factor = 0;
                } else {
                    factor = currFactor + 1;
                }
            }
            return factor;
        }

        private boolean shouldDropFrame(int frameCount, int dropFactor) {
            // A positive level drops the frames whose count is a multiple of it: at 6, frames 0, 6
            // and 12 are dropped, one in six. A negative level keeps only those multiples: at -2
            // half the frames are dropped, and at -3 two in three. Level 0 keeps every frame.
            boolean drop = true;
            if (dropFactor > 0) {
                if (frameCount % dropFactor != 0) {
                    drop = false;
                }
            } else if (dropFactor < 0) {
                if (frameCount % Math.abs(dropFactor) == 0) {
                    drop = false;
                }
            } else {
                drop = false;
            }
            return drop;
        }
    }

    /**
     * Bound to one view. Taps on the live or reel labels switch modes, and taps on the arrow
     * expand or hide the info panel. Swipes act only while the start panel is visible: up goes to
     * live, down to reel, left expands and right hides. It returns false, leaving events
     * unconsumed.
     */
    class TapGestureListener extends SwipeGestureDetector {
        private View targetView;

        public TapGestureListener() {
        }

        public TapGestureListener(View view) {
            targetView = view;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.v("SingleTapUp", "True");
            if (targetView != null) {
                if (targetView.getId() == liveIndicatorText.getId()) {
                    changeLayout("toLive");
                } else if (targetView.getId() == reelIndicatorText.getId()) {
                    changeLayout("toSave");
                } else if (targetView.getId() == startContainerToggle.getId()) {
                    if (rootStartMinusToggle.getVisibility() == View.VISIBLE) {
                        changeLayout("hideInfo");
                    } else {
                        changeLayout("expandInfo");
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onSwipe(SwipeGestureDetector.SwipeDirection direction) {
            Log.v("direction", direction.name());
            if (rootStartContainer.getVisibility() == View.VISIBLE) {
                switch (direction) {
                    case up:
                        changeLayout("toLive");
                        break;
                    case down:
                        changeLayout("toSave");
                        break;
                    case left:
                        changeLayout("expandInfo");
                        break;
                    case right:
                        changeLayout("hideInfo");
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    }

    /**
     * A press starts the animation and, when no recorder is running, the recording layout and a
     * new clip. The next and discard buttons stay unclickable while the button is held. Release
     * ends the clip only if it is still in progress, so a clip already ended at 15 seconds is not
     * ended twice. Returning true keeps the release event arriving.
     */
    protected class RecordTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecordAnimation();
                    if (!recorderRunning) {
                        applyLayoutState(4);
                        clipInProgress = true;
                        recorderRunning = startClip();
                    }
                    nextButton.setClickable(false);
                    discardButton.setClickable(false);
                    break;
                case MotionEvent.ACTION_UP:
                    if (clipInProgress) {
                        clipInProgress = false;
                        Log.v("ReelStop", "ACTION_UP");
                        createClip(false);
                    }
                    nextButton.setClickable(true);
                    discardButton.setClickable(true);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Four cases, chosen by the stream flag and the progress wheel. A pending request is aborted,
     * and a wheel shown while streaming stops with reason 7. When idle, a stream starts unless the
     * angle is 325 through 35, which shows the orientation warning, or the device is not ARM. A
     * live stream asks for confirmation. An idle tap does nothing while the audio encoder still
     * reports recording.
     */
    protected class CaptureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!CaptureBackend.streaming && progressWheel.getVisibility() == View.VISIBLE) {
                abortStreamRequest(true);
                resetStreamStats();
                applyLayoutState(0);
            } else if (progressWheel.getVisibility() == View.VISIBLE && CaptureBackend.streaming) {
                stopStream(7);
            } else if (!CaptureBackend.streaming && !CaptureBackend.recording) {
                if (audioEncoder == null || !audioEncoder.isRecording()) {
                    Log.v("detected orientation", Integer.toString(orientationDegrees));
                    // Portrait orientation: ask the user to rotate before going live.
                    if (orientationListener.canDetectOrientation()
                            && (orientationDegrees >= 325 || orientationDegrees <= 35)) {
                        orientationWarningFrame.setVisibility(View.VISIBLE);
                        uiLayout.setVisibility(View.GONE);
                    } else if (DeviceInfo.isArmDevice()) {
                        startStreamSetup();
                        orientationListener.disable();
                    } else {
                        Toast.makeText(context,
                                "Stre.aming is not currently compatible with Intel based devices.", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                AlertDialog dialog = DialogHelper.createStopStreamDialog((CaptureActivity) hostActivity);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    /**
     * Creates the clip file and starts MediaRecorder off the UI thread. A start that throws still
     * returns true but flags the failure; a missing file or a failed prepare releases the
     * recorder.
     */
    class StartClipTask extends AsyncTask<Void, Void, Boolean> {
        boolean failed = false;

        @Override
        protected Boolean doInBackground(Void... voids) {
            File output = createClipFile();
            Camera.Parameters params = camera.getParameters();
            Boolean started;
            if (output != null && prepareClipRecorder(params.getPreviewSize().width, params.getPreviewSize().height,
                    2500000, camera, previewView.getHolder(), output)) {
                try {
                    clipRecorder.start();
                    recorderRunning = true;
                } catch (Exception e) {
                    failed = true;
                }
                started = true;
            } else {
                failed = true;
                releaseClipRecorder();
                started = false;
            }
            return started;
        }

        /**
         * clipStartTime is set and clipCreatedRunnable posted even on failure, so progress timing
         * begins either way; a failure only adds a toast.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            clipStartTime = System.currentTimeMillis();
            clipHandler.post(clipCreatedRunnable);
            if (failed) {
                Toast.makeText(context,
                        "Recorder failed to start. Storage or camera may be unavailable.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a horizontal progress dialog, joins the clips through MuxTask in the background, then
     * opens PreviewActivity with the output path. It finishes the activity passed as context,
     * which must be an AppCompatActivity.
     */
    class CombineClipsTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<StickyFile> savedRecordings;
        private File outputFile;
        private Context taskContext;
        private ProgressDialog dialog;

        public CombineClipsTask(ArrayList<StickyFile> savedRecordings, File outputFile, Context context,
                ProgressDialog progressDialog) {
            this.savedRecordings = savedRecordings;
            this.outputFile = outputFile;
            taskContext = context;
            dialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            Log.v("ASYNC", "PREEXEC");
            // The dialog passed to the constructor is replaced here, and this new dialog is the
            // one MuxTask receives.
            dialog = new ProgressDialog(taskContext);
            dialog.setTitle("Creating Video");
            dialog.setMessage("Your video is being created");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.v("ASYNC", "BACKGROUND");
            MuxTask combineVideoMuxer = new MuxTask(savedRecordings, outputFile, taskContext, dialog);
            combineVideoMuxer.muxFiles();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            Intent i = new Intent(taskContext, PreviewActivity.class);
            i.putExtra("video_location", outputFile.getAbsolutePath());
            startActivity(i);
            ((android.support.v7.app.AppCompatActivity) taskContext).finish();
            Log.v("Finished", "True");
        }
    }

    /**
     * Errors are logged and dropped. While publishing is on, a non-empty server location is shown;
     * with no location yet, the determining text is shown; with publishing off, the not-sharing
     * text. The notice then fades in and out.
     */
    private class UpdateStreamCallback implements ValueConsumer<ApiBase> {
        @Override
        public void accept(ApiBase result) {
            UpdateStreamResponse streamResponse;
            try {
                streamResponse = (UpdateStreamResponse) AuthResponseFactory.castOrThrow(result, UpdateStreamResponse.class);
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                return;
            }
            if (streamResponse.getStream().getStreamLocation() != null
                    && streamResponse.getStream().getStreamLocation().length() > 0 && AppPreferences.getPublishLocation()) {
                detailLocation.setText(streamResponse.getStream().getStreamLocation());
                detailLocationIcon.setImageDrawable(getResources().getDrawable(R.drawable.tour_location));
                notifyLocationText.setText(streamResponse.getStream().getStreamLocation());
                notifyLocationImage.setImageDrawable(getResources().getDrawable(R.drawable.tour_location));
            } else if (AppPreferences.getPublishLocation()) {
                detailLocation.setText(getResources().getString(R.string.determining_location));
                notifyLocationText.setText(getResources().getString(R.string.determining_location));
            } else {
                detailLocation.setText(getResources().getString(R.string.not_sharing_location));
                detailLocationIcon.setImageDrawable(getResources().getDrawable(R.drawable.location_hollow));
                notifyLocationText.setText(getResources().getString(R.string.not_sharing_location));
                notifyLocationImage.setImageDrawable(getResources().getDrawable(R.drawable.location_hollow));
            }
            fadeAnimation(notifyLocationLayout);
        }
    }

    /**
     * Error code BAD_TITLE stops with reason 13, USER_BANNED with reason 14, and any other failure
     * with 7. On success, the live layout and bar appear and the ids are stored. Unless the
     * surface is gone, the FFmpeg recorder is then created at the standard size for the preview
     * and startStream runs.
     */
    protected class CreateStreamCallback implements ValueConsumer<ApiBase> {
        @Override
        public void accept(ApiBase result) {
            CreateStreamResponse streamResponse;
            try {
                streamResponse = (CreateStreamResponse) AuthResponseFactory.castOrThrow(result, CreateStreamResponse.class);
            } catch (ApiException e) {
                Log.e(LogLevel.ERROR.toString(), e.getMessage());
                progressWheel.setVisibility(View.INVISIBLE);
                if (e.getApiError() != null && e.getApiError().getErrorCode() != null && e.getApiError().getErrorCode().equals("BAD_TITLE")) {
                    stopStream(13);
                    return;
                }
                if (e.getApiError() != null && e.getApiError().getErrorCode() != null && e.getApiError().getErrorCode().equals("USER_BANNED")) {
                    stopStream(14);
                    return;
                }
                stopStream(7);
                return;
            }
            progressWheel.setVisibility(View.INVISIBLE);
            applyLayoutState(2);
            showLiveBar();
            streamResponse.getStreamResponse().getChannelName();
            streamResponse.getStreamResponse().getServerName();
            rtmpUrl = streamResponse.getStreamResponse().getRtmpRecordUrl();
            streamId = streamResponse.getStreamResponse().getStreamId();
            shortId = streamResponse.getStreamResponse().getShortId();
            profilePicUrl = streamResponse.getStreamResponse().getProfilePicUrl();
            if (streamTitleEditText.getText().toString().length() > 0) {
                detailsTitle.setText(streamTitleEditText.getText().toString());
            } else {
                detailsTitle.setText("Details");
            }
            Log.e(LogLevel.DEBUG.toString(), "RTMP record URL received");
            int w;
            int h;
            if (camera != null && camera.getParameters() != null) {
                w = camera.getParameters().getPreviewSize().width;
                h = camera.getParameters().getPreviewSize().height;
            } else {
                w = getResources().getDisplayMetrics().widthPixels;
                h = getResources().getDisplayMetrics().heightPixels;
            }
            if (!surfaceGone) {
                StreamingSize startingSize = CameraUtils.getStandardSize(w, h, camera);
                int resWidth = startingSize.getWidth();
                int resHeight = startingSize.getHeight();
                CaptureBackend.streamRecorder = cameraManager.createRecorder(rtmpUrl, resWidth, resHeight);
                startStream();
            }
        }
    }

    /**
     * drawerOpened tracks whether the drawer is more than 20% out. At idle it decides whether the
     * drawer ended open, which marks chat as read and hides the menu, or closed, which restores
     * the menu unless details are open.
     */
    protected class ChatDrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerClosed(View drawerView) {
            if (!detailsOpen) {
                floatingActionsMenu.setVisibility(View.VISIBLE);
            }
            chatButton.setSelected(false);
            CaptureBackend.chatInput.setText("");
            CaptureBackend.chatInput.hide();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            CaptureBackend.unreadChatCount = 0;
            chatButton.setSelected(true);
            CaptureBackend.chatInput.setText("");
            CaptureBackend.chatInput.hide();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (slideOffset > 0.2F && !drawerOpened) {
                drawerOpened = true;
            } else if (slideOffset <= 0.2F && drawerOpened) {
                drawerOpened = false;
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            switch (newState) {
                case 0: // Idle.
                    if (floatingActionsMenu.getVisibility() == View.GONE && !drawerOpened) {
                        if (!detailsOpen) {
                            floatingActionsMenu.setVisibility(View.VISIBLE);
                        }
                        chatButton.setSelected(false);
                        break;
                    }
                    if (drawerOpened) {
                        CaptureBackend.unreadChatCount = 0;
                        floatingActionsMenu.setVisibility(View.GONE);
                        chatButton.setSelected(true);
                        CaptureBackend.chatInput.setText("");
                        CaptureBackend.chatInput.hide();
                    }
                    break;
                case 1: // Dragging.
                    if (floatingActionsMenu.getVisibility() == View.VISIBLE) {
                        floatingActionsMenu.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks the capture-button colours: STREAM and REEL pulse between their two colours, while
     * STREAM_DISABLED stays gray.
     */
    public enum RecordType {
        REEL,
        STREAM,
        STREAM_DISABLED
    }
}
