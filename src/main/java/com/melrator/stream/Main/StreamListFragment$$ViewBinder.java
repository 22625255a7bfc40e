/*
 * Binds the six view fields of a StreamListFragment to views in the inflated layout. Each field is
 * found by its resource id with findRequiredView and cast to the field's type. unbind sets all six
 * fields back to null.
 */
package com.melrator.stream.Main;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class StreamListFragment$$ViewBinder<T extends StreamListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is absent from the source view. The quoted field name is
    // used in that error's message.
    view = finder.findRequiredView(source, R.id.stream_recycler_view, "field 'streamRecyclerList'");
    target.streamRecyclerList = finder.castView(view, R.id.stream_recycler_view, "field 'streamRecyclerList'");
    view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefresh'");
    target.swipeRefresh = finder.castView(view, R.id.swipe_refresh, "field 'swipeRefresh'");
    view = finder.findRequiredView(source, R.id.no_streams_layout, "field 'noStreams'");
    target.noStreams = finder.castView(view, R.id.no_streams_layout, "field 'noStreams'");
    // The view with id list_empty goes into the field notStreamingTv.
    view = finder.findRequiredView(source, R.id.list_empty, "field 'notStreamingTv'");
    target.notStreamingTv = finder.castView(view, R.id.list_empty, "field 'notStreamingTv'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loading = finder.castView(view, R.id.loading, "field 'loading'");
    view = finder.findRequiredView(source, R.id.paging, "field 'paging'");
    target.paging = finder.castView(view, R.id.paging, "field 'paging'");
  }

  /**
   * Clearing these fields leaves the fragment with no references into a destroyed layout.
   * StreamListFragment.onDestroyView does not call ButterKnife.unbind, so this method does not run
   * from there.
   */
  @Override public void unbind(T target) {
    target.streamRecyclerList = null;
    target.swipeRefresh = null;
    target.noStreams = null;
    target.notStreamingTv = null;
    target.loading = null;
    target.paging = null;
  }
}
