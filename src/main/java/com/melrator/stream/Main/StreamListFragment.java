/*
 * Shows a grid of streams fetched page by page, from either the following endpoint or the general
 * endpoint, chosen by a saved spinner index. Responses arrive on the Otto bus in
 * onStreamResponseEvent, which drops repeated stream ids, sets the offset to the number of streams
 * kept and reports the page's count to the app bar provider. Reloads happen on resume when the
 * list is empty or over a minute old, on swipe-to-refresh, and on RefreshStreamListEvent, which is
 * throttled to once every ten seconds unless it asks for an immediate reload. The list is cleared
 * in onPause except during a configuration change.
 */
package com.melrator.stream.Main;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Adapter.StreamCardAdapter;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.Events.RefreshStreamListEvent;
import com.melrator.stream.Bus.Otto.Events.SnackbarEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.StreamsList;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Views.AutofitRecyclerView;
import com.melrator.stream.callback.PaginationCallback;
import com.melrator.stream.callback2.PaginationScrollListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.parceler.Parcels;

public class StreamListFragment extends MainChildFragment implements AppBarLayout.OnOffsetChangedListener, PaginationCallback {

    @Bind(R.id.stream_recycler_view)
    AutofitRecyclerView streamRecyclerList;
    @Bind(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;
    @Bind(R.id.no_streams_layout)
    CardView noStreams;
    @Bind(R.id.list_empty)
    TextView notStreamingTv;
    @Bind(R.id.loading)
    ProgressBar loading;
    @Bind(R.id.paging)
    ProgressBar paging;
    StreamCardAdapter streamAdapter;
    GridLayoutManager layoutManager;
    PaginationScrollListener endlessScrollListener;
    /**
     * True only between onResume and onPause. It gates bus refresh events.
     */
    boolean resumed;
    /**
     * Static, so one field is shared by every instance of this class.
     */
    private static View rootView;

    private ArrayList<Stream> streams;
    /**
     * Ids of the streams already listed, used to drop repeats across pages.
     */
    private ArrayList<String> streamIds;
    private User currentUser;
    /**
     * The host cast to MainActivity, also used as the adapter's listener.
     */
    private MainActivity mainActivity;

    /**
     * Starts false and is set only from a successful response.
     */
    private boolean pagingEnabled = false;
    private boolean requestInProgress = false;
    private long pagingOffset = 0;
    /**
     * Only a response holding the full 100 streams enables another page.
     */
    private final long pageSize = 100;
    private boolean initialRequestSent = false;
    /**
     * Time in milliseconds of the last successful non-empty response. It drives the 60 s resume
     * check and the 10 s event throttle.
     */
    private long lastLoadTimestamp = 0;

    public StreamListFragment() {
    }

    public static StreamListFragment newInstance() {
        StreamListFragment fragment = new StreamListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            setHasOptionsMenu(true);
        }
        if (savedInstanceState != null) {
            initialRequestSent = savedInstanceState.getBoolean("initialRequestSent", false);
            streams = Parcels.unwrap(savedInstanceState.getParcelable("streamArrayList"));
            streamIds = Parcels.unwrap(savedInstanceState.getParcelable("streamIdsList"));
            // Falls back to the current value, which is 0 on a new instance.
            lastLoadTimestamp = savedInstanceState.getLong("lastLoadTimestamp", lastLoadTimestamp);
            pagingOffset = savedInstanceState.getLong("pagingOffset", 0);
            pagingEnabled = savedInstanceState.getBoolean("pagingEnabled", false);
        }
        if (streams == null) {
            streams = new ArrayList<Stream>();
        }
        if (streamIds == null) {
            streamIds = new ArrayList<String>();
        }
        // An empty restored list forces the next onResume to fetch.
        if (streams.size() == 0) {
            initialRequestSent = false;
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Requires the host to be a MainActivity. super.onAttach has already set activity and e.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // super.onDetach has already cleared activity, e and appBarProvider.
        mainActivity = null;
        appBarProvider = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stream_list, container, false);
        ButterKnife.bind(this, rootView);
        streamRecyclerList.setHasFixedSize(true);
        layoutManager = (GridLayoutManager) streamRecyclerList.getLayoutManager();
        streamRecyclerList.setHasFixedSize(true);
        streamRecyclerList.setLayoutManager(layoutManager);
        // The adapter shares the streams list, so each change to it is followed by
        // notifyDataSetChanged.
        streamAdapter = new StreamCardAdapter(streams, activity);
        // Cleared again in onDestroyView.
        streamAdapter.setListener(mainActivity);
        streamRecyclerList.setAdapter(streamAdapter);
        endlessScrollListener = new PaginationScrollListener(streamRecyclerList, layoutManager, swipeRefresh);
        endlessScrollListener.setPaginationCallback(this);
        streamRecyclerList.addOnScrollListener(endlessScrollListener);
        appBarProvider.getAppBarLayout().addOnOffsetChangedListener(this);
        currentUser = AppPreferences.getUser();
        swipeRefresh.setOnRefreshListener(refreshListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        OttoBusProvider.register(this);
        // Reload when nothing is loaded yet or the list is older than a minute
        if (!initialRequestSent || streams.size() == 0 || System.currentTimeMillis() - lastLoadTimestamp > 60000) {
            // For example, resuming 90 s after the last load gives 90000 > 60000 ms, so the list
            // is fetched again from offset 0.
            reload(true);
            initialRequestSent = true;
        }
        resumed = true;
    }


    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.unregister(this);
        // Outside a configuration change the list is emptied, so the next onResume always reloads.
        if (!activity.isChangingConfigurations()) {
            streamIds.clear();
            streams.clear();
            streamAdapter.notifyDataSetChanged();
            initialRequestSent = false;
        }
        loading.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.destroyDrawingCache();
        swipeRefresh.clearAnimation();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listeners added in onCreateView while appBarProvider is still set.
        appBarProvider.getAppBarLayout().removeOnOffsetChangedListener(this);
        streamAdapter.setListener(null);
        streamRecyclerList.removeOnScrollListener(endlessScrollListener);
        streamAdapter = null;
        endlessScrollListener = null;
        layoutManager = null;
        rootView = null;
    }

