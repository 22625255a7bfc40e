/*
 * Binds the six view fields of a ReelListFragment to views in the inflated layout. Each field is
 * found by its resource id with findRequiredView and then cast to the field's type. unbind sets
 * all six fields back to null.
 */
package com.melrator.stream.Main;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class ReelListFragment$$ViewBinder<T extends ReelListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is absent from the source view. The quoted field name is
    // used in that error's message.
    view = finder.findRequiredView(source, R.id.reelList, "field 'reelGridView'");
    target.reelGridView = finder.castView(view, R.id.reelList, "field 'reelGridView'");
    view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefresh'");
    target.swipeRefresh = finder.castView(view, R.id.swipe_refresh, "field 'swipeRefresh'");
    view = finder.findRequiredView(source, R.id.no_reels_layout, "field 'noReels'");
    target.noReels = finder.castView(view, R.id.no_reels_layout, "field 'noReels'");
    // The view with id list_empty goes into the field noReelsTv.
    view = finder.findRequiredView(source, R.id.list_empty, "field 'noReelsTv'");
    target.noReelsTv = finder.castView(view, R.id.list_empty, "field 'noReelsTv'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loading = finder.castView(view, R.id.loading, "field 'loading'");
    view = finder.findRequiredView(source, R.id.paging, "field 'paging'");
    target.paging = finder.castView(view, R.id.paging, "field 'paging'");
  }

  /**
   * Clearing these fields leaves the fragment with no references into a destroyed layout.
   */
  @Override public void unbind(T target) {
    target.reelGridView = null;
    target.swipeRefresh = null;
    target.noReels = null;
    target.noReelsTv = null;
    target.loading = null;
    target.paging = null;
  }
}
