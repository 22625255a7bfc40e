/*
 * Looks up the RecyclerView with id feed_recycler_view in the given source and stores it in the
 * fragment's feedRecyclerView field on bind, then sets that field back to null on unbind.
 */
package com.melrator.stream.Feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class ExpandedFeedFragment$$ViewBinder<T extends com.melrator.stream.Feed.ExpandedFeedFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.feed_recycler_view, "field 'feedRecyclerView'");
    target.feedRecyclerView = finder.castView(view, R.id.feed_recycler_view, "field 'feedRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.feedRecyclerView = null;
  }
}
