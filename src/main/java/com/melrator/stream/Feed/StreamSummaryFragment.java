/*
 * Shows a summary of one stream: its owner, title, viewer and like counts, duration and location,
 * a map, and a paged horizontal list of the users who liked it. The Stream travels in the
 * arguments from newInstance, is read in onCreate and drives the view setup in onCreateView, which
 * relies on onAttach having stored the host activity. onResume registers on the Otto bus, asks for
 * the first page of likes and positions the map. Each page arrives in likeUsersResponse, which
 * advances the offset and appends to the list. Dragging the header image down enlarges it and
 * cross-fades from the blurred picture to the sharp one.
 */
package com.melrator.stream.Feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Adapter.HorizontalPictureAdapter;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.FindLikeUsersResponse;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.User;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback.PaginationCallback;
import com.melrator.stream.callback.UserCallback;
import com.melrator.stream.callback2.PaginationScrollListener;
import com.melrator.stream.transform.BlurTransformation;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class StreamSummaryFragment extends TrackingFragment implements PaginationCallback, UserCallback {
    /**
     * Fixed point where the camera sits at zoom 1 before it animates to the stream, and where it
     * stays when the stream has no coordinates.
     */
    private static final LatLng defaultMapCenter = new LatLng(39.8282, -98.5795);

    @Bind(R.id.value_username)
    TextView username;

    @Bind(R.id.stream_viewers)
    TextView viewers;

    @Bind(R.id.stream_likes)
    TextView likes;

    @Bind(R.id.stream_time)
    TextView time;

    @Bind(R.id.location_tv)
    TextView locationTV;

    @Bind(R.id.profile_pic)
    ImageView profilePic;

    @Bind(R.id.pullDownImage) ImageView pullDownImage;
    @Bind(R.id.background_blur) ImageView backgroundBlur;

    @Bind(R.id.loc_not_available)
    TextView locNotAvailable;

    @Bind(R.id.no_likes_text)
    TextView noLikes;

    @Bind(R.id.loading_likes)
    ProgressBar loadingLikes;

    @Bind(R.id.info_layout)
    LinearLayout infoLayout;

    @Bind(R.id.toolbar) Toolbar toolbar;

    @Bind(R.id.likes_recycler_view)
    RecyclerView likesRecyclerView;

    @Bind(R.id.value_title)
    TextView title;

    @Bind(R.id.verified_badge)
    ImageView verifiedBadge;

    @Bind(R.id.profile_data)
    RelativeLayout profileData;

    /**
     * Stored in onAttach and cast to AppCompatActivity so that the fragment's toolbar can be
     * installed as the action bar.
     */
    private AppCompatActivity activity;
    private ProgressDialog loadingDialog;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private Stream stream;
    private HorizontalPictureAdapter likesAdapter;
    private LinearLayoutManager likesLayoutManager;
    private PaginationScrollListener likesScrollListener;

    /**
     * Passed to likesAdapter. likeUsersResponse appends each page here and then notifies the
     * adapter.
     */
    private ArrayList<User> likeUsers = new ArrayList<>();
    /**
     * hasMoreLikes stays true only while the most recent page came back full. likesOffset counts
     * the users received so far and is sent as the offset of the next request.
     */
    private boolean hasMoreLikes = true;
    private long likesOffset = 0;
    private long likesPageSize = 5;
    private boolean likesLoading = false;
    /**
     * Makes onResume send the first-page request only once, even when the fragment resumes again
     * later.
     */
    private boolean likesRequested = false;
    /**
     * Resting height of the header image. The drag grows both header views from this value and
     * snaps them back to it on release.
     */
    private int pullDownImageHeight;
    Rect pullDownBounds;
    /**
     * Size of the header drawable's bounds. It is captured at ACTION_DOWN and caps the drag at the
     * picture's aspect ratio.
     */
    int drawableHeight;
    int drawableWidth;

    /**
     * Builds the User from the owner fields the stream already carries (id, name, picture,
     * subscription flag) instead of fetching it, and opens the profile dialog with it.
     */
    @OnClick(R.id.profile_pic)
    public void onProfilePicClicked() {
        User u = new User();
        u.setId(stream.getUserId());
        u.setUsername(stream.getUsername());
        u.setProfilePicUrl(stream.getUserProfilePicUrl());
        u.setIsSessionUserSubscribed(stream.getIsSessionUserSubscribed());
        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(u);
        profileDialogFragment.show(getFragmentManager(), "profileDialogFragment");
    }

    /**
     * Stores the stream in the arguments under the key that onCreate reads back. A fragment
     * created without this method has no arguments, and onCreate fails on it.
     */
    public static StreamSummaryFragment newInstance(Stream stream) {
        StreamSummaryFragment fragment = new StreamSummaryFragment();
        Bundle args = new Bundle();
        args.putSerializable("stream", stream);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stream = (Stream)getArguments().getSerializable("stream");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stream_summary, container, false);
        // Must come first, because every @Bind field used below is null until this call assigns
        // it.
        ButterKnife.bind(this, rootView);

        // Depends on onAttach having run. The fragment's toolbar replaces the host's action bar,
        // and its up arrow is handled in onOptionsItemSelected.
        this.activity.setSupportActionBar(toolbar);
        this.activity.getSupportActionBar().setTitle("Stream Summary");
        this.activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);

        // In landscape the profile block is hidden; in portrait it keeps the visibility set in the
        // layout.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            profileData.setVisibility(View.GONE);
        }

        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage("Loading user profile");

        username.setText(stream.getUsername());
        viewers.setText(Integer.toString(stream.getUniqueViewerCount().intValue()));
        likes.setText(Integer.toString(stream.getLikes()));
        // The duration text is set only when a duration exists; otherwise the layout's own text
        // stays.
        if (stream.getDuration() != null)
            time.setText(stream.getFormattedDuration());
        if (stream.getStreamLocation() != null) {
            locationTV.setText(stream.getStreamLocation());
        } else {
            locationTV.setVisibility(View.GONE);
        }
        // Read before any drag changes it, because the touch listener adds to this height and
        // restores it.
        pullDownImageHeight = pullDownImage.getLayoutParams().height;
        // The sharp header starts fully transparent, so only the blurred copy shows until the user
        // drags.
        pullDownImage.setAlpha(0.0f);
        pullDownImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        pullDownImage.setOnTouchListener(pullDownTouchListener);


        // One picture URL feeds three views: a circular avatar, the sharp header revealed by
        // dragging, and a blurred background behind the header.
        Picasso.with(activity)
                .load(stream.getUserProfilePicUrl())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(profilePic);
        Picasso.with(activity)
                .load(stream.getUserProfilePicUrl())
                .placeholder(R.drawable.blurry_profile_placeholder)
                .into(pullDownImage);
        Picasso.with(activity)
                .load(stream.getUserProfilePicUrl())
                .placeholder(R.drawable.blurry_profile_placeholder)
                .transform(new BlurTransformation(activity))
                .into(backgroundBlur);
        // An alpha of 200 out of 255 leaves the blurred image slightly see-through.
        backgroundBlur.setImageAlpha(200);

        // The pagination listener calls back into this fragment's PaginationCallback methods. The
        // fragment is also registered as the adapter's UserCallback, whose onUserLoaded opens a
        // profile dialog.
        likesAdapter = new HorizontalPictureAdapter(this.likeUsers, this.activity);
        likesLayoutManager = new LinearLayoutManager(activity);
        likesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        likesRecyclerView.setHasFixedSize(true);
        likesRecyclerView.setLayoutManager(likesLayoutManager);
        likesRecyclerView.setAdapter(likesAdapter);
        likesScrollListener = new PaginationScrollListener(likesRecyclerView, this.likesLayoutManager);
        likesRecyclerView.setOnScrollListener(likesScrollListener);
        likesScrollListener.setPaginationCallback(this);
        likesAdapter.setUserListener(this);

        // With zero likes, the list and its spinner give way to the empty text, and onResume skips
        // the request as well.
        if (stream.getLikes() > 0) {
            noLikes.setVisibility(View.GONE);
            likesRecyclerView.setVisibility(View.VISIBLE);
        }
        else {
            noLikes.setVisibility(View.VISIBLE);
            likesRecyclerView.setVisibility(View.GONE);
            loadingLikes.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(stream.getTitle())) {
            title.setText("");
            title.setVisibility(View.GONE);
        }
        else {
            title.setVisibility(View.VISIBLE);
            // A non-empty title is shown wrapped in double quotes; a null or empty title hides the
            // view.
            title.setText("\"" + stream.getTitle() + "\"");
        }

        verifiedBadge.setVisibility(stream.isAccountVerified() ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView, so activity is set by the time the view setup needs it. A host
        // that is not an AppCompatActivity fails here with a ClassCastException.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map lives in a child fragment. Reusing one that is already in map_container keeps a
        // restored child manager from getting a second map.
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.map_container, mapFragment)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister call in onStop, so likeUsersResponse only receives responses
        // posted between these two calls.
        OttoBusProvider.register(this);

        // Must run before the map checks below. While the map is not ready, googleMap stays null
        // and map setup is skipped for this resume.
        initMap();

        // On the first resume this sends offset 0 with page size 5; likesRequested blocks a repeat
        // on later resumes. The answer is handled by likeUsersResponse when it is posted on the
        // bus.
        if (stream.getLikes() > 0 && !likesRequested) {
            likesRequested = true;
            ServiceClient.getInstance().getStreamService().getStreamLikes(
                    StreamApiCallbacks.getAuthorizationHeader(),
                    likesOffset,
                    likesPageSize,
                    stream.getId(),
                    StreamApiCallbacks.findLikeUsersCallback());
        }

        // Placed after the likes request, so a missing map never stops the first page from being
        // loaded.
        if (googleMap == null) {
            return;
        }
        // Coordinates are strings, and both must be non-null and non-empty before they are parsed
        // to doubles.
        if (stream.getLatitude() != null && stream.getLongitude() != null && !stream.getLatitude().equals("") && !stream.getLongitude().equals("")) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Tapping the small map opens FullscreenMapActivity with the whole stream as an extra.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent intent = new Intent(activity, FullscreenMapActivity.class);
                    intent.putExtra("stream", stream);
                    startActivity(intent);
                }
            });
            UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.setCompassEnabled(false);
            uiSettings.setMyLocationButtonEnabled(true);
            uiSettings.setZoomGesturesEnabled(false);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            // The camera jumps to the default point at zoom 1 and then animates over 2000 ms to
            // the stream location at zoom 12 with a 30 degree tilt.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultMapCenter, 1.0f));
            LatLng streamerLocation = new LatLng(Double.parseDouble(stream.getLatitude()),
                    Double.parseDouble(stream.getLongitude()));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(streamerLocation)
                    .zoom(12.0f)
                    .tilt(30)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
        } else {
            // Without coordinates the map stays zoomed out on the default point, and the
            // not-available label is shown.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultMapCenter, 1.0f));
            locNotAvailable.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        OttoBusProvider.unregister(this);
        loadingDialog.dismiss();
    }

    private void initMap() {
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            googleMap = mapFragment.getMap();
        }
    }

    /**
     * A failure only shows a toast and clears the loading flag, so the offset is unchanged and the
     * next load retries the same page. On success the offset grows by the count received, and a
     * full page means more may follow. With page size 5, receiving 5 users gives offset 5 and
     * hasMoreLikes true; receiving 3 next gives offset 8 and hasMoreLikes false.
     */
    @Subscribe
    public void likeUsersResponse(FindLikeUsersResponse findLikeUsersResponse) {
        if (!findLikeUsersResponse.isSuccess()) {
            Toast.makeText(activity, "Failed to load likes", Toast.LENGTH_SHORT).show();
            likesLoading = false;
        }
        else {
            likesOffset += findLikeUsersResponse.getLikeUsers().size();
            if (findLikeUsersResponse.getLikeUsers().size() == likesPageSize) {
                hasMoreLikes = true;
            }
            else {
                hasMoreLikes = false;
            }
            likeUsers.addAll(findLikeUsersResponse.getLikeUsers());
            // Notified after the append, so the adapter redraws with the new users.
            likesAdapter.notifyDataSetChanged();
            likesLoading = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_stream_summary, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's up arrow arrives as android.R.id.home and becomes a back press; every
        // other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.activity.onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onUserLoaded(User user) {
        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(user);
        profileDialogFragment.show(getFragmentManager(), "profileDialogFragment");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onAtTopChanged(boolean top) {
        /* not used */
    }

    @Override
    public void onScrollOffset(int offset) {
        /* not used */
    }

    @Override
    public void onLoadMore() {
        // Requests the page that starts at likesOffset, which already counts every user received;
        // the response again goes to likeUsersResponse.
        ServiceClient.getInstance().getStreamService().getStreamLikes(
                StreamApiCallbacks.getAuthorizationHeader(),
                likesOffset,
                likesPageSize,
                stream.getId(),
                StreamApiCallbacks.findLikeUsersCallback());
    }

    @Override
    public boolean isLoading() {
        // Set through onRefreshing and cleared in likeUsersResponse on both success and failure.
        return this.likesLoading;
    }

    @Override
    public boolean hasMore() {
        // Stays true until a page returns fewer than likesPageSize users.
        return this.hasMoreLikes;
    }

    @Override
    public void onRefreshing(boolean loading) {
        this.likesLoading = loading;
    }

    /**
     * Pointer position at ACTION_DOWN. Each move measures the drag as the vertical distance from
     * this point.
     */
    PointF touchStart = new PointF();
    /**
     * Pulling down grows the sharp header and the blurred background together and cross-fades
     * between them; releasing restores both.
     */
    private View.OnTouchListener pullDownTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking removes the pointer index, so secondary-pointer actions such as
            // ACTION_POINTER_UP match their case.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchStart.set(event.getX(), event.getY());
                    // The bounds are read once per gesture and fix the aspect ratio used for
                    // maxHeight during the moves that follow.
                    pullDownBounds = pullDownImage.getDrawable().getBounds();
                    drawableHeight = pullDownBounds.height();
                    drawableWidth  = pullDownBounds.width();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                // Lifting any pointer puts the header back to its resting height and restores the
                // original alphas, so a release mid-drag never leaves the screen half faded.
                case MotionEvent.ACTION_UP:
                    /* go back to beginning */
                    pullDownImage.requestLayout();
                    pullDownImage.getLayoutParams().height = pullDownImageHeight;
                    backgroundBlur.requestLayout();
                    backgroundBlur.getLayoutParams().height = pullDownImageHeight;
                    pullDownImage.setAlpha(0.0f);
                    backgroundBlur.setAlpha(1.0f);
                    profilePic.setAlpha(1.0f);
                    infoLayout.setAlpha(1.0f);
                    if (stream.isAccountVerified()) {
                        verifiedBadge.setAlpha(1.0f);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    pullDownImage.requestLayout();
                    backgroundBlur.requestLayout();
                    // Example: a resting height of 300 and a 100 px downward drag give newHeight
                    // 400. maxHeight scales the screen width by the drawable's height-to-width
                    // ratio in integer math, e.g. 1080 * 400 / 600 = 720.
                    int heightIncrease = (int) (event.getY() - touchStart.y);
                    int newHeight = pullDownImageHeight + heightIncrease;
                    int maxHeight = getResources().getDisplayMetrics().widthPixels * drawableHeight / drawableWidth;
                    // A drag upward or of zero length matches neither branch and leaves sizes and
                    // alphas as they are.
                    if (heightIncrease > 0 && newHeight <= maxHeight) {
                        // Within 50 px of the cap the swap completes at once: the sharp image
                        // becomes fully opaque and the other views are hidden.
                        if (maxHeight - newHeight <= 50) {
                            backgroundBlur.setAlpha(0.0f);
                            profilePic.setAlpha(0.0f);
                            infoLayout.setAlpha(0.0f);
                            pullDownImage.setAlpha(1.0f);
                            if (stream.isAccountVerified()) {
                                verifiedBadge.setAlpha(0.0f);
                            }
                        }
                        else if (heightIncrease < 250) {
                            // Linear cross-fade over the first 250 px: a 100 px drag gives the old
                            // views 0.6 and the sharp image 0.4.
                            float oldAlpha = 1.0f - (float) heightIncrease / 250.0f;
                            float newAlpha = (float)heightIncrease / 250.0f;
                            backgroundBlur.setAlpha(oldAlpha);
                            profilePic.setAlpha(oldAlpha);
                            infoLayout.setAlpha(oldAlpha);
                            pullDownImage.setAlpha(newAlpha);
                            if (stream.isAccountVerified()) {
                                verifiedBadge.setAlpha(oldAlpha);
                            }
                        }
                        else if (heightIncrease >= 250) {
                            backgroundBlur.setAlpha(0.0f);
                            profilePic.setAlpha(0.0f);
                            infoLayout.setAlpha(0.0f);
                            pullDownImage.setAlpha(1.0f);
                            if (stream.isAccountVerified()) {
                                verifiedBadge.setAlpha(0.0f);
                            }
                        }
                        pullDownImage.getLayoutParams().height = pullDownImageHeight + heightIncrease;
                        backgroundBlur.getLayoutParams().height = pullDownImageHeight + heightIncrease;
                    }
                    else if (heightIncrease > 0 && newHeight >= maxHeight) {
                        // Beyond the cap both views are pinned at maxHeight and the swap is
                        // completed.
                        pullDownImage.getLayoutParams().height = maxHeight;
                        backgroundBlur.getLayoutParams().height = maxHeight;
                        backgroundBlur.setAlpha(0.0f);
                        profilePic.setAlpha(0.0f);
                        infoLayout.setAlpha(0.0f);
                        pullDownImage.setAlpha(1.0f);
                        if (stream.isAccountVerified()) {
                            verifiedBadge.setAlpha(0.0f);
                        }
                    }
                    break;

                default:
                    break;
            }
            // Consuming every event keeps the rest of the gesture's move and up events coming to
            // this listener.
            return true;
        }
    };
}
