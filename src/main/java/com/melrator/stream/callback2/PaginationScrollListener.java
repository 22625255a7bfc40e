/*
 * Scroll listener that forwards a RecyclerView's position to an optional PaginationCallback. It
 * reports the cumulative vertical offset, changes in whether item 0 is completely visible, and a
 * load-more trigger once the last item is shown. When built with a SwipeRefreshLayout, it allows
 * pull-to-refresh only at the top or when the list is empty. All of this runs in onScrolled, and
 * every callback call is skipped while the callback is null.
 */
package com.melrator.stream.callback2;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.melrator.stream.callback.PaginationCallback;

public class PaginationScrollListener extends RecyclerView.OnScrollListener {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeLayout;
    protected LinearLayoutManager layoutManager;
    private PaginationCallback paginationCallback;
    /**
     * This starts true, matching an unscrolled list, so the first top change is reported only
     * after item 0 leaves full view.
     */
    private boolean atTop = true;

    int totalItemCount;
    int visibleItemCount;
    int firstVisibleItem;
    /**
     * Running sum of every dy received, never reset in this class, and reported as the scroll
     * offset.
     */
    private int totalDy = 0;

    public PaginationScrollListener(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        super();
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
    }

    public PaginationScrollListener(RecyclerView recyclerView, LinearLayoutManager layoutManager,
                                    SwipeRefreshLayout swipeLayout) {
        super();
        this.recyclerView = recyclerView;
        this.swipeLayout = swipeLayout;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        totalDy += dy;
        if (paginationCallback != null) {
            paginationCallback.onScrollOffset(totalDy);
        }

        // onAtTopChanged fires only when atTop flips, not on every scroll event.
        if ((layoutManager.findFirstCompletelyVisibleItemPosition()) == 0) {
            // item 0 in view
            if ((paginationCallback != null) && !atTop) {
                atTop = true;
                paginationCallback.onAtTopChanged(atTop);
            }
        } else {
            // item 0 not in view
            if ((paginationCallback != null) && atTop) {
                atTop = false;
                paginationCallback.onAtTopChanged(atTop);
            }
        }

        // Triggers when the visible range reaches the end: a first visible item of 15 plus 5
        // children against 20 items gives 20 >= 20. The isLoading and hasMore checks stop repeat
        // requests while one is pending or when none remain. onRefreshing(true) is sent before
        // onLoadMore.
        if (((firstVisibleItem + visibleItemCount) >= totalItemCount) &&
            ((totalItemCount > 0) && (paginationCallback != null)) && !paginationCallback.isLoading() &&
            paginationCallback.hasMore()) {

            paginationCallback.onRefreshing(true);
            paginationCallback.onLoadMore();
        }

        // Refresh is enabled only while item 0 is completely visible, and always when there are no
        // items, so an empty list can still be pulled.
        boolean enable = false;
        if (recyclerView != null && recyclerView.getChildCount() > 0) {
            enable = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        }
        if (totalItemCount == 0) {
            enable = true;
        }
        if (swipeLayout != null) {
            swipeLayout.setEnabled(enable);
        }
    }

    /**
     * Asks the layout manager directly instead of reading atTop, so the answer reflects the
     * current layout even before any scroll event.
     */
    public boolean isAtTop() {
        return layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
    }

    public void setPaginationCallback(PaginationCallback paginationCallback) {
        this.paginationCallback = paginationCallback;
    }
}
