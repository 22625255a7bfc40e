/*
 * Binds the five views of the feed screen by id from the given source into the matching
 * FeedFragment fields: the list, the swipe-to-refresh layout, the empty-feed card and the two
 * progress bars. Each lookup is required, so a missing id fails binding with a message naming the
 * field. unbind sets every one of these fields back to null, so the fragment keeps no view
 * references after its view is gone.
 */
package com.melrator.stream.Feed;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class FeedFragment$$ViewBinder<T extends com.melrator.stream.Feed.FeedFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.feed_recycler_view, "field 'feedRecyclerView'");
    target.feedRecyclerView = finder.castView(view, R.id.feed_recycler_view, "field 'feedRecyclerView'");
    view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipe_refresh, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.no_feed_items, "field 'noFeedItems'");
    target.noFeedItems = finder.castView(view, R.id.no_feed_items, "field 'noFeedItems'");
    view = finder.findRequiredView(source, R.id.paging, "field 'paging'");
    target.paging = finder.castView(view, R.id.paging, "field 'paging'");
    view = finder.findRequiredView(source, R.id.refresh, "field 'refresh'");
    target.refresh = finder.castView(view, R.id.refresh, "field 'refresh'");
  }

  @Override public void unbind(T target) {
    target.feedRecyclerView = null;
    target.swipeRefreshLayout = null;
    target.noFeedItems = null;
    target.paging = null;
    target.refresh = null;
  }
}
