/*
 * Copies six views from an inflated layout into a SubscribersFragment's fields and clears them
 * again. bind looks up each view by resource id through the ButterKnife Finder, then casts it to
 * the field's type. findRequiredView fails with the quoted field description if a view is absent,
 * so the layout must contain all six ids. unbind nulls the same six fields.
 */
package com.melrator.stream.Profile;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class SubscribersFragment$$ViewBinder<T extends SubscribersFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_list, "field 'userRecyclerView'");
    target.userRecyclerView = finder.castView(view, R.id.user_list, "field 'userRecyclerView'");
    view = finder.findRequiredView(source, R.id.no_subscribers_layout, "field 'noSubscribers'");
    target.noSubscribers = finder.castView(view, R.id.no_subscribers_layout, "field 'noSubscribers'");
    view = finder.findRequiredView(source, R.id.list_empty, "field 'noSubscribersText'");
    target.noSubscribersText = finder.castView(view, R.id.list_empty, "field 'noSubscribersText'");
    view = finder.findRequiredView(source, R.id.paging_progress, "field 'paging'");
    target.paging = finder.castView(view, R.id.paging_progress, "field 'paging'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  /**
   * After this runs, any use of these fields sees null until bind is called again for a new
   * layout.
   */
  @Override public void unbind(T target) {
    target.userRecyclerView = null;
    target.noSubscribers = null;
    target.noSubscribersText = null;
    target.paging = null;
    target.progress = null;
    target.toolbar = null;
  }
}
