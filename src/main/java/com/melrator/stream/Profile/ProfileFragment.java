/*
 * Shows one user's profile: a header with a blurred background, a round photo, name, location, a
 * reel ring and a subscribe button, above a paginated list of that user's streams. Some server
 * replies arrive as Otto bus events, which reach the fragment only between the register in
 * onResume and the unregister in onStop. Others come through rx subscriptions that are held in a
 * CompositeSubscription until onDestroy. Each reply updates the shared user, clips or streams
 * fields and then rebinds or refreshes the views. onResume loads everything once while needsReload
 * is set, and onStop clears the lists and scroll state and sets needsReload again, so every return
 * after a stop reloads from offset zero.
 */
package com.melrator.stream.Profile;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.soundcloud.android.crop.Crop;
import com.melrator.stream.Adapter.ProfileRecyclerAdapterWithHeaders;
import com.melrator.stream.Api.ApiError;
import com.melrator.stream.ApiRetrofit.AbstractCallback;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Login.Activity.LogOutActivity;
import com.melrator.stream.Model.Clip;
import com.melrator.stream.Model.DetailedUserList;
import com.melrator.stream.Model.ProfileUserStreamsList;
import com.melrator.stream.Model.ReelResponse;
import com.melrator.stream.Model.SelfResult;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.StreamsList;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.SuccessModel;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.UploadPhotoResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.UserModeratorResponse;
import com.melrator.stream.Playback.ClipPlayback;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.Utils.ProfileImageUtils;
import com.melrator.stream.callback.PaginationCallback;
import com.melrator.stream.callback.StreamActionCallback;
import com.melrator.stream.callback2.DismissClickListener;
import com.melrator.stream.callback2.PaginationScrollListener;
import com.melrator.stream.callback2.ReloadListener;
import com.melrator.stream.transform.BlurTransformation;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

