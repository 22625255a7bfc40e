/*
 * Fills the eight view fields of a StreamViewHolder from the stream card layout by resource id,
 * casting each found view to its field's type; unbind nulls the same eight fields.
 */
package com.melrator.stream.Adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class ProfileRecyclerAdapterWithHeaders$StreamViewHolder$$ViewBinder<T extends ProfileRecyclerAdapterWithHeaders.StreamViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Lookups run in field order and stop at the first id that findRequiredView cannot find; the
   * quoted field name appears in that error, so the missing binding can be traced back to its
   * holder field.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.locationView, "field 'location'");
    target.location = finder.castView(view, R.id.locationView, "field 'location'");
    view = finder.findRequiredView(source, R.id.viewers_text, "field 'viewers'");
    target.viewers = finder.castView(view, R.id.viewers_text, "field 'viewers'");
    view = finder.findRequiredView(source, R.id.likes_text, "field 'likes'");
    target.likes = finder.castView(view, R.id.likes_text, "field 'likes'");
    view = finder.findRequiredView(source, R.id.stream_title, "field 'title'");
    target.title = finder.castView(view, R.id.stream_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.thumbView, "field 'thumbView'");
    target.thumbView = finder.castView(view, R.id.thumbView, "field 'thumbView'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.usernameView, "field 'username'");
    target.username = finder.castView(view, R.id.usernameView, "field 'username'");
    // The container field is a CardView, so the view at stream_card_view must be castable to it or
    // castView fails.
    view = finder.findRequiredView(source, R.id.stream_card_view, "field 'container'");
    target.container = finder.castView(view, R.id.stream_card_view, "field 'container'");
  }

  /**
   * Mirrors bind so that no field keeps a view after unbinding.
   */
  @Override public void unbind(T target) {
    target.location = null;
    target.viewers = null;
    target.likes = null;
    target.title = null;
    target.thumbView = null;
    target.avatar = null;
    target.username = null;
    target.container = null;
  }
}
