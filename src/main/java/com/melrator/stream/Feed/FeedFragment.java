/*
 * Shows the stored user's paged activity feed, newest first, and routes taps on entries to reels,
 * stream summaries, nested streams and subscribe actions. loadFeed sends a page request that
 * carries nextCursor. The matching FeedItemList later reaches getFeedItemsResponse as an Otto
 * event, which moves the cursor, decides whether more pages exist and fills the SortedList that
 * backs the FeedAdapter. Swipe-to-refresh, onRefreshed and onResume restart from the first page.
 * The PaginationScrollListener asks for later pages through onLoadMore, and hasMore and isLoading
 * are exposed to it. Bus events are received only between onStart and onStop.
 */
package com.melrator.stream.Feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Adapter.FeedAdapter;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.Events.GoToProfileEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.FeedItem;
import com.melrator.stream.Model.FeedItemList;
import com.melrator.stream.Model.NestedStream;
import com.melrator.stream.Model.ReelResponse;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.SubscribeToUserResponse;
import com.melrator.stream.Model.UnsubscribeToUserResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Playback.ClipPlayback;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.FeedItemFilter;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.callback.PaginationCallback;
import com.melrator.stream.callback.StreamCallback;
import com.melrator.stream.callback2.PaginationScrollListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedFragment extends TrackingFragment implements SwipeRefreshLayout.OnRefreshListener, StreamCallback, PaginationCallback {

    private int currentPage = 0;
    /**
     * When true, a load has already been started for this instance. onResume clears it to force a
     * fresh load, and getGoToProfileEvent clears it so the next resume reloads.
     */
    private boolean shouldReload = false;
    /**
     * Set from the size of the last page: true only when the server returned exactly pageSize
     * events.
     */
    private boolean hasMoreItems = true;
    /**
     * Created timestamp of the last event received. 0 means start from the newest items, and only
     * then does the response handler save the badge timestamp.
     */
    private long nextCursor = 0;
    private long pageSize = 20;
    /**
     * True from the moment a request is sent until its response is handled. The scroll listener
     * can also set it through onRefreshing.
     */
    private boolean isLoading = false;

    @Bind(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    @Bind(R.id.feed_recycler_view)
    RecyclerView feedRecyclerView;

    @Bind(R.id.no_feed_items)
    CardView noFeedItems;

    @Bind(R.id.paging)
    ProgressBar paging;

    @Bind(R.id.refresh)
    ProgressBar refresh;

    private FeedAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SortedList<FeedItem> feedItems;
    private ProgressDialog loadingDialog;
    private PaginationScrollListener paginationListener;
    private User user;

    public static FeedFragment newInstance() {
        FeedFragment fragment = new FeedFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained across configuration changes, so feedItems, the cursor and the
        // reload flags survive rotation, while the views and the adapter are rebuilt in
        // onCreateView.
        setRetainInstance(true);
        user = AppPreferences.getUser();

        // Items are kept sorted newest first and matched by id
        feedItems = new SortedList<>(FeedItem.class,
                new SortedList.Callback<FeedItem>() {
                    @Override
                    public int compare(FeedItem a, FeedItem b) {
                        // For created values 100 and 200, compare(a=100, b=200) returns 1, which
                        // places the 200 item first. Equal timestamps return 0.
                        return b.getCreated() > a.getCreated() ? 1 : a.getCreated() > b.getCreated() ? -1: 0;
                    }

                    @Override
                    public void onInserted(int position, int count) {
                        // The adapter field is assigned in onCreateView, after this list is built.
                        // These callbacks read the field when they fire, so they notify whichever
                        // adapter is current.
                        adapter.notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                        adapter.notifyItemRangeRemoved(position, count);
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                        adapter.notifyItemMoved(fromPosition, toPosition);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        adapter.notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(FeedItem oldItem, FeedItem newItem) {
                        // Entries with the same id count as unchanged, so replacing one with a
                        // newer copy does not raise onChanged.
                        return oldItem.getId().equals(newItem.getId());
                    }

                    @Override
                    public boolean areItemsTheSame(FeedItem oldItem, FeedItem newItem) {
                        // SortedList uses this, together with compare returning 0, to replace an
                        // entry with a matching id instead of adding a second one.
                        return oldItem.getId().equals(newItem.getId());
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("onCreateViewCalled", "True");
        final View rootView = inflater.inflate(R.layout.activity_feed, container, false);
        ButterKnife.bind(this, rootView);

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("Feed");

        // Created per view. onReelSelected shows it, and getReelResponse dismisses it.
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage("Loading Reel");
        loadingDialog.setIndeterminate(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(FormatUtils.dpToPx(4.0F, activity));
        }
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        adapter = new FeedAdapter(feedItems, activity);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        feedRecyclerView.setHasFixedSize(true);
        feedRecyclerView.setLayoutManager(layoutManager);
        feedRecyclerView.setAdapter(adapter);
        // The scroll listener watches the list through its layout manager and is given the refresh
        // layout. It calls back into this fragment through the callback set below.
        paginationListener = new PaginationScrollListener(feedRecyclerView, layoutManager, swipeRefreshLayout);
        feedRecyclerView.addOnScrollListener(paginationListener);
        swipeRefreshLayout.setColorSchemeResources(R.color.stream_green);
        swipeRefreshLayout.setOnRefreshListener(this);
        adapter.setListener(this);
        paginationListener.setPaginationCallback(this);
        // Closes any soft keyboard still open, using this view's window token.
        hideKeyboard(activity, rootView);

        return rootView;
    }

    private long lastPauseTime;

    @Override
    public void onStart() {
        super.onStart();
        OttoBusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded so onResume can measure how long the fragment was in the background.
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        long curTime = System.currentTimeMillis();

        // Reload after two minutes in the background or when nothing is shown
        if (((lastPauseTime != 0) && (curTime - lastPauseTime) > 120000L)
            || feedItems.size() == 0) {
            // Example: paused at time t and resumed at t plus 130000 ms, which is over 120000, so
            // the flag is cleared. A resume after 60000 ms with items shown keeps it.
            // lastPauseTime of 0 means the fragment was never paused, so the first resume relies
            // on the empty-list test.
            shouldReload = false;
        }

        // On the first resume or after the flag is cleared, the feed loads from the top with the
        // progress bar. Otherwise the existing items stay, and an empty list just shows the
        // empty-feed card.
        if (!shouldReload) {
            shouldReload = true;
            loadFeed(true, true);
        }  else if (feedItems.size() == 0) {
            noFeedItems.setVisibility(View.VISIBLE);
        }

        trackScreen("Feed Fragment", activity);

    }

    @Override
    public void onStop() {
        super.onStop();
        OttoBusProvider.unregister(this);
    }

    /**
     * showRefresh shows the top progress bar, and reset clears the list and the cursor so that the
     * newest page is requested. The request only starts here; the FeedItemList for it is handled
     * in getFeedItemsResponse, and isLoading stays true until then.
     */
    protected void loadFeed(boolean showRefresh, boolean reset) {
        noFeedItems.setVisibility(View.GONE);
        isLoading = true;
        if (showRefresh)
            refresh.setVisibility(View.VISIBLE);
        if (reset) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            // A cursor of 0 makes the next response count as the first page.
            nextCursor = 0;
        }
        // pageSize and nextCursor form the page query. With pageSize 20 and nextCursor holding the
        // last created value seen, up to 20 events from that cursor are requested.
        ServiceClient.getInstance().getFeedService().getFeedItems(StreamApiCallbacks.getAuthorizationHeader(),
                user.getUsername(), pageSize, nextCursor,
                StreamApiCallbacks.feedItemListCallback());
    }

    @Override
    public void onRefreshed() {
        loadFeed(true, true);
    }

    @Subscribe
    public void getFeedItemsResponse(FeedItemList response) {
        // Hidden on every response, success or failure, because onLoadMore shows it before
        // requesting a page.
        paging.setVisibility(View.GONE);

        // On failure the list and the cursor stay as they were, so a later refresh or scroll asks
        // for the same page again.
        if (!response.getSuccess()) {
            refresh.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            isLoading = false;
            return;
        } else {
            // Only a first-page response updates the badge timestamp. nextCursor is still 0 here
            // because the cursor is moved only below.
            if (response.getTopCreated() != null && nextCursor == 0) {
                AppPreferences.setFeedBadgeTimestamp(response.getTopCreated().longValue());
            }

            if (response.getEvents().length > 0) {
                // The last event in the response becomes the cursor. With events created at 500,
                // 400 and 300, nextCursor becomes 300 for the next page. An empty response leaves
                // the cursor unchanged.
                long lastFeeditem = response.getEvents()[response.getEvents().length - 1].getCreated();
                nextCursor = lastFeeditem;
            }

            // Example: with pageSize 20, a page of 20 events allows another load, while 7 events
            // marks the end. When the final page is exactly full, one more request is made and it
            // returns fewer events.
            if (response.getEvents().length == pageSize) {
                hasMoreItems = true;
            } else {
                hasMoreItems = false;
            }

            refresh.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (response.getEvents().length > 0) {
                // Events pass through FeedItemFilter before reaching the adapter. The cursor
                // therefore comes from the unfiltered last event, while the list may show fewer
                // items than were received.
                List<FeedItem> items = FeedItemFilter.filterFeedItems(Arrays.asList(response.getEvents()));
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }

            // Checked after the items are applied, so the card also appears when nothing remains
            // in feedItems after filtering.
            if (feedItems.size() == 0) {
                noFeedItems.setVisibility(View.VISIBLE);
            }
            isLoading = false;
        }
    }

    @Subscribe
    public void getReelResponse(ReelResponse response) {
        // Dismissed first, whatever the outcome, which closes the dialog opened in onReelSelected.
        if (loadingDialog != null)
            loadingDialog.dismiss();

        if (!response.getSuccess()) {
            Toast.makeText(activity, "Error loading reel", Toast.LENGTH_SHORT).show();
        }
        else {
            if (response.getReel().getClips().length > 0) {
                // A minimal User holding only the name, id and picture is built from the reel for
                // the playback screen. It is wrapped with Parceler, and the clips are passed as an
                // ArrayList.
                User replyUser = new User();
                replyUser.setUsername(response.getReel().getUsername());
                replyUser.setId(response.getReel().getUserId());
                replyUser.setProfilePicUrl(response.getReel().getProfilePicUrl());
                Intent intent = new Intent(activity, ClipPlayback.class);
                intent.putExtra("clips", new ArrayList<>(Arrays.asList(response.getReel().getClips())));
                intent.putExtra("user", Parcels.wrap(replyUser));
                startActivity(intent);
            } else {
                Toast noFeed = Toast.makeText(activity, "User hasn't upload any reel clips in the last 36 hours", Toast.LENGTH_SHORT);
                noFeed.setGravity(Gravity.CENTER, 0, 0);
                noFeed.show();
            }
        }
    }

    @Subscribe
    public void getGoToProfileEvent(GoToProfileEvent goToProfileEvent) {
        // Takes effect on the next onResume, which then reloads the feed.
        shouldReload = false;
    }

    AppCompatActivity activity;

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        activity = (AppCompatActivity) _activity;
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh already shows its own spinner, so the top progress bar stays hidden
        // while the list restarts from the first page.
        loadFeed(false, true);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feed, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onLoadMore() {
        // Shows the bottom progress bar and requests the page after nextCursor without clearing
        // the list. getFeedItemsResponse hides the bar again.
        paging.setVisibility(View.VISIBLE);
        loadFeed(false, false);
    }

    @Override
    public void onUserUpdated(User user, boolean isSubscribed, final int position) {
        // isSubscribed is the requested state: true subscribes and false unsubscribes. The row at
        // position is updated only after the server confirms and only while the fragment is
        // visible. A failure leaves the row as it was.
        if (isSubscribed) {
            ServiceClient.getInstance().getUserService().subscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // Callback is used without a type argument, so the result is cast to the
                    // response type of this call.
                    handleSuccess((SubscribeToUserResponse) o, response);
                }

                public void handleSuccess(SubscribeToUserResponse subscribeToUserResponse, Response response) {
                    if ((adapter != null) && isVisible())
                        adapter.onSubscriptionChanged(true, position, user.getId());
                }

                @Override
                public void failure(RetrofitError retrofitError) {

                }
            });
        } else {
            ServiceClient.getInstance().getUserService().unsubscribeToUser(StreamApiCallbacks.getAuthorizationHeader(), user.getId(), new Callback() {
                @Override
                public void success(Object o, Response response) {
                    handleSuccess((UnsubscribeToUserResponse) o, response);
                }

                public void handleSuccess(UnsubscribeToUserResponse response, Response response2) {
                    if ((adapter != null) && isVisible())
                        adapter.onSubscriptionChanged(false, position, user.getId());
                }

                @Override
                public void failure(RetrofitError retrofitError) {

                }
            });
        }
    }

    @Override
    public void onStreamLoaded(Stream stream) {
        StreamSummaryFragment mFragment = StreamSummaryFragment.newInstance(stream);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, mFragment);
        fragmentTransaction.addToBackStack("StreamSummaryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onReelSelected(String userId) {
        // The dialog stays up until getReelResponse handles the ReelResponse for this request.
        loadingDialog.show();
        ServiceClient.getInstance().getReelService().getFullUserReel(StreamApiCallbacks.getAuthorizationHeader(),
                userId, StreamApiCallbacks.reelCallback());
    }

    @Override
    public void onNestedStreams(NestedStream[] streams) {
        // Unlike onStreamLoaded, this entry slides in from the right, and the reverse animations
        // play when Back pops it.
        ExpandedFeedFragment mFragment = ExpandedFeedFragment.newInstance(streams);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.add(R.id.container, mFragment);
        fragmentTransaction.addToBackStack("ExpandedFeedFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onAtTopChanged(boolean top) {

    }

    @Override
    public boolean hasMore() {
        // Reports whether the last page was full, as set in getFeedItemsResponse.
        return hasMoreItems;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void onRefreshing(boolean isLoading) {
        // Lets the scroll listener set the loading flag directly, which also changes what
        // isLoading returns.
        this.isLoading = isLoading;
    }

    @Override
    public void onScrollOffset(int offset) {

    }

}