public class ProfileFragment extends TrackingFragment
    implements ObservableScrollViewCallbacks, PaginationCallback, StreamActionCallback {

  /**
   * These fields are filled by the generated binder in onCreateView. pullDownImage and
   * notStreaming are optional and can stay null, so the code checks both before touching them.
   */
  @Bind(R.id.toolbar) Toolbar toolbar;
  @Bind(R.id.recycler) ObservableRecyclerView recyclerView;
  @Bind(R.id.pullDownImage) @Nullable ImageView pullDownImage;
  @Bind(R.id.background_blur) ImageView backgroundBlur;
  @Bind(R.id.profile_pic) ImageView profilePic;
  @Bind(R.id.pulse_ring) ImageView pulseRing;
  @Bind(R.id.reel_image) ImageView reelImage;
  @Bind(R.id.reel_progress_wheel) ProgressWheel reelProgressWheel;
  @Bind(R.id.reel_layout) RelativeLayout reelLayout;
  @Bind(R.id.banned) TextView banned;
  @Bind(R.id.overlay) View mOverlayView;
  @Bind(R.id.profile_data) RelativeLayout profileData;
  @Bind(R.id.subscribe) FloatingActionButton subscribe;
  @Bind(R.id.value_name) TextView name;
  @Bind(R.id.value_location) TextView location;
  @Bind(R.id.location_layout) LinearLayout locationLayout;
  @Bind(R.id.info_layout) LinearLayout infoLayout;
  @Nullable @Bind(R.id.notStreamingTV) TextView notStreaming;
  @Bind(R.id.blocked) TextView blockedLayout;
  @Bind(R.id.verified_badge) ImageView verifiedBadge;

  /**
   * Set from the host activity in onAttach and cleared in onDetach. It is told to reload before a
   * selected stream is fetched.
   */
  private ReloadListener callbacks;
  private ProfileRecyclerAdapterWithHeaders adapter;
  private User user;
  private View headerView;
  private LinearLayoutManager layoutManager;
  /**
   * The same list instance is handed to the adapter, so pages are appended here in place and
   * followed by notifyDataSetChanged. streamIds mirrors it so that a stream repeated across pages
   * is added only once.
   */
  private ArrayList<Stream> streams = new ArrayList<>();
  private ArrayList<String> streamIds = new ArrayList<>();
  private PaginationScrollListener scrollListener;
  /**
   * Holds the latest reel's clips. A non-empty list means the reel ring is shown green and a click
   * opens playback.
   */
  private ArrayList<Clip> clips = new ArrayList<>();
  private ProgressDialog progressDialog;
  private AlertDialog errorDialog;
  private AlertDialog adminDialog;
  private AlertDialog blockDialog;
  private DialogHelper dialogUtils;
  private int tabIndicator;

  /**
   * The ticker reposts itself every 25 ms only while reelTickerActive is true. updateReelState
   * clears the flag and removes pending posts.
   */
  private Handler handler;
  private Runnable reelTicker;
  private boolean reelTickerActive = true;
  private int reelProgress;
  /**
   * These answer PaginationScrollListener through hasMore and isLoading, which control whether
   * onLoadMore is asked for another page.
   */
  private boolean hasMoreStreams;
  private boolean loading;
  private rx.subscriptions.CompositeSubscription subscriptions;

  /**
   * Pull-down gesture state. It is captured on ACTION_DOWN and read on ACTION_MOVE to size the
   * header between pullDownBaseHeight and pullDownMaxHeight.
   */
  private PointF touchOrigin = new PointF();
  private boolean pullDownEnabled = true;
  private boolean pullingDown;
  private int pullDownBaseHeight;
  private int pullDownMaxHeight;
  private Rect drawableBounds;
  private int drawableHeight;
  private int drawableWidth;
  private int actionBarHeight;
  /**
   * flexibleImageHeight is the header's resting height in pixels. The subscribe button shrinks
   * once scrollY passes showFabOffset.
   */
  private int flexibleImageHeight;
  private int showFabOffset;
  private boolean loggedIn;
  /**
   * When true, the next onResume reloads the profile, reel and first stream page. onStop sets it
   * back to true.
   */
  private boolean needsReload = true;
  private boolean isOwnProfile = false;
  private boolean isBlocked = false;
  /**
   * Paging window. The offset advances by the limit after each non-empty page and returns to 0 in
   * onStop.
   */
  private long streamOffset = 0;
  private long streamLimit = 20;
  /**
   * These remember the last target of each show/hide animation, so repeated scroll events do not
   * restart an animation that is already heading the same way.
   */
  private boolean reelShown;
  private boolean subscribeShown;
  private boolean notStreamingShown;
  /**
   * The last vertical scroll from onScrollChanged. The pull-down gesture works only while it is 0.
   */
  private int scrollY = 0;

  private YoYo.YoYoString slideInAnimator;
  private YoYo.YoYoString slideOutAnimator;
  /**
   * Set in onAttach. Every view helper, dialog and Picasso call below depends on it.
   */
  private AppCompatActivity activity;

  /**
   * Only the owner can change the photo. When the system setting read here equals 1, the picker is
   * not started and an explanatory dialog is shown instead. Otherwise the image picker returns
   * with request code 9162, which onActivityResult handles.
   */
  @OnClick(R.id.profile_pic) void profilePhotoClicked() {
    if (isOwnProfile) {
      if (Settings.System.getInt(activity.getContentResolver(),
          Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error Occurred");
        builder.setMessage("If \"Don't keep activities\" is turned on in the developer options, photo uploading will not work.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.create().show();
      } else {
        Crop.pickImage(activity, this, 9162);
      }
    }
  }

  /**
   * Confirms before calling unblockUser. The dialog is stored in blockDialog so onStop can dismiss
   * it.
   */
  @OnClick(R.id.blocked) void blockedClicked() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("User Blocked");
    builder.setMessage("Do you want to unblock " + user.getUsername() + "?");
    builder.setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        unblockUser();
        dialog.dismiss();
      }
    });
    builder.setNegativeButton("Cancel", null);
    blockDialog = builder.create();
    blockDialog.show();
  }

  /**
   * Playback receives the clip list and the parcel-wrapped user. An empty or null list shows a
   * toast instead.
   */
  @OnClick(R.id.reel_layout) void reelLayoutClicked() {
    if (clips != null && clips.size() > 0) {
      Intent intent = new Intent(activity, ClipPlayback.class);
      intent.putExtra("clips", clips);
      intent.putExtra("user", Parcels.wrap(user));
      activity.startActivity(intent);
    } else {
      Toast.makeText(activity, "No clips uploaded in the last 36hrs", Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * The button is flipped before the server answers. The subscribe and unsubscribe event handlers
   * then confirm it, or reset it from the user's stored flag on failure. A null flag counts as not
   * subscribed, so the first click subscribes. A logged-out viewer gets the login/signup dialog
   * instead.
   */
  @OnClick(R.id.subscribe) void subscribeOnClick() {
    if (loggedIn) {
      Boolean subscribed = user.getIsSessionUserSubscribed();
      if (subscribed != null && subscribed) {
        ServiceClient.getInstance()
            .getUserService()
            .unsubscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(),
                StreamApiCallbacks.unsubscribeFromUserCallback(user.getId()));
        updateSubscribeButton(false);
      } else {
        ServiceClient.getInstance()
            .getUserService()
            .subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(),
                StreamApiCallbacks.subscribeToUserCallback(user.getId()));
        updateSubscribeButton(true);
      }
    } else {
      DialogHelper.showLoginSignupDialog(activity);
    }
  }

  public ProfileFragment() {
    // Required empty public constructor
  }

  public static ProfileFragment newInstance() {
    ProfileFragment fragment = new ProfileFragment();
    return fragment;
  }

  /**
   * The user travels in the arguments as a Parcels wrapper under "user", and onCreate unwraps it.
   */
  public static ProfileFragment newInstanceForUser(User user) {
    ProfileFragment fragment = new ProfileFragment();
    Bundle args = new Bundle();
    args.putParcelable("user", Parcels.wrap(user));
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Also stores tabIndicator. onCreate reads it back with a default of 0.
   */
  public static ProfileFragment newInstanceForUserWithTab(User user, int tabIndicator) {
    ProfileFragment fragment = new ProfileFragment();
    Bundle args = new Bundle();
    args.putParcelable("user", Parcels.wrap(user));
    args.putInt("tabIndicator", tabIndicator);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Without arguments, user stays null and onCreateView falls back to the stored session user.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    Bundle args = getArguments();
    if (args != null) {
      user = Parcels.unwrap(args.getParcelable("user"));
      tabIndicator = args.getInt("tabIndicator", 0);
    }
    subscriptions = new rx.subscriptions.CompositeSubscription();
  }

  /**
   * The views must be bound before anything else here uses them. initReelTicker creates the
   * handler that onResume's startReelProgress posts to, so it has to run in this method first.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
    ButterKnife.bind(this, rootView);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.getWindow().setStatusBarColor(getResources().getColor(R.color.materialBar));
    }
    dialogUtils = new DialogHelper();
    loggedIn = AppPreferences.isUserLoggedIn();
    // With no user id from the arguments, the stored session user is shown as the viewer's own
    // profile. If that stored user lacks a username or id, LogOutActivity is launched in a new
    // task and this activity is finished.
    if (user == null || user.getId() == null) {
      user = AppPreferences.getUser();
      if (user == null || user.getUsername() == null || user.getId() == null) {
        user.setUsername("");
        user.setId("");
        Intent intent = new Intent(activity, LogOutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        activity.finish();
      }
      isOwnProfile = true;
    } else {
      // A profile opened for a user counts as the viewer's own when its id equals the stored
      // session user's id.
      isOwnProfile =
          AppPreferences.getUser().getId() != null && AppPreferences.getUser().getId().equals(user.getId());
    }
    setHasOptionsMenu(true);
    activity.setSupportActionBar(toolbar);
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    activity.setTitle(null);

    // The viewer's own profile always uses the stored session user, replacing any user passed in
    // the arguments.
    if (isOwnProfile) user = AppPreferences.getUser();

    flexibleImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
    showFabOffset = getResources().getDimensionPixelOffset(R.dimen.flexible_space_show_fab_offset);

    // Calculate ActionBar height
    TypedValue tv = new TypedValue();
    // Uses the theme's actionBarSize in pixels. If the theme has no value, it falls back to 56dp.
    if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionBarHeight =
          TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    } else {
      actionBarHeight = (int) FormatUtils.dpToPx(56f, activity);
    }

    layoutManager = new LinearLayoutManager(activity);
    recyclerView.setScrollViewCallbacks(this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(false);

    // The header spacer is flexibleImageHeight tall, and the adapter puts it above the streams.
    // Its height is later changed together with profileData during a pull-down.
    headerView = LayoutInflater.from(activity).inflate(R.layout.recycler_header, null);
    headerView.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flexibleImageHeight));
    adapter = new ProfileRecyclerAdapterWithHeaders(activity, user, streams, headerView);
    adapter.setListener(this);
    recyclerView.setAdapter(adapter);
    scrollListener = new PaginationScrollListener(recyclerView, layoutManager);
    scrollListener.setPaginationCallback(this);
    recyclerView.addOnScrollListener(scrollListener);

    // These posts run after the first layout and place the views for the current scrollY, using
    // the same clamping as onScrollChanged. With scrollY 0 both translations come out as 0.
    backgroundBlur.post(new Runnable() {
      @Override public void run() {
        int profileDataTransitionY = actionBarHeight - flexibleImageHeight;
        backgroundBlur.setTranslationY(
            -ScrollUtils.getFloat(-scrollY, profileDataTransitionY, 0) / 2);
      }
    });
    profileData.post(new Runnable() {
      @Override public void run() {
        int profileDataTransitionY = actionBarHeight - flexibleImageHeight;
        profileData.setTranslationY(ScrollUtils.getFloat(-scrollY, profileDataTransitionY, 0));
      }
    });
    // Before Lollipop the button gets a 4dp right margin and no other margins.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      ViewGroup.MarginLayoutParams params =
          (ViewGroup.MarginLayoutParams) subscribe.getLayoutParams();
      params.setMargins(0, 0, (int) FormatUtils.dpToPx(4, activity), 0);
      subscribe.setLayoutParams(params);
    }
    initDialogs();
    initReelTicker();
    bindUserViews();
    hideKeyboard(activity, rootView);
    return rootView;
  }

  private void bindUserViews() {
    if (!TextUtils.isEmpty(user.getUsername())) {
      activity.getSupportActionBar().setTitle("@" + user.getUsername());
    } else {
      activity.getSupportActionBar().setTitle("User Profile");
    }
    if (TextUtils.isEmpty(user.getDisplayName())) {
      if (!TextUtils.isEmpty(user.getUsername())) {
        name.setText("@" + user.getUsername());
      } else {
        name.setVisibility(View.GONE);
      }
    } else {
      name.setVisibility(View.VISIBLE);
      name.setText(Html.fromHtml(user.getDisplayName()));
    }
    if (TextUtils.isEmpty(user.getLocation())) {
      if (isOwnProfile) {
        location.setText("Your location");
        location.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.VISIBLE);
      } else {
        location.setVisibility(View.GONE);
        locationLayout.setVisibility(View.GONE);
      }
    } else {
      location.setVisibility(View.VISIBLE);
      locationLayout.setVisibility(View.VISIBLE);
      location.setText(user.getLocation());
    }
    // The same photo URL is loaded three ways: plain into the optional pull-down image, blurred
    // into the background, and circle-cropped into the avatar.
    if (pullDownImage != null) {
      Picasso.with(activity)
          .load(user.getProfilePicUrl())
          .placeholder(R.drawable.blurry_profile_placeholder)
          .into(pullDownImage);
    }

    Picasso.with(activity)
        .load(user.getProfilePicUrl())
        .placeholder(R.drawable.blurry_profile_placeholder)
        .transform(new BlurTransformation(activity))
        .into(backgroundBlur);

    Picasso.with(activity)
        .load(user.getProfilePicUrl())
        .placeholder(R.drawable.icon_profile_default)
        .transform(new CircleTransform())
        .into(profilePic);

    // A null subscription flag hides the button. See updateSubscribeButton.
    updateSubscribeButton(user.getIsSessionUserSubscribed());
    if (pullDownImage != null) {
      pullDownImage.setOnTouchListener(new PullDownTouchListener());
    }
    if (user.getBanned() != null && user.getBanned()) {
      banned.setVisibility(View.VISIBLE);
    } else {
      banned.setVisibility(View.GONE);
    }
    // When the viewer has blocked this user, the blocked banner replaces the subscribe button.
    // Otherwise the button becomes visible only on another user's profile.
    if (user.getIsSessionUserBlocked() != null && user.getIsSessionUserBlocked()) {
      blockedLayout.setVisibility(View.VISIBLE);
      subscribe.setVisibility(View.GONE);
    } else {
      blockedLayout.setVisibility(View.GONE);
      if (!isOwnProfile) subscribe.setVisibility(View.VISIBLE);
    }

    verifiedBadge.setVisibility(user.isAccountVerified() ? View.VISIBLE : View.GONE);

    // isBlocked is set only when a profile load fails with USER_BLOCKED. Checking it last keeps
    // the blocked texts over everything set above.
    if (isBlocked) showBlockedState();
  }

  /**
   * On a reload this picks getSelf or the detailed profile, starts the reel spinner, and requests
   * the reel and the first page of streams. The replies come back as bus events, which is why
   * registration happens first. Without a reload it only redraws the ring from the clips onPause
   * kept.
   */
  @Override public void onResume() {
    super.onResume();
    OttoBusProvider.register(this);
    if (needsReload) {
      needsReload = false;
      if (isOwnProfile) loadSelfProfile();
      else loadDetailedProfile();
      startReelProgress();
      ServiceClient.getInstance()
          .getReelService()
          .getFullUserReel(StreamApiCallbacks.getAuthorizationHeader(), user.getId(),
              StreamApiCallbacks.reelCallback());
      // loading is set before the first page is requested, and onStreamResponseEvent clears it.
      loading = true;
      ServiceClient.getInstance()
          .getStreamService()
          .getStreamsByUserId(StreamApiCallbacks.getAuthorizationHeader(), streamOffset,
              streamLimit, user.getId(), StreamApiCallbacks.profileStreamsCallback(user.getId()));
    } else {
      updateReelState(clips.size() > 0);
    }
    trackScreen("Profile Fragment", activity);
  }

  @Override public void onPause() {
    super.onPause();
    // Stops the ticker and the rotation. The clips are kept so onResume can restart the reel.
    ArrayList<Clip> heldClips = new ArrayList<>(clips);
    updateReelState(false);
    clips.addAll(heldClips);
  }

  /**
   * Opens the subscribers list above this fragment in R.id.container and adds it to the back
   * stack. Nothing happens while isBlocked is set.
   */
  @Override public void onFollow() {
    if (!isBlocked) {
      FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.container, SubscribersFragment.newInstance(user));
      fragmentTransaction.addToBackStack("SubscribersFragment");
      fragmentTransaction.commit();
    }
  }

  @Override public void onSubscriptionsClicked() {
    if (!isBlocked) {
      FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.container, SubscriptionsFragment.newInstance(user));
      fragmentTransaction.addToBackStack("SubscriptionsFragment");
      fragmentTransaction.commit();
    }
  }

  /**
   * Hidden on the viewer's own profile and whenever the flag is null. Otherwise a subscribed user
   * shows a green check on a white button, and an unsubscribed user shows a white plus on a green
   * button.
   */
  private void updateSubscribeButton(Boolean subscribed) {
    if (!isOwnProfile && subscribed != null) {
      subscribe.setVisibility(View.VISIBLE);
      if (subscribed) {
        subscribe.setImageResource(R.drawable.check_green);
        subscribe.setBackgroundTintList(getResources().getColorStateList(R.color.fab_white));
      } else {
        subscribe.setBackgroundTintList(getResources().getColorStateList(R.color.fab_green));
        subscribe.setImageResource(R.drawable.plus_white);
      }
    } else {
      subscribe.setVisibility(View.GONE);
    }
  }

  /**
   * Replies about other users are ignored when successful. On success the viewed user's subscriber
   * count drops by one but never goes below 0, and the session user's subscribed-to count is taken
   * from the reply and saved. Any failure shows a toast and resets the button from the user's
   * unchanged flag, undoing the early flip done in subscribeOnClick.
   */
  @SuppressWarnings("unused") @Subscribe
  public void onUnsubscribeResponseEvent(UnsubscribeToUserResponse unsubscribeToUserResponse) {
    if (unsubscribeToUserResponse.isSuccess()
        && unsubscribeToUserResponse.getRequestedUserId().equals(user.getId())) {
      Toast.makeText(activity, R.string.unsubscribe_successful, Toast.LENGTH_SHORT).show();
      user.setIsSessionUserSubscribed(false);
      updateSubscribeButton(false);
      if (user.getSubscribedByCount() > 0) {
        user.setSubscribedByCount(user.getSubscribedByCount() - 1);
      }
      User updatedUser = AppPreferences.getUser();
      updatedUser.setSubscribedToCount(unsubscribeToUserResponse.getUser().getSubscribedToCount());
      AppPreferences.saveUser(updatedUser);
      adapter.setUser(user);
    } else if (!unsubscribeToUserResponse.isSuccess()) {
      Toast.makeText(activity, R.string.unsubscribe_unsuccessful, Toast.LENGTH_SHORT).show();
      updateSubscribeButton(user.getIsSessionUserSubscribed());
    }
  }

  /**
   * Mirrors the unsubscribe handler. On success the viewed user's count rises by one with no upper
   * check.
   */
  @SuppressWarnings("unused") @Subscribe
  public void onSubscribeResponseEvent(SubscribeToUserResponse subscribeToUserResponse) {
    if (subscribeToUserResponse.isSuccess() &&
        subscribeToUserResponse.getRequestedUserId().equals(user.getId())) {
      Toast.makeText(activity, R.string.subscribe_successful, Toast.LENGTH_SHORT).show();
      user.setIsSessionUserSubscribed(true);
      updateSubscribeButton(true);
      user.setSubscribedByCount(user.getSubscribedByCount() + 1);
      User updatedUser = AppPreferences.getUser();
      updatedUser.setSubscribedToCount(subscribeToUserResponse.getUser().getSubscribedToCount());
      AppPreferences.saveUser(updatedUser);
      adapter.setUser(user);
    } else if (!subscribeToUserResponse.isSuccess()) {
      Toast.makeText(activity, R.string.subscribe_unsuccessful, Toast.LENGTH_SHORT).show();
      updateSubscribeButton(user.getIsSessionUserSubscribed());
    }
  }

  /**
   * A reply for another user only clears loading. New streams are appended after dropping ids that
   * were already seen. The not-streaming banner appears only when the list is still empty after
   * the reply, whether the reply was empty or failed.
   */
  @SuppressWarnings("unused") @Subscribe
  public void onStreamResponseEvent(ProfileUserStreamsList profileUserStreamsList) {
    if (!profileUserStreamsList.getUserId().equals(user.getId())) {
      loading = false;
      return;
    }
    StreamsList streamsList = profileUserStreamsList.getStreamsList();
    if (streamsList.getSuccess()) {
      if (streamsList.getStreams() != null && streamsList.getStreams().length > 0) {
        for (Stream s : streamsList.getStreams()) {
          if (!streamIds.contains(s.getId())) {
            streamIds.add(s.getId());
            streams.add(s);
          }
        }
        // The offset advances by the page size and not by the number of new items. For example,
        // with a limit of 20, a first page of 20 moves the offset to 20 and a second page of 7
        // moves it to 40.
        streamOffset = streamOffset + streamLimit;
        adapter.notifyDataSetChanged();
        hideNotStreamingBanner(true);
      } else if (streams.size() == 0) {
        showNotStreamingBanner();
      }
      // A full page means there may be more. In the example, 20 of 20 keeps paging on and 7 of 20
      // turns it off. A null array also turns it off.
      if (streamsList.getStreams() != null && streamsList.getStreams().length == streamLimit) {
        hasMoreStreams = true;
      } else {
        hasMoreStreams = false;
      }
    } else if (streams.size() == 0) {
      showNotStreamingBanner();
    }
    loading = false;
  }

  /**
   * A reply counts as a reel only when it succeeded, has at least one clip and belongs to this
   * user. The clip durations are summed as milliseconds into mm:ss text on the wheel.
   */
  @SuppressWarnings("unused") @Subscribe
  public void onUserReelResponseEvent(ReelResponse reelResponse) {
    if (reelResponse.getSuccess()
        && reelResponse.getReel().getClips().length > 0
        && reelResponse.getReel().getUserId().equals(user.getId())) {
      updateReelState(true);
      clips.clear();
      int duration = 0;
      for (Clip clip : reelResponse.getReel().getClips()) {
        duration = (int) (duration + clip.getDuration());
        clips.add(clip);
      }
      // For example, clips of 65000 and 30500 ms give 95500 ms: 95 s mod 60 is 35 and 1 min mod 60
      // is 1, so the text is "01:35". Totals of an hour or more wrap the minutes.
      long second = (duration / 1000) % 60;
      long minute = (duration / (1000 * 60)) % 60;
      reelProgressWheel.setText(String.format("%02d:%02d", minute, second));
    } else {
      clips.clear();
      updateReelState(false);
      reelProgressWheel.setText("00:00");
    }
  }

  /**
   * Only the user model is replaced here. The views show the change the next time bindUserViews
   * runs.
   */
  @SuppressWarnings("unused") @Subscribe
  public void onUserModeratorResponse(UserModeratorResponse userModeratorResponse) {
    if (userModeratorResponse.getSuccess()) {
      user = userModeratorResponse.getUser();
      Toast.makeText(activity, "moderator action successful", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The host is told to reload first, and then the full stream is requested by id through a
   * callback supplied by StreamApiCallbacks.
   */
  @Override public void onStreamSelected(Stream stream) {
    if (callbacks != null) {
      callbacks.onReload();
    }
    ServiceClient.getInstance()
        .getStreamService()
        .getStream(StreamApiCallbacks.getAuthorizationHeader(), stream.getId(),
            StreamApiCallbacks.getStreamCallback());
  }

  /**
   * Opens the blocked list above this fragment. Unlike onFollow, this does not check isBlocked.
   */
  @Override public void onUnfollow() {
    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
    fragmentTransaction.add(R.id.container, BlockedFragment.newInstance(user));
    fragmentTransaction.addToBackStack("BlockedFragment");
    fragmentTransaction.commit();
  }

  /**
   * Dismisses the progress dialog that onActivityResult showed for the upload. On success the new
   * URL is stored in the user and reloaded into all three image views, in the same way as in
   * bindUserViews.
   */
  @SuppressWarnings("unused") @Subscribe
  public void uploadPhotoResponse(UploadPhotoResponse uploadPhotoResponse) {
    progressDialog.dismiss();
    if (uploadPhotoResponse.getSuccess()) {
      user.setProfilePicUrl(uploadPhotoResponse.getUser().getProfilePicUrl());
      adapter.setUser(user);
      if (pullDownImage != null) {
        Picasso.with(activity).load(user.getProfilePicUrl()).placeholder(R.drawable.blurry_profile_placeholder).into(pullDownImage);
      }

      Picasso.with(activity)
          .load(user.getProfilePicUrl())
          .placeholder(R.drawable.blurry_profile_placeholder)
          .transform(new BlurTransformation(activity))
          .into(backgroundBlur);

      Picasso.with(activity)
          .load(user.getProfilePicUrl())
          .placeholder(R.drawable.icon_profile_default)
          .transform(new CircleTransform())
          .into(profilePic);
      Toast.makeText(activity, "Photo uploaded successfully. It may take a few minutes to appear",
          Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(activity, "Photo upload failed", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The progress dialog is reused for uploads, whose message replaces this one. It cannot be
   * dismissed by touching outside it.
   */
  private void initDialogs() {
    errorDialog = DialogHelper.createAlertDialog(activity, "Error", "Connection error occurred.",
        new DismissClickListener()).create();
    progressDialog = DialogHelper.createProgressDialog(activity, "Getting profile data...");
    progressDialog.setCanceledOnTouchOutside(false);
  }

  // Spins the reel progress wheel until the reel response arrives
  private void initReelTicker() {
    // Example: reelProgress goes 0, 6, …, 354, 360. Because 360 is above 357, the next tick resets
    // it to 0. A full sweep is therefore 61 ticks of 25 ms, about 1.5 s.
    handler = new Handler();
    reelTicker = new Runnable() {
      @Override public void run() {
        if (!reelTickerActive) {
          return;
        }
        if (reelProgress <= 360 - 3) {
          reelProgress += 6;
        } else {
          reelProgress = 0;
        }
        reelProgressWheel.setProgress(reelProgress);
        handler.postDelayed(this, 25);
      }
    };
  }

  /**
   * Resets the wheel to 0 in red and posts the first tick. The handler comes from initReelTicker,
   * which must have run already.
   */
  private void startReelProgress() {
    reelProgressWheel.setText("00:00");
    reelProgressWheel.setBarColor(getResources().getColor(R.color.stream_red));
    reelTickerActive = true;
    reelProgressWheel.setProgress(reelProgress = 0);
    reelProgressWheel.setBarColor(getResources().getColor(R.color.stream_red));
    handler.post(reelTicker);
  }

  /**
   * Stops the ticker by clearing its flag and removing pending posts, then fills the wheel to 360.
   * With clips it turns the bar green and spins the reel image once every 2.5 s forever. Without
   * clips it clears clips and stops the spin.
   */
  private void updateReelState(boolean clipExists) {
    reelTickerActive = false;
    if (handler != null && reelTicker != null) {
      handler.removeCallbacks(reelTicker);
    }
    reelProgressWheel.setProgress(reelProgress = 360);
    if (clipExists) {
      reelProgressWheel.setBarColor(getResources().getColor(R.color.stream_green));
      RotateAnimation rotateAnimation =
          new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
      rotateAnimation.setInterpolator(new LinearInterpolator());
      rotateAnimation.setDuration(2500);
      rotateAnimation.setRepeatCount(Animation.INFINITE);
      reelImage.startAnimation(rotateAnimation);
    } else {
      clips.clear();
      reelImage.clearAnimation();
    }
  }

  /**
   * The result is observed on the main thread and held in subscriptions so onDestroy can cancel
   * it. Failures are ignored. On success the returned user is saved only if the stored user
   * already has a username and id.
   */
  private void loadSelfProfile() {
    subscriptions.add(
        ServiceClient.getInstance()
            .getUserService()
            .getSelf(StreamApiCallbacks.getAuthorizationHeader())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new AbstractCallback<SelfResult>() {
              @Override public void onFailure(final Throwable e) {

              }

              @Override public void onSuccess(final SelfResult selfResult) {
                if (isAdded() && selfResult.getSuccess()) {
                  if (selfResult.getUser() != null) {
                    User updatedUser = selfResult.getUser();
                    ProfileFragment.this.user = updatedUser;
                    if (AppPreferences.getUser() != null) {
                      if (AppPreferences.getUser().getUsername() != null
                          && AppPreferences.getUser().getId() != null) {
                        AppPreferences.saveUser(updatedUser);
                      }
                    }
                    adapter.setUser(user);
                  }
                  bindUserViews();
                }
              }
            }));
  }

  /**
   * Failures other than network failures have their response body read as ApiError JSON. Only the
   * USER_BLOCKED code changes state: it sets isBlocked and shows the blocked view. A body that
   * cannot be read or parsed is only logged.
   */
  private void loadDetailedProfile() {
    subscriptions.add(
        ServiceClient.getInstance()
            .getUserService()
            .getDetailedUserById(StreamApiCallbacks.getAuthorizationHeader(), user.getId())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new AbstractCallback<DetailedUserList>() {
              @Override public void onFailure(final Throwable e) {
                if (isAdded() && e instanceof RetrofitError) {
                  if (((RetrofitError) e).getKind() == RetrofitError.Kind.NETWORK) {
                    if (((RetrofitError) e).getResponse() != null) {
                      Log.v("network", ((RetrofitError) e).getResponse().getBody().toString());
                    }
                  } else {
                    try {
                      String json =
                          new String(((TypedByteArray) ((RetrofitError) e).getResponse().getBody())
                              .getBytes());
                      ApiError errorResponse = new Gson().fromJson(json, ApiError.class);
                      if (errorResponse.getErrorCode().equals("USER_BLOCKED")) {
                        isBlocked = true;
                        showBlockedState();
                      }
                    } catch (Exception ex) {
                      Log.v("network", "Unreadable profile error response", ex);
                    }
                  }
                }
              }

              @Override public void onSuccess(final DetailedUserList detailedUserList) {
                if (isAdded() && detailedUserList.getSuccess()) {
                  if (detailedUserList.getUser() != null) {
                    // Uses the first user in the returned array. The result is saved as the
                    // session user only when its id or username matches the stored one.
                    User updatedUser = detailedUserList.getUser()[0];
                    ProfileFragment.this.user = updatedUser;
                    if (AppPreferences.getUser() != null) {
                      if (AppPreferences.getUser().getUsername() != null
                          && AppPreferences.getUser().getId() != null) {
                        if (user.getId().equals(AppPreferences.getUser().getId())
                            || user.getUsername()
                            .equals(AppPreferences.getUser().getUsername())) {
                          AppPreferences.saveUser(updatedUser);
                        }
                      }
                    }
                    adapter.setUser(user);
                  }
                  bindUserViews();
                }
              }
            }));
  }

  /**
   * Network failures are silent. On success the user is marked as blocked by the session user and
   * rebound, which swaps the subscribe button for the blocked banner.
   */
  private void blockUser() {
    subscriptions.add(
        ServiceClient.getInstance()
            .getUserService()
            .blockUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new AbstractCallback<SuccessModel>() {
              @Override public void onFailure(final Throwable e) {
                if (isAdded() && e instanceof RetrofitError) {
                  if (((RetrofitError) e).getKind() != RetrofitError.Kind.NETWORK) {
                    RetrofitError error = ((RetrofitError) e);
                    try {
                      String json =
                          new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                      Log.v("Error retrofit", json);
                      JSONObject responseObject = new JSONObject(json);
                      ApiError errorResponse = new ApiError(responseObject.getString("errorMessage"),
                          responseObject.getString("errorCode"), responseObject.getBoolean("success"));
                      // The "cannot block admin" message produces its own toast; any other error
                      // body shows nothing, and a parse failure shows a generic toast.
                      if (errorResponse.getErrorMessage().equals("Cannot block admin.")) {
                        Toast.makeText(activity, "Admin users cannot be blocked", Toast.LENGTH_LONG).show();
                      }
                    } catch (Exception ex) {
                      Toast.makeText(activity, "Could not block " + user.getUsername(),
                          Toast.LENGTH_SHORT).show();
                    }
                  }
                }
              }

              @Override public void onSuccess(final SuccessModel successModel) {
                if (isAdded()) {
                  if (successModel.isSuccess()) {
                    Toast.makeText(activity, user.getUsername() + " has been blocked",
                        Toast.LENGTH_SHORT).show();
                    // The blocked flag and the rebind happen only when isSuccess is true.
                    user.setIsSessionUserBlocked(true);
                    bindUserViews();
                  }
                }
              }
            }));
  }

  /**
   * Any failure shows a toast. On any successful reply the blocked flag is cleared and the views
   * rebound, even when isSuccess is false; only the toast depends on isSuccess.
   */
  private void unblockUser() {
    subscriptions.add(
        ServiceClient.getInstance()
            .getUserService()
            .unblockUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new AbstractCallback<SuccessModel>() {
              @Override public void onFailure(final Throwable e) {
                if (isAdded()) {
                  Toast.makeText(activity, "Could not unblock " + user.getUsername(),
                      Toast.LENGTH_SHORT).show();
                }
              }

              @Override public void onSuccess(final SuccessModel successModel) {
                if (isAdded()) {
                  if (successModel.isSuccess()) {
                    Toast.makeText(activity, user.getUsername() + " has been removed from block list",
                        Toast.LENGTH_SHORT).show();
                  }
                  user.setIsSessionUserBlocked(false);
                  bindUserViews();
                }
              }
            }));
  }

  /**
   * Also blanks location and username in the user model, so later titles and dialogs built from
   * the user show empty names.
   */
  private void showBlockedState() {
    reelLayout.setVisibility(View.GONE);
    user.setLocation("");
    user.setUsername("");
    name.setText("User has blocked you from viewing profile");
    name.setSingleLine(false);
    name.setMaxLines(3);
    name.setVisibility(View.VISIBLE);
    locationLayout.setVisibility(View.GONE);
    subscribe.setVisibility(View.GONE);
  }

  /**
   * Clamps each effect to the header's range. For example, with a 300 px header and a 56 px action
   * bar, flexibleRange is 244. The overlay alpha is clamp(scrollY / 244, 0, 1) / 1.5, so it peaks
   * near 0.67. The info, ring and avatar alpha is clamp(1 − scrollY / 188, 0, 1), so scrollY 94
   * gives 0.5.
   */
  @Override
  public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    // Any scroll cancels an unfinished pull-down and restores the header heights and alphas.
    if (pullingDown) {
      pullingDown = false;
      resetHeaderLayout();
    }
    this.scrollY = scrollY;
    float flexibleRange = flexibleImageHeight - actionBarHeight;
    int profileDataTransitionY = actionBarHeight - profileData.getHeight();
    float reelRange = FormatUtils.dpToPx(10, activity);
    // Translate backgroundBlur
    backgroundBlur.setTranslationY(-ScrollUtils.getFloat(-scrollY, profileDataTransitionY, 0) / 2);
    profileData.setTranslationY(ScrollUtils.getFloat(-scrollY, profileDataTransitionY, 0));
    mOverlayView.setAlpha(
        (float) (ScrollUtils.getFloat(scrollY / flexibleRange, 0, 1) / 1.50));
    float alpha = ScrollUtils.getFloat((float) (1 - scrollY / (flexibleRange - actionBarHeight)), 0, 1);
    infoLayout.setAlpha(alpha);
    pulseRing.setAlpha(alpha);
    profilePic.setImageAlpha((int) (alpha * 255));
    // The subscribe button shrinks past showFabOffset, and the reel shrinks once the scroll passes
    // 10dp. Their flags keep each animation from restarting on every event.
    if (scrollY > showFabOffset) {
      hideSubscribeButton(200);
    } else {
      showSubscribeButton(200);
    }
    if (scrollY > reelRange) {
      hideReelLayout(200);
    } else {
      showReelLayout(200);
    }
  }

  @Override
  public void onDownMotionEvent() {

  }

  @Override
  public void onUpOrCancelMotionEvent(ScrollState scrollState) {

  }

  /**
   * Any nonzero user role gets the admin menu. Otherwise logged-in viewers get the normal menu and
   * everyone else gets the browsing menu.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (AppPreferences.getUserRole() != 0) {
      inflater.inflate(R.menu.menu_profile_admin, menu);
    } else if (loggedIn) {
      inflater.inflate(R.menu.menu_profile, menu);
    } else {
      inflater.inflate(R.menu.menu_profile_browsing, menu);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * The viewer's own profile hides block, unblock and report. Otherwise block and unblock are
   * shown as a pair, so only the one that applies to the current block flag is visible.
   */
  @Override public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem blockItem = menu.findItem(R.id.profile_action_block);
    MenuItem unblockItem = menu.findItem(R.id.profile_action_unblock);
    MenuItem reportUser = menu.findItem(R.id.profile_action_report);
    if (loggedIn) {
      if (isOwnProfile) {
        blockItem.setVisible(false);
        unblockItem.setVisible(false);
        if (reportUser != null) reportUser.setVisible(false);
      } else {
        boolean banned =
            user.getIsSessionUserBlocked() != null && user.getIsSessionUserBlocked();
        unblockItem.setVisible(banned);
        blockItem.setVisible(!banned);
      }
    }
  }

  /**
   * The block and unblock items confirm in a dialog before calling blockUser or unblockUser. The
   * dialog is kept in blockDialog so onStop can dismiss it.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean result;
    switch (id) {
      case android.R.id.home:
        activity.onBackPressed();
        result = true;
        break;
      case R.id.profile_action_block:
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Block User?");
        builder.setMessage("Blocking this user will prevent you and "
            + user.getUsername()
            + " from viewing each other\u2019s stre.ams and reels as well as prevent "
            + user.getUsername()
            + " from viewing your profile. Blocking does not prevent you from seeing this user\u2019s interactions in a third party's stre.am.");
        builder.setPositiveButton("Block", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            blockUser();
            dialog.dismiss();
          }
        });
        builder.setNegativeButton("Cancel", null);
        blockDialog = builder.create();
        blockDialog.show();
        result = true;
        break;
      case R.id.profile_action_unblock:
        AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
        builder2.setTitle("User Blocked");
        builder2.setMessage("Do you want to unblock " + user.getUsername() + "?");
        builder2.setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            unblockUser();
            dialog.dismiss();
          }
        });
        builder2.setNegativeButton("Cancel", null);
        blockDialog = builder2.create();
        blockDialog.show();
        result = true;
        break;
      case R.id.profile_action_report:
        dialogUtils.createReportDialog(activity, AppPreferences.getUser().getId(), user.getId(), 3).show();
        result = true;
        break;
      case R.id.profile_action_admin:
        // The admin dialog is only built for another user's profile. Targeting the viewer's own id
        // shows a toast instead.
        if (!AppPreferences.getUser().getId().equals(user.getId())) {
          adminDialog = dialogUtils.createAdminDialog(activity, dialogUtils.getAdminOptions(user),
              AppPreferences.getUser().getId(), user.getId(), null, user);
          adminDialog.show();
        } else {
          Toast.makeText(activity, "Can't ban yourself. Duh", Toast.LENGTH_SHORT).show();
        }
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  /**
   * Stops bus delivery, empties the clips and streams, and puts the header, buttons and banner
   * back in their resting state. It then resets paging and sets needsReload, so the next onResume
   * starts over from offset 0.
   */
  @Override public void onStop() {
    super.onStop();
    OttoBusProvider.unregister(this);
    clips.clear();
    streams.clear();
    streamIds.clear();
    scrollY = 0;
    adapter.notifyDataSetChanged();
    // With a scroll of 0 the clamped translation is 0, so both views return to their untranslated
    // positions.
    int profileDataTransitionY = actionBarHeight - flexibleImageHeight;
    backgroundBlur.setTranslationY(-ScrollUtils.getFloat(0, profileDataTransitionY, 0) / 2);
    profileData.setTranslationY(ScrollUtils.getFloat(0, profileDataTransitionY, 0));
    resetHeaderAlphas();
    showReelLayout(0);
    showSubscribeButton(0);
    hideNotStreamingBanner(false);
    streamOffset = 0;
    hasMoreStreams = true;
    notStreamingShown = false;
    // The flags are cleared right after the instant show calls, so the next scroll event runs the
    // show animation again.
    subscribeShown = false;
    reelShown = false;
    needsReload = true;
    if (adminDialog != null && adminDialog.isShowing()) {
      adminDialog.dismiss();
    }
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (errorDialog != null && errorDialog.isShowing()) {
      errorDialog.dismiss();
    }
    if (blockDialog != null && blockDialog.isShowing()) {
      blockDialog.dismiss();
    }
  }

  /**
   * Undoes the status bar colour that onCreateView set on Lollipop and later.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  /**
   * Cancels any profile or block request still pending, so their callbacks no longer run after
   * this point.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    subscriptions.unsubscribe();
    subscriptions = null;
  }

  /**
   * The host must be both an AppCompatActivity and a ReloadListener. Anything else throws
   * ClassCastException here.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    activity = (AppCompatActivity) context;
    callbacks = (ReloadListener) context;
  }

  @Override public void onDetach() {
    super.onDetach();
    callbacks = null;
  }

  /**
   * Returns both header views to the base height captured on ACTION_DOWN and restores every alpha
   * a pull-down changed, including the verified badge.
   */
  private void resetHeaderLayout() {
    profileData.getLayoutParams().height = pullDownBaseHeight;
    headerView.getLayoutParams().height = pullDownBaseHeight;
    reelLayout.setAlpha(1);
    profilePic.setImageAlpha(255);
    pulseRing.setImageAlpha(255);
    verifiedBadge.setImageAlpha(255);
    toolbar.setAlpha(1);
    backgroundBlur.setImageAlpha(255);
    if (pullDownImage != null) pullDownImage.setImageAlpha(0);
    infoLayout.setAlpha(1);
    profileData.requestLayout();
    headerView.requestLayout();
  }

  /**
   * Restores the same alphas as resetHeaderLayout, except the verified badge, and leaves the
   * header heights as they are.
   */
  private void resetHeaderAlphas() {
    reelLayout.setAlpha(1);
    profilePic.setImageAlpha(255);
    pulseRing.setImageAlpha(255);
    pulseRing.setImageAlpha(255);
    toolbar.setAlpha(1);
    backgroundBlur.setImageAlpha(255);
    if (pullDownImage != null) pullDownImage.setImageAlpha(0);
    infoLayout.setAlpha(1);
    profileData.requestLayout();
    headerView.requestLayout();
  }

  /**
   * Requests the next page at the current offset. The reply is handled by onStreamResponseEvent
   * like the first page.
   */
  @Override public void onLoadMore() {
    ServiceClient.getInstance()
        .getStreamService()
        .getStreamsByUserId(StreamApiCallbacks.getAuthorizationHeader(), streamOffset, streamLimit,
            user.getId(), StreamApiCallbacks.profileStreamsCallback(user.getId()));
  }

  @Override public void onAtTopChanged(boolean top) {

  }

  /**
   * Read by PaginationScrollListener so that no second page is requested while one is already in
   * flight.
   */
  @Override public boolean isLoading() {
    return loading;
  }

  @Override public boolean hasMore() {
    return hasMoreStreams;
  }

  @Override public void onScrollOffset(int offset) {

  }

  /**
   * Lets the pagination listener set the in-flight flag directly.
   */
  @Override public void onRefreshing(boolean loading) {
    this.loading = loading;
  }

  /**
   * Stretches the header downward at scroll top and cross-fades from the blurred header to the
   * full pull-down picture. It is only attached when pullDownImage exists, so the unguarded
   * pullDownImage calls inside rely on that.
   */
  public class PullDownTouchListener implements View.OnTouchListener {

    @Override public boolean onTouch(View v, MotionEvent event) {
      // Once the list has scrolled, the touch is left unhandled and nothing is stretched.
      if (scrollY != 0) {
        return false;
      }
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          pullingDown = true;
          touchOrigin.set(event.getX(), event.getY());
          pullDownBaseHeight = flexibleImageHeight;
          drawableBounds = ((ImageView) v).getDrawable().getBounds();
          drawableHeight = drawableBounds.height();
          drawableWidth = drawableBounds.width();
          // The maximum height is the picture's height when scaled to the screen width. For
          // example, a 1080 px wide screen with a 400×300 drawable gives 1080 × 300 / 400 = 810
          // px.
          pullDownMaxHeight = getResources().getDisplayMetrics().widthPixels * drawableHeight / drawableWidth;
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_UP:
          pullingDown = false;
          resetHeaderLayout();
          break;
        case MotionEvent.ACTION_MOVE:
          // The increase is the downward distance from the touch origin. An upward move returns
          // false before any change.
          int heightIncrease = (int) (event.getY() - touchOrigin.y);

          int newHeight = pullDownBaseHeight + heightIncrease;
          if (!pullDownEnabled || heightIncrease < 0) {
            return false;
          }

          // Stops the list from taking over the drag while the header is being stretched.
          recyclerView.requestDisallowInterceptTouchEvent(true);

          // Heights strictly between the base and the maximum are applied directly, and values
          // past either end are clamped. A newHeight exactly equal to either end matches none of
          // the branches and leaves the height unchanged.
          if (newHeight > pullDownBaseHeight && newHeight < pullDownMaxHeight) {

            profileData.getLayoutParams().height = newHeight;
            headerView.getLayoutParams().height = newHeight;
          } else if (newHeight < pullDownBaseHeight) {
            profileData.getLayoutParams().height = pullDownBaseHeight;
            headerView.getLayoutParams().height = pullDownBaseHeight;
          } else if (newHeight > pullDownMaxHeight) {
            profileData.getLayoutParams().height = pullDownMaxHeight;
            headerView.getLayoutParams().height = pullDownMaxHeight;
          }

          // Within 50 px of the maximum, or after 250 px of drag, the header switches fully to the
          // pull-down picture. Before that it fades linearly across the first 250 px.
          if (heightIncrease > 0 && newHeight <= pullDownMaxHeight) {
            if (pullDownMaxHeight - newHeight <= 50) {
              backgroundBlur.setImageAlpha(0);
              profilePic.setImageAlpha(0);
              pulseRing.setImageAlpha(0);
              reelLayout.setAlpha(0);
              pullDownImage.setImageAlpha(255);
              infoLayout.setAlpha(0);
              toolbar.setAlpha(0);
              if (user.isAccountVerified()) verifiedBadge.setImageAlpha(0);
            } else {
              if (heightIncrease < 250) {
                // For example, a 100 px drag gives fadeOut 0.6, so image alphas are 153, and
                // fadeIn 0.4, so the picture's alpha is 102.
                float fadeOutAlpha =  1.0f - ((float) heightIncrease / 250.0f);
                float fadeInAlpha = (float) heightIncrease / 250.0f;

                backgroundBlur.setImageAlpha((int) (fadeOutAlpha * 255));
                profilePic.setImageAlpha((int) (fadeOutAlpha * 255));
                pulseRing.setImageAlpha((int) (fadeOutAlpha * 255));
                reelLayout.setAlpha(fadeOutAlpha);
                pullDownImage.setImageAlpha((int) (fadeInAlpha * 255));
                infoLayout.setAlpha(fadeOutAlpha);
                toolbar.setAlpha(fadeOutAlpha);
                if (user.isAccountVerified()) verifiedBadge.setImageAlpha((int) (fadeOutAlpha * 255));
              } else if (heightIncrease >= 250) {
                backgroundBlur.setImageAlpha(0);
                profilePic.setImageAlpha(0);
                pulseRing.setImageAlpha(0);
                reelLayout.setAlpha(0);
                pullDownImage.setImageAlpha(255);
                infoLayout.setAlpha(0);
                toolbar.setAlpha(0);
                if (user.isAccountVerified()) verifiedBadge.setImageAlpha(0);
              }
            }
          } else if (heightIncrease > 0 && newHeight >= pullDownMaxHeight) {
            backgroundBlur.setImageAlpha(0);
            profilePic.setImageAlpha(0);
            pulseRing.setImageAlpha(0);
            reelLayout.setAlpha(0);
            pullDownImage.setImageAlpha(255);
            infoLayout.setAlpha(0);
            toolbar.setAlpha(0);
            if (user.isAccountVerified()) verifiedBadge.setImageAlpha(0);
          }

          profileData.requestLayout();
          headerView.requestLayout();
          break;
      }
      // Every handled action is consumed, so the image keeps receiving the rest of the gesture.
      return true;
    }
  }

  /**
   * Uses the given view's window token. The view must be attached for the call to have an effect.
   */
  public void hideKeyboard(Context context, View view) {
    InputMethodManager inputMethodManager =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * The two request codes link the flow: 9162 comes back from the picker started in
   * profilePhotoClicked and starts the crop, and 6709 comes back from the crop and starts the
   * upload.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent result) {
    super.onActivityResult(requestCode, resultCode, result);

    switch (requestCode) {
      // cropped image ready
      case 6709:
        if (resultCode == Activity.RESULT_OK) {
          // A null file means the cropped image was not saved, so nothing is uploaded and no
          // dialog is shown.
          File image = ProfileImageUtils.saveCroppedImage(result, activity);
          if (image != null) {
            progressDialog.setMessage("Uploading new profile photo");
            progressDialog.show();
            ServiceClient.getInstance()
                .getUserService()
                .uploadProfilePic(
                    "binary/octet-stream",
                    StreamApiCallbacks.getAuthorizationHeader(),
                    user.getId(),
                    new TypedFile("binary/octet-stream", image),
                    StreamApiCallbacks.uploadPhotoCallback());
          }
        } else if (resultCode == 404) {
          Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
        break;
      // image picked, start cropping
      case 9162:
        if (resultCode == Activity.RESULT_OK) {
          // The crop is written to a fixed "cropped" file in the cache directory. The output is
          // square and at most 256×256.
          Uri outputUri = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
          Uri selectedImage = result.getData();
          Crop.of(selectedImage, outputUri).asSquare().withMaxSize(256, 256).withAspect(1, 1).start(activity, this, 6709);
        }
    }
  }

  /**
   * Cancels any running scale animation first, so a quick hide-then-show cannot leave the button
   * half scaled. The flag makes repeated calls cheap.
   */
  private void showSubscribeButton(int duration) {
    if (!subscribeShown) {
      subscribe.animate().cancel();
      subscribe.animate().scaleX(1).scaleY(1).setDuration(duration).start();
      subscribeShown = true;
    }
  }

  private void hideSubscribeButton(int duration) {
    if (subscribeShown) {
      subscribe.animate().cancel();
      subscribe.animate().scaleX(0).scaleY(0).setDuration(duration).start();
      subscribeShown = false;
    }
  }

  private void showReelLayout(int duration) {
    if (!reelShown) {
      reelLayout.animate().cancel();
      reelLayout.animate().scaleX(1).scaleY(1).setDuration(duration).start();
      reelShown = true;
    }
  }

  /**
   * Same pattern as the subscribe button, applied to the reel layout.
   */
  private void hideReelLayout(int duration) {
    if (reelShown) {
      reelLayout.animate().cancel();
      reelLayout.animate().scaleX(0).scaleY(0).setDuration(duration).start();
      reelShown = false;
    }
  }

  /**
   * With animate, the banner is kept visible while it slides out and becomes GONE only when the
   * slide ends. Any running slide in either direction is stopped first. The flag is cleared even
   * when the banner view is absent.
   */
  private void hideNotStreamingBanner(boolean animate) {
    if (notStreamingShown && notStreaming != null) {
      if (slideOutAnimator != null && slideOutAnimator.isStarted()) {
        slideOutAnimator.stop(true);
      }
      if (slideInAnimator != null && slideInAnimator.isStarted()) {
        slideInAnimator.stop(true);
      }
      if (animate) {
        slideOutAnimator = YoYo.with(Techniques.SlideOutDown)
            .duration(400L)
            .onStart(new YoYo.AnimatorCallback() {
              @Override public void call(Animator animator) {
                notStreaming.setVisibility(View.VISIBLE);
              }
            })
            .onEnd(new YoYo.AnimatorCallback() {
              @Override public void call(Animator animator) {
                notStreaming.setVisibility(View.GONE);
              }
            })
            .playOn(notStreaming);
      } else {
        notStreaming.setVisibility(View.GONE);
      }
      notStreamingShown = false;
    } else {
      notStreamingShown = false;
    }
  }

  /**
   * Stops any running slide, then slides the banner up and makes it visible as the slide begins.
   * The flag is set even when the banner view is absent, so later hide calls see it as shown.
   */
  private void showNotStreamingBanner() {
    if (!notStreamingShown && notStreaming != null) {
      if (slideInAnimator != null && slideInAnimator.isStarted()) {
        slideInAnimator.stop(true);
      }
      if (slideOutAnimator != null && slideOutAnimator.isStarted()) {
        slideOutAnimator.stop(true);
      }
      slideInAnimator = YoYo.with(Techniques.SlideInUp)
          .duration(400L)
          .onStart(new YoYo.AnimatorCallback() {
            @Override public void call(Animator animator) {
              notStreaming.setVisibility(View.VISIBLE);
            }
          })
          .playOn(notStreaming);
      notStreamingShown = true;
    } else {
      notStreamingShown = true;
    }
  }
}
