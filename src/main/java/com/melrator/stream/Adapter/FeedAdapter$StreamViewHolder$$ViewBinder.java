/*
 * Binds the views of a stream card into a FeedAdapter.StreamViewHolder by id and nulls them on
 * unbind. FeedAdapter uses this holder for both single-stream and stream-group cards, so both the
 * stream card layout and the stream group layout must carry all eight ids bound here.
 */
package com.melrator.stream.Adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class FeedAdapter$StreamViewHolder$$ViewBinder<T extends FeedAdapter.StreamViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView raises an error quoting the field description when an id is absent, so a
   * layout lacking, say, location_text fails when the holder is built rather than when it is
   * bound.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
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
    view = finder.findRequiredView(source, R.id.feedFrame, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.feedFrame, "field 'cardView'");
  }

  /**
   * Clears the same eight fields bind assigned.
   */
  @Override public void unbind(T target) {
    target.titleView = null;
    target.time = null;
    target.avatar = null;
    target.views = null;
    target.likes = null;
    target.feedBox = null;
    target.location = null;
    target.cardView = null;
  }
}
