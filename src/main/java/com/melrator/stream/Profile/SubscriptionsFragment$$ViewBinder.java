/*
 * Copies six views from an inflated layout into a SubscriptionsFragment's fields and clears them
 * again. bind finds each view by resource id through the ButterKnife Finder, then casts it to the
 * field's type. findRequiredView fails with the quoted field description if a view is absent, so
 * the layout must contain all six ids. unbind nulls the same six fields.
 */
package com.melrator.stream.Profile;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class SubscriptionsFragment$$ViewBinder<T extends SubscriptionsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_list, "field 'userRecyclerView'");
    target.userRecyclerView = finder.castView(view, R.id.user_list, "field 'userRecyclerView'");
    view = finder.findRequiredView(source, R.id.no_subscriptions_layout, "field 'noSubscriptions'");
    target.noSubscriptions = finder.castView(view, R.id.no_subscriptions_layout, "field 'noSubscriptions'");
    view = finder.findRequiredView(source, R.id.list_empty, "field 'empty'");
    target.empty = finder.castView(view, R.id.list_empty, "field 'empty'");
    view = finder.findRequiredView(source, R.id.paging_progress, "field 'paging'");
    target.paging = finder.castView(view, R.id.paging_progress, "field 'paging'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  /**
   * After this runs, the fragment's view fields are null until bind runs for a new layout.
   */
  @Override public void unbind(T target) {
    target.userRecyclerView = null;
    target.noSubscriptions = null;
    target.empty = null;
    target.paging = null;
    target.progress = null;
    target.toolbar = null;
  }
}
