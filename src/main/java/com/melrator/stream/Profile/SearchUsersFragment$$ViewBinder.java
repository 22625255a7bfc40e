/*
 * Connects the search screen's views to a SearchUsersFragment. bind looks up each required view in
 * the source by its resource id and casts it into the matching field on the target. unbind clears
 * the same six fields afterwards.
 */
package com.melrator.stream.Profile;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class SearchUsersFragment$$ViewBinder<T extends com.melrator.stream.Profile.SearchUsersFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup goes through findRequiredView, so a layout missing any of these ids fails at that
   * step, with the quoted field name in the message, and the later lookups never run. The
   * frameBackground view ends up in the field rl.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar_search_edit_text, "field 'searchEditText'");
    target.searchEditText = finder.castView(view, R.id.toolbar_search_edit_text, "field 'searchEditText'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.paging, "field 'paging'");
    target.paging = finder.castView(view, R.id.paging, "field 'paging'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
    view = finder.findRequiredView(source, R.id.frameBackground, "field 'rl'");
    target.rl = finder.castView(view, R.id.frameBackground, "field 'rl'");
  }

  /**
   * Clears exactly the fields that bind filled, in the same order. After this call, every view
   * reference on the target is null until bind runs again.
   */
  @Override public void unbind(T target) {
    target.searchEditText = null;
    target.toolbar = null;
    target.recyclerView = null;
    target.paging = null;
    target.progress = null;
    target.rl = null;
  }
}