    /**
     * Starts over from offset 0 with empty lists. Unlike the reel list, it leaves pagingEnabled as
     * the last response set it. Pass true to show the central progress bar and mark a request as
     * running.
     */
    public void reload(boolean showLoading) {
        if (showLoading) {
            requestInProgress = true;
            loading.setVisibility(View.VISIBLE);
        }
        pagingOffset = 0;
        streamIds.clear();
        streams.clear();
        streamAdapter.notifyDataSetChanged();
        requestStreams();
    }

    void requestStreams() {
        // A spinner index of 1 for spinner 0 selects the following streams, and any other value
        // selects all streams.
        if (AppPreferences.getSpinnerIndex(0) == 1) {
            ServiceClient.getInstance().getStreamService().getFollowingStreams(StreamApiCallbacks.getAuthorizationHeader(), pagingOffset, pageSize, StreamApiCallbacks.streamsListCallback());
        } else {
            ServiceClient.getInstance().getStreamService().getStreams(StreamApiCallbacks.getAuthorizationHeader(), pagingOffset, pageSize, StreamApiCallbacks.streamsListCallback());
        }
    }

    @Override
    public boolean hasMore() {
        return pagingEnabled;
    }

    @Override
    public boolean isLoading() {
        return requestInProgress;
    }

    @Override
    public void onRefreshing(boolean loading) {
        requestInProgress = loading;
    }

    @Override
    public void onAtTopChanged(boolean top) {

    }

    @Override
    public void onScrollOffset(int offset) {
    }

    @Override
    public void onLoadMore() {
        paging.setVisibility(View.VISIBLE);
        requestStreams();
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reload(false);
        }
    };

    private void showEmptyState() {
        if (AppPreferences.getSpinnerIndex(0) == 1) {
            appBarProvider.resetStreamFilter(0);
            notStreamingTv.setText(getResources().getString(R.string.no_following_streams));
            OttoBusProvider.getInstance().post(new SnackbarEvent("No friends are live!"));
        } else {
            notStreamingTv.setText(getResources().getString(R.string.no_streams));
        }
    }

    @Subscribe
    public void onRefreshStreamListEvent(RefreshStreamListEvent refreshStreamListEvent) {
        if (resumed) {
            // For example, an event 4 s after the last load is ignored unless isNow is true, while
            // one after 12 s reloads.
            if (System.currentTimeMillis() - lastLoadTimestamp > 10000 || refreshStreamListEvent.isNow()) {
                reload(true);
            }
        }
    }

    @Subscribe
    public void onStreamResponseEvent(StreamsList streamsList) {
        paging.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading.setVisibility(View.GONE);
        if (streamsList.getSuccess()) {
            // A page of 100 enables paging, while 99 streams or a null array disables it.
            pagingEnabled = streamsList.getStreams() != null && streamsList.getStreams().length >= pageSize;
            if (streamsList.getStreams() != null && streamsList.getStreams().length > 0) {
                // Only non-empty successful pages refresh the timestamp.
                lastLoadTimestamp = System.currentTimeMillis();
                ArrayList<Stream> tempStreamList = new ArrayList<Stream>();
                for (Stream s : streamsList.getStreams()) {
                    // Repeats are collected into a temporary list first and appended in one step.
                    if (!streamIds.contains(s.getId())) {
                        streamIds.add(s.getId());
                        tempStreamList.add(s);
                    }
                }
                streams.addAll(tempStreamList);
                streamAdapter.notifyDataSetChanged();
                if (endlessScrollListener != null) {
                    // The offset counts kept streams, not received ones. A first page of 100 with
                    // 5 repeated ids gives offset 95.
                    pagingOffset = streams.size();
                }
                noStreams.setVisibility(View.GONE);
                // Reports this page's length rather than the list total, so a second page of 40
                // reports 40.
                appBarProvider.onStreamCountChanged(streamsList.getStreams().length);
            } else if (streams.size() == 0) {
                    showEmptyState();
                    noStreams.setVisibility(View.VISIBLE);
                    appBarProvider.onStreamCountChanged(0);
                }
            } else {
            if (streams.size() == 0) {
                showEmptyState();
                noStreams.setVisibility(View.VISIBLE);
                appBarProvider.onStreamCountChanged(0);
            }
        }
        // Lets the scroll listener request the next page again.
        requestInProgress = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys that onCreate reads back.
        outState.putBoolean("initialRequestSent", initialRequestSent);
        outState.putParcelable("streamArrayList", Parcels.wrap(streams));
        outState.putParcelable("streamIdsList", Parcels.wrap(streamIds));
        outState.putLong("lastLoadTimestamp", lastLoadTimestamp);
        outState.putLong("pagingOffset", pagingOffset);
        outState.putBoolean("pagingEnabled", pagingEnabled);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // When the list is at its top, swipe-to-refresh is off while the app bar is partly
        // collapsed (negative offset) and on at offset 0. It is left unchanged when the list is
        // scrolled.
        if (offset < 0 && endlessScrollListener.isAtTop()) {
            swipeRefresh.setEnabled(false);
        } else if (endlessScrollListener.isAtTop()) {
            swipeRefresh.setEnabled(true);
        }
    }
}
