/*
 * Copies the seven views of an inflated feed card into the matching fields of a StreamViewHolder,
 * and clears them again. ButterKnife.bind in the holder's constructor finds this class by its name
 * and runs bind. unbind nulls the same fields so the holder stops referencing the views.
 */
package com.melrator.stream.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.melrator.stream.R;

public class ExpandedFeedAdapter$StreamViewHolder$$ViewBinder<T extends ExpandedFeedAdapter.StreamViewHolder> implements ViewBinder<T> {
  /**
   * Each view is looked up by id in source. findRequiredView throws, quoting the field name, if
   * the layout lacks that id, and castView then casts the view to the field's declared type, so a
   * view of another type also fails here.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_view, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title_view, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.timeView, "field 'time'");
    target.time = finder.castView(view, R.id.timeView, "field 'time'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.views, "field 'views'");
    target.views = finder.castView(view, R.id.views, "field 'views'");
    view = finder.findRequiredView(source, R.id.likes, "field 'likes'");
    target.likes = finder.castView(view, R.id.likes, "field 'likes'");
    view = finder.findRequiredView(source, R.id.feedBox, "field 'feedBox'");
    target.feedBox = finder.castView(view, R.id.feedBox, "field 'feedBox'");
    view = finder.findRequiredView(source, R.id.location_text, "field 'location'");
    target.location = finder.castView(view, R.id.location_text, "field 'location'");
  }

  @Override public void unbind(T target) {
    target.titleView = null;
    target.time = null;
    target.avatar = null;
    target.views = null;
    target.likes = null;
    target.feedBox = null;
    target.location = null;
  }
}
