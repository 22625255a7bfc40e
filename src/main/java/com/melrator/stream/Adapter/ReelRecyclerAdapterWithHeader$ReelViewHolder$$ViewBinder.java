/*
 * Fills the eight view fields of a ReelViewHolder from the reel grid item layout, looking each one
 * up by resource id and casting it to the field's declared type; unbind sets all eight back to
 * null.
 */
package com.melrator.stream.Adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class ReelRecyclerAdapterWithHeader$ReelViewHolder$$ViewBinder<T extends ReelRecyclerAdapterWithHeader.ReelViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails at the first id absent from source, and castView fails if a view's
   * class does not fit its field, for example if reel_container is not a RelativeLayout; both
   * errors carry the quoted field name.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.reel_username, "field 'username'");
    target.username = finder.castView(view, R.id.reel_username, "field 'username'");
    view = finder.findRequiredView(source, R.id.reel_preview, "field 'preview'");
    target.preview = finder.castView(view, R.id.reel_preview, "field 'preview'");
    view = finder.findRequiredView(source, R.id.reel_ring, "field 'reelRing'");
    target.reelRing = finder.castView(view, R.id.reel_ring, "field 'reelRing'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.reel_container, "field 'container'");
    target.container = finder.castView(view, R.id.reel_container, "field 'container'");
    view = finder.findRequiredView(source, R.id.reel_time, "field 'time'");
    target.time = finder.castView(view, R.id.reel_time, "field 'time'");
    view = finder.findRequiredView(source, R.id.reel_watch_count, "field 'reelWatchCount'");
    target.reelWatchCount = finder.castView(view, R.id.reel_watch_count, "field 'reelWatchCount'");
    view = finder.findRequiredView(source, R.id.reel_like_count, "field 'reelLikeCount'");
    target.reelLikeCount = finder.castView(view, R.id.reel_like_count, "field 'reelLikeCount'");
  }

  /**
   * Clears exactly the fields bind assigned, leaving the holder without view references.
   */
  @Override public void unbind(T target) {
    target.username = null;
    target.preview = null;
    target.reelRing = null;
    target.avatar = null;
    target.container = null;
    target.time = null;
    target.reelWatchCount = null;
    target.reelLikeCount = null;
  }
}
