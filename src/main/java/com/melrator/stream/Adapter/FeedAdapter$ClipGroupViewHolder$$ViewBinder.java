/*
 * Looks up each view of a grouped-clip card by id inside the given source and stores it, cast to
 * the declared type, in the matching field of a FeedAdapter.ClipGroupViewHolder, and unbind clears
 * those same fields. ButterKnife.bind in the holder's constructor drives bind, so each id here
 * must exist in the inflated clip group layout.
 */
package com.melrator.stream.Adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class FeedAdapter$ClipGroupViewHolder$$ViewBinder<T extends FeedAdapter.ClipGroupViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call fails with an error quoting its description string when the id is
   * missing, rather than leaving the field null, and castView fails the same way when the found
   * view's class does not fit the field. The card field is read from card1, not from the feedFrame
   * id the other card binders use.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_view, "field 'username'");
    target.username = finder.castView(view, R.id.title_view, "field 'username'");
    view = finder.findRequiredView(source, R.id.typeView, "field 'type'");
    target.type = finder.castView(view, R.id.typeView, "field 'type'");
    view = finder.findRequiredView(source, R.id.timeView, "field 'time'");
    target.time = finder.castView(view, R.id.timeView, "field 'time'");
    view = finder.findRequiredView(source, R.id.clip_preview_front, "field 'clipPreviewFront'");
    target.clipPreviewFront = finder.castView(view, R.id.clip_preview_front, "field 'clipPreviewFront'");
    view = finder.findRequiredView(source, R.id.clip_preview_middle, "field 'clipPreviewMiddle'");
    target.clipPreviewMiddle = finder.castView(view, R.id.clip_preview_middle, "field 'clipPreviewMiddle'");
    view = finder.findRequiredView(source, R.id.clip_preview_back, "field 'clipPreviewBack'");
    target.clipPreviewBack = finder.castView(view, R.id.clip_preview_back, "field 'clipPreviewBack'");
    view = finder.findRequiredView(source, R.id.clips_layout, "field 'clipsLayout'");
    target.clipsLayout = finder.castView(view, R.id.clips_layout, "field 'clipsLayout'");
    view = finder.findRequiredView(source, R.id.duration, "field 'duration'");
    target.duration = finder.castView(view, R.id.duration, "field 'duration'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.card1, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.card1, "field 'cardView'");
  }

  /**
   * Sets every field bind filled back to null, so the holder no longer refers to the view tree.
   */
  @Override public void unbind(T target) {
    target.username = null;
    target.type = null;
    target.time = null;
    target.clipPreviewFront = null;
    target.clipPreviewMiddle = null;
    target.clipPreviewBack = null;
    target.clipsLayout = null;
    target.duration = null;
    target.avatar = null;
    target.cardView = null;
  }
}
