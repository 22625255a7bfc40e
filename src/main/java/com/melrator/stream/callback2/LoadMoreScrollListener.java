/*
 * Scroll listener that tells a LoadMoreListener whether the list has settled near its end.
 * Starting a drag reports false. When scrolling stops, a last visible position within three items
 * of the adapter's end reports true. Otherwise false is sent only if the scroll began with a drag.
 * The listener must be set, and the RecyclerView must have an adapter, before any drag or idle
 * state arrives.
 */
package com.melrator.stream.callback2;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LoadMoreListener loadMoreListener;
    private boolean dragging = false;

    public LoadMoreScrollListener(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        super();
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            dragging = true;
            loadMoreListener.onAtBottomChanged(false);
        }

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            final int lastVisMostPos = layoutManager.findLastVisibleItemPosition();
            int adapterTotal = recyclerView.getAdapter().getItemCount();

            // With 20 items the threshold is 17, so a last visible position of 17, 18 or 19 counts
            // as at bottom.
            if (lastVisMostPos >= adapterTotal - 3) {
                loadMoreListener.onAtBottomChanged(true);
            } else {
                if (dragging) {
                    loadMoreListener.onAtBottomChanged(false);
                }
            }
            // This is reset on every idle, so a later stop caused by a non-drag scroll does not
            // report false.
            dragging = false;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
