/*
 * Shows a paged grid of reels under a full-row header. Reels come from either the following
 * endpoint or the top endpoint, chosen by a saved spinner index. Results arrive on the Otto bus in
 * onReelResponseEvent, which keeps one reel per user, advances the offset and turns paging off
 * after a short page. A PaginationScrollListener asks hasMore and isLoading and calls onLoadMore,
 * while swipe-to-refresh and RefreshClipsListEvent call reload. The list state survives
 * configuration changes through the saved bundle, but it is cleared in onStop otherwise.
 */
package com.melrator.stream.Main;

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

import com.melrator.stream.Adapter.ReelRecyclerAdapterWithHeader;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.Events.RefreshClipsListEvent;
import com.melrator.stream.Bus.Otto.Events.SnackbarEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.Reel;
import com.melrator.stream.Model.ReelListResponse;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Views.AutofitRecyclerView;
import com.melrator.stream.callback.PaginationCallback;
import com.melrator.stream.callback2.PaginationScrollListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.parceler.Parcels;

public class ReelListFragment extends MainChildFragment implements AppBarLayout.OnOffsetChangedListener, PaginationCallback {

    @Bind(R.id.reelList)
    AutofitRecyclerView reelGridView;
    @Bind(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;
    @Bind(R.id.no_reels_layout)
    CardView noReels;
    @Bind(R.id.list_empty)
    TextView noReelsTv;
    @Bind(R.id.loading)
    ProgressBar loading;
    @Bind(R.id.paging)
    ProgressBar paging;
    ReelRecyclerAdapterWithHeader reelAdapter;
    GridLayoutManager layoutManager;
    PaginationScrollListener endlessScrollListener;
    /**
     * Static, so one field is shared by every instance of this class. It is set in onCreateView
     * and cleared in onDestroyView.
     */
    private static View rootView;

    /**
     * The same list instance is handed to the adapter, so it is changed in place and each change
     * is followed by notifyDataSetChanged.
     */
    private ArrayList<Reel> reels;
    /**
     * User ids of the reels already in the list. They filter out a second reel from the same user
     * across all pages since the last reload.
     */
    private ArrayList<String> reelUserIds = new ArrayList<String>();
    /**
     * Becomes false when a successful response carries fewer than pageSize reels, and that value
     * is reported through hasMore.
     */
    private boolean pagingEnabled = true;
    private boolean requestInProgress = false;
    /**
     * Offset sent with the next request. It is reset to 0 by reload and grows by each page's
     * received count.
     */
    private long pagingOffset = 0;
    private final long pageSize = 20;
    /**
     * Makes onResume fetch only once, unless the list is empty.
     */
    private boolean initialRequestSent = false;

    public static ReelListFragment newInstance() {
        ReelListFragment fragment = new ReelListFragment();
        return fragment;
    }

    public ReelListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the list and paging state that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            initialRequestSent = savedInstanceState.getBoolean("initialRequestSent", false);
            reels = Parcels.unwrap(savedInstanceState.getParcelable("reelArrayList"));
            reelUserIds = Parcels.unwrap(savedInstanceState.getParcelable("reelUserIds"));
            pagingOffset = savedInstanceState.getLong("pagingOffset", 0);
            pagingEnabled = savedInstanceState.getBoolean("pagingEnabled", true);
        }
        if (reels == null) {
            reels = new ArrayList<Reel>();
        }
        if (reelUserIds == null) {
            reelUserIds = new ArrayList<String>();
        }
        // An empty restored list means no data was kept, so the next onResume must request reels
        // again.
        if (reels.size() == 0) {
            initialRequestSent = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_vertical_reel, container, false);
        ButterKnife.bind(this, rootView);
        // The activity field comes from onAttach, which runs before onCreateView.
        reelAdapter = new ReelRecyclerAdapterWithHeader(reels, activity);
        reelGridView.setHasFixedSize(true);
        reelGridView.setAdapter(reelAdapter);
        layoutManager = (GridLayoutManager) reelGridView.getLayoutManager();
        // The header takes a whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a span count of 3, for example, the header gets 3 spans and each reel gets
                // 1, so three reels fill a row.
                return reelAdapter.isHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        endlessScrollListener = new PaginationScrollListener(reelGridView,  layoutManager, swipeRefresh);
        endlessScrollListener.setPaginationCallback(this);
        // The listener is removed again in onDestroyView, while the provider is still set.
        appBarProvider.getAppBarLayout().addOnOffsetChangedListener(this);
        reelGridView.addOnScrollListener(endlessScrollListener);
        swipeRefresh.setOnRefreshListener(refreshListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        OttoBusProvider.register(this);
        // Fetches on the first resume, or when the list was emptied in onStop.
        if (!initialRequestSent || reels.size() == 0) {
            initialRequestSent = true;
            reload(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("initialRequestSent", initialRequestSent);
        outState.putParcelable("reelArrayList", Parcels.wrap(reels));
        outState.putParcelable("reelUserIds", Parcels.wrap(reelUserIds));
        outState.putLong("pagingOffset", pagingOffset);
        outState.putBoolean("pagingEnabled", pagingEnabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.unregister(this);
        // Stops any refresh animation and disables the swipe gesture while paused. onOffsetChanged
        // can enable it again.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(false);
        swipeRefresh.destroyDrawingCache();
        swipeRefresh.clearAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A rotation keeps the data, which onSaveInstanceState carries over. A real stop clears
        // it, so the next onResume reloads from offset 0.
        if (!activity.isChangingConfigurations()) {
            reels.clear();
            reelUserIds.clear();
            initialRequestSent = false;
            pagingEnabled = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes each registration made in onCreateView before the views are unbound.
        appBarProvider.getAppBarLayout().removeOnOffsetChangedListener(this);
        reelGridView.setAdapter(null);
        endlessScrollListener.setPaginationCallback(null);
        swipeRefresh.setOnRefreshListener(null);
        reelAdapter = null;
        endlessScrollListener = null;
        rootView = null;
        ButterKnife.unbind(this);
    }

    @Subscribe
    public void onRefreshClipsEvent(RefreshClipsListEvent refreshClipsListEvent) {
        // Ignores the event unless the fragment is added, not hidden and has its view attached.
        if (isVisible()) {
            reload(true);
        }
    }

    @Subscribe
    public void onReelResponseEvent(ReelListResponse reelListResponsePopular) {
        // Both progress bars and the swipe indicator are hidden whatever the outcome.
        paging.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading.setVisibility(View.GONE);
        if (reelListResponsePopular.getSuccess()) {
            // A null page, or for example 12 reels when pageSize is 20, marks the end of the list.
            if (reelListResponsePopular.getReels() == null || reelListResponsePopular.getReels().length < pageSize) {
                pagingEnabled = false;
            }
            if (reelListResponsePopular.getReels() != null && reelListResponsePopular.getReels().length > 0) {
                // Only one reel per user is kept
                for (Reel r : reelListResponsePopular.getReels()) {
                    // A reel whose user is already listed is dropped, even if it is a different
                    // reel.
                    if (!reelUserIds.contains(r.getUserId())) {
                        reelUserIds.add(r.getUserId());
                        reels.add(r);
                    }
                }
                if (endlessScrollListener != null) {
                    // The next offset counts received reels, including dropped ones. For example, a
                    // first page of 20 with 3 repeated users gives offset 20.
                    pagingOffset += reelListResponsePopular.getReels().length;
                }
                reelAdapter.notifyDataSetChanged();
                noReels.setVisibility(View.GONE);
            } else if (reels.size() == 0) {
                showEmptyState();
                noReels.setVisibility(View.VISIBLE);
            }
        } else {
            if (reels.size() == 0) {
                showEmptyState();
                noReels.setVisibility(View.VISIBLE);
            }
        }
        // Lets the scroll listener request the next page again.
        requestInProgress = false;
    }

    /**
     * Starts over from offset 0 with empty lists and requests the first page. Pass true to show
     * the central progress bar and mark a request as running. Swipe-to-refresh passes false.
     * Paging is switched back on, and a short response then turns it off.
     */
    public void reload(boolean showLoading) {
        if (showLoading) {
            loading.setVisibility(View.VISIBLE);
            requestInProgress = true;
        }
        pagingOffset = 0;
        reelUserIds.clear();
        reels.clear();
        reelAdapter.notifyDataSetChanged();
        requestReels();
        pagingEnabled = true;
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

    /**
     * Fetches the page at the current pagingOffset and shows the bottom progress bar.
     * onReelResponseEvent appends the result.
     */
    @Override
    public void onLoadMore() {
        paging.setVisibility(View.VISIBLE);
        requestReels();
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // false skips the central progress bar, since the swipe indicator already shows.
            reload(false);
        }
    };

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // When the list is at its top, swipe-to-refresh is off while the app bar is partly
        // collapsed (offset below 0, such as -40) and on again at offset 0. It is left unchanged
        // when the list is scrolled.
        if (offset < 0 && endlessScrollListener.isAtTop()) {
            swipeRefresh.setEnabled(false);
        } else if (endlessScrollListener.isAtTop()) {
            swipeRefresh.setEnabled(true);
        }
    }

    void requestReels() {
        // A spinner index of 1 for spinner 1 selects the following reels, and any other value
        // selects the top reels. Both requests use the same offset, page size and callback.
        if (AppPreferences.getSpinnerIndex(1) == 1) {
            ServiceClient.getInstance().getReelService().getFollowingReels(StreamApiCallbacks.getAuthorizationHeader(), pagingOffset, pageSize, StreamApiCallbacks.reelListCallback());
        } else {
            ServiceClient.getInstance().getReelService().getTopReels(StreamApiCallbacks.getAuthorizationHeader(), pagingOffset, pageSize, StreamApiCallbacks.reelListCallback());
        }
    }

    private void showEmptyState() {
        // In following mode an empty list also resets the filter to 0 through the app bar provider
        // and posts a snackbar message.
        if (AppPreferences.getSpinnerIndex(1) == 1) {
            appBarProvider.resetStreamFilter(0);
            noReelsTv.setText(getResources().getString(R.string.no_following_reels));
            OttoBusProvider.getInstance().post(new SnackbarEvent("No friend reels exist"));
        } else {
            noReelsTv.setText(getResources().getString(R.string.no_popular_reels));
        }
    }
}
