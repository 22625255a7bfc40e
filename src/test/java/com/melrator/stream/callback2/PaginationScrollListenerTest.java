/*
 * Drives a real RecyclerView with 30 rows of 100 px inside an 800 px SwipeRefreshLayout and
 * checks, scroll by scroll, when PaginationScrollListener asks Pages for the next page and when it
 * lets the swipe layout refresh. Pages counts page requests and holds the loading and more flags,
 * which the test flips by hand to play a page arriving. Each scroll is followed by a measure and
 * layout pass, so the rows on screen match the new offset before the next assertion.
 */
package com.melrator.stream.callback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrator.stream.callback.PaginationCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The paged lists (streams, leaderboard, subscribers, search) ask for their next page through
 * this listener when the user scrolls to the end, and allow pull-to-refresh only at the top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaginationScrollListenerTest {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private PaginationScrollListener listener;
    private Pages pages;

    /** Stands in for a list screen: a page request marks it loading until the page arrives. */
    private static class Pages implements PaginationCallback {
        /**
         * Starts true so the first reach of the end may ask for a page; the test clears it to play
         * the last page.
         */
        boolean more = true;
        boolean loading;
        int loadMoreCalls;

        @Override public void onRefreshing(boolean refreshing) { }
        @Override public void onScrollOffset(int offset) { }
        @Override public void onAtTopChanged(boolean atTop) { }
        /**
         * Setting loading here makes later scrolls at the end a wait for this page rather than a
         * new request, until the test clears it.
         */
        @Override public void onLoadMore() { loadMoreCalls++; loading = true; }
        @Override public boolean hasMore() { return more; }
        @Override public boolean isLoading() { return loading; }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RowAdapter(30));
        swipeLayout = new SwipeRefreshLayout(activity);
        swipeLayout.addView(recyclerView);
        activity.setContentView(swipeLayout);
        // Lays the list out once before the listener is attached, so it has its 800 px height and
        // first eight rows before any scroll.
        layout();

        // The callback is set before the listener joins the RecyclerView, so every scroll the test
        // makes reaches pages.
        listener = new PaginationScrollListener(recyclerView, layoutManager, swipeLayout);
        pages = new Pages();
        listener.setPaginationCallback(pages);
        recyclerView.addOnScrollListener(listener);
    }

    @Test
    public void reachingTheEndAsksForOnePageAtATimeAndRefreshOnlyAtTheTop() {
        // 500 px down shows rows 5 to 12, which is neither the end nor the top, so there is no
        // request and no refresh.
        scroll(500);
        assertEquals(0, pages.loadMoreCalls);
        assertFalse(swipeLayout.isEnabled());

        // 3000 px of rows in an 800 px list scroll at most 2200 px, so 5000 stops there with row
        // 29 the last on screen.
        scroll(5000);
        assertEquals(1, pages.loadMoreCalls);

        // Still at the end while that page loads: no second request.
        scroll(-10);
        scroll(10);
        assertEquals(1, pages.loadMoreCalls);

        // The page arrived and more follow.
        pages.loading = false;
        // At offset 2190 row 29 is still on screen, so the end is reached again, now with loading
        // cleared.
        scroll(-10);
        assertEquals(2, pages.loadMoreCalls);

        // The page arrived and was the last one.
        pages.loading = false;
        pages.more = false;
        scroll(10);
        assertEquals(2, pages.loadMoreCalls);

        scroll(-10000);
        assertTrue(listener.isAtTop());
        assertTrue(swipeLayout.isEnabled());
    }

    private void scroll(int dy) {
        recyclerView.scrollBy(0, dy);
        layout();
    }

    private void layout() {
        swipeLayout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        swipeLayout.layout(0, 0, 480, 800);
    }

    /** Rows 100 px high, so eight fill the 800 px list. */
    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * 30 rows give 3000 px, which is 2200 px more than the list shows.
         */
        private final int count;

        RowAdapter(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass serves as the
            // holder.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
