/*
 * Fills the fields of a FeedAdapter.ClipViewHolder with views found by id in a single-clip card,
 * and clears them again in unbind. The holder's constructor triggers bind through
 * ButterKnife.bind, so the clip card layout must contain all eight ids.
 */
package com.melrator.stream.Adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class FeedAdapter$ClipViewHolder$$ViewBinder<T extends FeedAdapter.ClipViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * A missing id makes findRequiredView fail with an error naming the field, and castView fails
   * likewise when the view's class does not fit the field, so a change of view class in the layout
   * must be matched in the holder.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_view, "field 'username'");
    target.username = finder.castView(view, R.id.title_view, "field 'username'");
    view = finder.findRequiredView(source, R.id.typeView, "field 'type'");
    target.type = finder.castView(view, R.id.typeView, "field 'type'");
    view = finder.findRequiredView(source, R.id.timeView, "field 'time'");
    target.time = finder.castView(view, R.id.timeView, "field 'time'");
    view = finder.findRequiredView(source, R.id.clip_preview_front, "field 'clipPreview'");
    target.clipPreview = finder.castView(view, R.id.clip_preview_front, "field 'clipPreview'");
    view = finder.findRequiredView(source, R.id.header, "field 'header'");
    target.header = finder.castView(view, R.id.header, "field 'header'");
    view = finder.findRequiredView(source, R.id.duration, "field 'duration'");
    target.duration = finder.castView(view, R.id.duration, "field 'duration'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.feedFrame, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.feedFrame, "field 'cardView'");
  }

  /**
   * Nulls each of the eight fields bind set, releasing the holder's hold on the views.
   */
  @Override public void unbind(T target) {
    target.username = null;
    target.type = null;
    target.time = null;
    target.clipPreview = null;
    target.header = null;
    target.duration = null;
    target.avatar = null;
    target.cardView = null;
  }
}
