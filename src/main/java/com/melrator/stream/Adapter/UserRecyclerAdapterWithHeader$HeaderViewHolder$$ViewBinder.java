/*
 * Finds the header row's social layout container and its three icon views in the inflated header
 * view and assigns them to the holder's fields; unbind sets all four back to null. Every lookup is
 * required, so a header layout lacking any of these IDs fails in bind, naming the field, and each
 * view is cast to its field's type.
 */
package com.melrator.stream.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class UserRecyclerAdapterWithHeader$HeaderViewHolder$$ViewBinder<T extends UserRecyclerAdapterWithHeader.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.social_layout, "field 'container'");
    target.container = finder.castView(view, R.id.social_layout, "field 'container'");
    view = finder.findRequiredView(source, R.id.facebook_circle, "field 'facebook'");
    target.facebook = finder.castView(view, R.id.facebook_circle, "field 'facebook'");
    view = finder.findRequiredView(source, R.id.twitter_circle, "field 'twitter'");
    target.twitter = finder.castView(view, R.id.twitter_circle, "field 'twitter'");
    view = finder.findRequiredView(source, R.id.google_circle, "field 'google'");
    target.google = finder.castView(view, R.id.google_circle, "field 'google'");
  }

  @Override public void unbind(T target) {
    target.container = null;
    target.facebook = null;
    target.twitter = null;
    target.google = null;
  }
}
